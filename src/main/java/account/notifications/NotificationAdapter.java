/*
 * Fills list rows from one item list shared with the superclass: setNotifications swaps the whole
 * content, addMailPrograms appends to it, and both redraw the list. getView fills a row and picks
 * its label and text by the item's notification type.
 */
package account.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.EmailNotification;
import com.renvatro.android.smartpanicsNG.domain.awcc.NotificationItem;
import com.renvatro.android.smartpanicsNG.domain.awcc.SmsNotification;

import java.util.ArrayList;
import java.util.List;

/** Rows of an account's notifications: the SMS queue, then the mail program (type, destination, text). */
public class NotificationAdapter extends ArrayAdapter<NotificationItem> {

    /**
     * This is the same list object given to the superclass, so clearing or adding here changes
     * what the ArrayAdapter counts and returns. The caller's list changes with it.
     */
    private final List<NotificationItem> items;

    public NotificationAdapter(Context context, ArrayList<NotificationItem> items) {
        super(context, R.layout.item_notificacion_cuenta, items);
        this.items = items;
    }

    /** Replaces every row with these (the SMS queue of a new page). */
    public void setNotifications(List<? extends NotificationItem> notifications) {
        // The list is cleared first so no row of the previous page stays; an empty argument leaves
        // the list empty.
        items.clear();
        items.addAll(notifications);
        notifyDataSetChanged();
    }

    /** Adds the mail program rows after the ones shown. */
    public void addMailPrograms(List<? extends NotificationItem> mails) {
        items.addAll(mails);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_notificacion_cuenta, parent, false);
        }
        NotificationItem item = items.get(position);
        // Type 0 means email and every other value is read as SMS. So a type 0 item must be an
        // EmailNotification and any other an SmsNotification, or the cast below throws; email
        // shows the subject, SMS the body.
        boolean email = item.getNotificationType() == 0;
        ((TextView) view.findViewById(R.id.labelNotificationType)).setText(email ? R.string.email_android : R.string.sms_android);
        ((TextView) view.findViewById(R.id.labelNotificationTo)).setText(item.getDestino());
        ((TextView) view.findViewById(R.id.labelNotificationText)).setText(email ? ((EmailNotification) item).getAsunto() : ((SmsNotification) item).getCuerpo());
        return view;
    }
}
