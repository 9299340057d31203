/*
 * Turns a view key from the data into a localized label for display. The fields are
 * package-private and are filled from outside the class. getText compares view against fixed keys
 * in turn and returns the first matching string resource, or "-" if none match. Because equals is
 * called on view, a null view throws NullPointerException.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import android.content.Context;

import com.renvatro.android.Security24.R;

public class AwccLabel {

    String text;
    String view;
    String profile;

    public String getProfile() {
        return profile;
    }

    public String getText(Context context) {
        if(view.equals("cuentaformview"))
            return context.getString(R.string.awcc_account_android);
        if(view.equals("griduser"))
            return context.getString(R.string.awcc_users_android);
        if(view.equals("gridphones"))
            return context.getString(R.string.awcc_contactos_android);
        if(view.equals("gridzone"))
            return context.getString(R.string.awcc_zones_android);
        if(view.equals("medicalinfoview"))
            return context.getString(R.string.awcc_medical_info);
        // The string contains an _APPNAME placeholder, which is replaced by the app_name resource;
        // for example "X for _APPNAME" becomes "X for " followed by the app name.
        if(view.equals("smartpanicgridview"))
            return context.getString(R.string.awcc_smartpanics).replace("_APPNAME", context.getString(R.string.app_name));
        if(view.equals("panelview"))
            return context.getString(R.string.awcc_alarm_panel);
        if(view.equals("multicuentaserviciotecnicoextdelaersearchgridview"))
            return context.getString(R.string.awcc_technical_service);
        if(view.equals("recepcionview"))
            return context.getString(R.string.awcc_events_report);
        if(view.equals("llamadagridview"))
            return context.getString(R.string.awcc_calls);
        if(view.equals("notificacionestabpanelview"))
            return context.getString(R.string.notifications);
        if(view.equals("horarioview"))
            return context.getString(R.string.awcc_schedules);
        if(view.equals("mgcuentaview"))
            return context.getString(R.string.awcc_moneyguard);
        if(view.equals("imagenesview"))
            return context.getString(R.string.awcc_event_images);
        if(view.equals("reportegraficoview"))
            return context.getString(R.string.awcc_graphical_report);
        // This key differs from notificacionestabpanelview above and maps to a different resource.
        if(view.equals("notificacionespanelview"))
            return context.getString(R.string.sms_android);

        // Any key not listed falls through to here, including keys that differ only in case,
        // because equals is case-sensitive.
        return "-";
    }

    public String getView() {
        return view;
    }
}
