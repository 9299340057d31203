/*
 * Home-screen widget provider that redraws every widget instance from the application config: five
 * icons fetched from URLs with Glide, and five action buttons whose click target, background
 * colour and visibility each depend on a per-button mode. Update broadcasts are routed straight to
 * onUpdate. onUpdate applies the stored language to the context's resources, then builds fresh
 * RemoteViews for each widget id and pushes them with updateAppWidget. Button taps are sent as
 * broadcasts to WidgetReceiver, each with its own action string, and the icon bitmaps arrive later
 * through Glide's AppWidgetTarget.
 */
package com.renvatro.android.smartpanicsNG.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.receiver.WidgetReceiver;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.request.target.AppWidgetTarget;


import java.util.Locale;

import settings.WidgetIcons;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Read from the application config when the provider object is created, so that config must
     * already be available at that point.
     */
    private final WidgetIcons icons = RenvaTroApplication.getConfig().getWidgetIcons();

    /**
     * Glide loads the URL as a bitmap scaled to 300x300, shows the placeholder while loading and
     * the error drawable on failure. AppWidgetTarget then writes the bitmap into viewResourceId of
     * that one widget asynchronously, after onUpdate has already pushed the views. Glide is bound
     * to the application context, so the request is not tied to any UI lifecycle.
     */
    private void loadIcon(
            final Context context,
            final int viewResourceId,
            final String url,
            final RemoteViews remoteViews,
            final int widgetId
    ) {
        AppWidgetTarget appWidgetTarget =
                new AppWidgetTarget(context, viewResourceId, remoteViews, widgetId);
        RequestOptions requestOptions =
                new RequestOptions()
                        .override(300, 300)
                        .placeholder(R.drawable.ic_error_command)
                        .error(R.drawable.ic_error_outline_black_36dp);
        Glide.with(context.getApplicationContext())
                .asBitmap()
                .load(url)
                .apply(requestOptions)
                .into(appWidgetTarget);
    }

    private void loadIconIfSet(
            final Context context,
            final int viewResourceId,
            final String url,
            final RemoteViews remoteViews,
            final int widgetId
    ) {
        // An empty URL means no custom icon, and the image defined in the widget layout stays in
        // place.
        if (!url.isEmpty()) {
            loadIcon(context, viewResourceId, url, remoteViews, widgetId);
        }
    }

    private int getDisabledColor() {
        // The grey used as the background of buttons in mode 2.
        return Color.parseColor("#8C9294");
    }

    /**
     * Null or empty codes leave the configuration untouched. Otherwise the locale is written into
     * the context's Resources configuration in place, so later lookups through that context
     * resolve in it. For example, "es" makes context.getText(R.string.panic) return the Spanish
     * string, if the app has one.
     */
    public void setLocale(Context context, String country) {
        if (country == null || country.equals("")) {
            return;
        }
        Locale locale = new Locale(country);
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        switch (intent.getAction()) {
            // Update broadcasts call onUpdate directly with the ids taken from the intent extra.
            // Every other action, such as deletion or enabling, goes through the base class
            // dispatch.
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE: {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                onUpdate(context, appWidgetManager, appWidgetIds);
                break;
            }
            default: {
                super.onReceive(context, intent);
                break;
            }
        }
    }

    @Override
    public void onUpdate(
            Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds
    ) {
        int count = appWidgetIds.length;
        // The stored language is passed back to setLanguage with false, and its code is then
        // applied through setLocale before any text is resolved below.
        RenvaTroApplication.getPreferences().setLanguage(RenvaTroApplication.getPreferences().getLanguage(), false);
        setLocale(context, RenvaTroApplication.getPreferences().getLanguage().getCode());
        for (int i = 0; i < count; i++) {
            int widgetId = appWidgetIds[i];
            // A new RemoteViews is built for every widget on each update. updateAppWidget replaces
            // the previous views entirely, so every icon, text, colour, click target and
            // visibility has to be set again here.
            RemoteViews remoteViews = new RemoteViews(
                    context.getPackageName(),
                    R.layout.widget
            );
            loadIconIfSet(context, R.id.ivPanic, icons.getPanicIconUrl(), remoteViews, widgetId);
            loadIconIfSet(context, R.id.icon_fire_widget, icons.getFireIconUrl(), remoteViews, widgetId);
            loadIconIfSet(context, R.id.ivEstoyAqui, icons.getIAmHereIconUrl(), remoteViews, widgetId);
            loadIconIfSet(context, R.id.ivEnCamino, icons.getOnMyWayIconUrl(), remoteViews, widgetId);
            loadIconIfSet(context, R.id.ivAsistencia, icons.getAssistanceIconUrl(), remoteViews, widgetId);

            // Button modes: 0 = hidden, 1 = clickable, 2 = shown as disabled
            if (RenvaTroApplication.getConfig().getSosButtonMode() == 1) {
                // Only mode 1 attaches a click broadcast; modes 0 and 2 leave the button without a
                // target. All five PendingIntents use request code 0 but different actions, so
                // each resolves to a separate PendingIntent instead of overwriting the others.
                Intent i_sos = new Intent(context, WidgetReceiver.class);
                i_sos.setAction("com.renvatro.android.Security24.action.SmartPanicsSosIntent");
                PendingIntent pending_intent_sos = PendingIntent.getBroadcast(context.getApplicationContext(), 0, i_sos, PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(R.id.widget_sos_button, pending_intent_sos);
            }
            // Config text wins when non-empty; otherwise the localized R.string.panic is used,
            // which resolves in the language applied above.
            remoteViews.setTextViewText(R.id.txtWidgetSos, !RenvaTroApplication.getConfig().getSosButtonText().equals("") ? RenvaTroApplication.getConfig().getSosButtonText() : context.getText(R.string.panic));
            if (RenvaTroApplication.getConfig().getFireButtonMode() == 1) {
                Intent i_fire = new Intent(context, WidgetReceiver.class);
                i_fire.setAction("com.renvatro.android.Security24.action.SmartPanicsFireIntent");
                PendingIntent pending_intent_fire = PendingIntent.getBroadcast(context.getApplicationContext(), 0, i_fire, PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(R.id.widget_fire_button, pending_intent_fire);
            }

            if (RenvaTroApplication.getConfig().getAssistanceButtonMode() == 1) {
                Intent i_assi = new Intent(context, WidgetReceiver.class);
                i_assi.setAction("com.renvatro.android.Security24.action.SmartPanicsAssistanceIntent");
                PendingIntent pending_intent_assi = PendingIntent.getBroadcast(context.getApplicationContext(), 0, i_assi, PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(R.id.widget_assistance_button, pending_intent_assi);
            }

            if (RenvaTroApplication.getConfig().getSosTimerButtonMode() == 1) {
                Intent i_timer = new Intent(context, WidgetReceiver.class);
                i_timer.setAction("com.renvatro.android.Security24.action.SmartPanicsSosTimerIntent");
                PendingIntent pending_intent_timer = PendingIntent.getBroadcast(context.getApplicationContext(), 0, i_timer, PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(R.id.widget_sos_timer_button, pending_intent_timer);
            }

            if (RenvaTroApplication.getConfig().getIAmHereButtonMode() == 1) {
                Intent i_iamhere = new Intent(context, WidgetReceiver.class);
                i_iamhere.setAction("com.renvatro.android.Security24.action.SmartPanicsIamHereIntent");
                PendingIntent pending_intent_iamhere = PendingIntent.getBroadcast(context.getApplicationContext(), 0, i_iamhere, PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(R.id.widget_i_am_here_button, pending_intent_iamhere);
            }
            // setInt invokes setBackgroundColor by name on the hosted view. Mode 2 forces the
            // grey, and any other mode uses the configured colour. For example, fire mode 2 shows
            // grey even when a fire colour is set, while mode 1 shows that colour.
            remoteViews.setInt(R.id.widget_sos_button, "setBackgroundColor", RenvaTroApplication.getConfig().getSosButtonMode() == 2 ? getDisabledColor() : RenvaTroApplication.getConfig().getSosButtonColor());
            remoteViews.setInt(R.id.widget_fire_button, "setBackgroundColor", RenvaTroApplication.getConfig().getFireButtonMode() == 2 ? getDisabledColor() : RenvaTroApplication.getConfig().getFireButtonColor());
            remoteViews.setInt(R.id.widget_assistance_button, "setBackgroundColor", RenvaTroApplication.getConfig().getAssistanceButtonMode() == 2 ? getDisabledColor() : RenvaTroApplication.getConfig().getAssistanceButtonColor());
            remoteViews.setInt(R.id.widget_sos_timer_button, "setBackgroundColor", RenvaTroApplication.getConfig().getSosTimerButtonMode() == 2 ? getDisabledColor() : RenvaTroApplication.getConfig().getSosTimerButtonColor());
            remoteViews.setInt(R.id.widget_i_am_here_button, "setBackgroundColor", RenvaTroApplication.getConfig().getIAmHereButtonMode() == 2 ? getDisabledColor() : RenvaTroApplication.getConfig().getIAmHereButtonColor());

            // Mode 0 uses GONE, which removes the button from the layout so the remaining buttons
            // take its space; modes 1 and 2 stay visible. For example, SOS mode 2 ends up visible,
            // grey and without a click target.
            remoteViews.setViewVisibility(R.id.widget_sos_button, RenvaTroApplication.getConfig().getSosButtonMode() == 0 ? View.GONE : View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_fire_button, RenvaTroApplication.getConfig().getFireButtonMode() == 0 ? View.GONE : View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_assistance_button, RenvaTroApplication.getConfig().getAssistanceButtonMode() == 0 ? View.GONE : View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_sos_timer_button, RenvaTroApplication.getConfig().getSosTimerButtonMode() == 0 ? View.GONE : View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_i_am_here_button, RenvaTroApplication.getConfig().getIAmHereButtonMode() == 0 ? View.GONE : View.VISIBLE);
            // Pushes the finished views for this one widget id, replacing whatever it showed
            // before.
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }
}
