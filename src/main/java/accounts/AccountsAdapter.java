/*
 * Keeps two lists: the caller's accounts, held by reference, and shown, the filtered and sorted
 * copy the RecyclerView reads. Every change of filter or order runs refresh, which rebuilds shown
 * from scratch and redraws all rows. A later change to the caller's list appears only after the
 * next filterByLock or sortBy call.
 */
package accounts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.model.accounts.Account;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The dealer's accounts: name, line-number, street and a padlock (estado "1" closed, "0" open).
 * The list can be cut to closed or open accounts and sorted by name (1) or by last alarm, newest
 * first (2); a tap hands the account to the listener.
 */
public class AccountsAdapter extends RecyclerView.Adapter<AccountsAdapter.Row> {

    public interface OnAccountClickListener {
        void onAccountClick(Account account);
    }

    private final Context context;
    private final List<Account> accounts;
    private final OnAccountClickListener listener;
    private final List<Account> shown = new ArrayList<>();
    /**
     * With both flags true no account passes, since estado cannot equal "1" and "0" at once; with
     * both false every account passes.
     */
    private boolean closedOnly;
    private boolean openOnly;
    /**
     * This stays null until sortBy gets 1 or 2; any other criterion keeps the order set before.
     */
    private Comparator<Account> order;

    public AccountsAdapter(Context context, List<Account> accounts, OnAccountClickListener listener) {
        this.context = context;
        this.accounts = accounts;
        this.listener = listener;
        refresh();
    }

    public void filterByLock(boolean closed, boolean open) {
        closedOnly = closed;
        openOnly = open;
        refresh();
    }

    public void sortBy(int criterion) {
        if (criterion == 1) {
            // String.valueOf turns a null name into "null", so the comparator never meets null.
            // Case is ignored, so "bravo" and "Bravo" tie and keep their list order, as List.sort
            // is stable.
            order = Comparator.comparing(account -> String.valueOf(account.getNombre()), String.CASE_INSENSITIVE_ORDER);
        } else if (criterion == 2) {
            // Accounts without an alarm date go to the end; among dated ones, a later date comes
            // first.
            order = Comparator.comparing((Account account) -> account.getFechaAlarmaDate(),
                    Comparator.nullsLast(Comparator.<Date>reverseOrder()));
        }
        refresh();
    }

    private void refresh() {
        shown.clear();
        for (Account account : accounts) {
            // When closedOnly is set, an account whose estado is "0" or null fails the first test
            // and is skipped; openOnly works the same way with "0".
            if ((!closedOnly || "1".equals(account.getEstado())) && (!openOnly || "0".equals(account.getEstado()))) {
                shown.add(account);
            }
        }
        if (order != null) {
            shown.sort(order);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(context).inflate(R.layout.item_cuenta, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Row row, int position) {
        Account account = shown.get(position);
        row.name.setText(account.getNombre());
        row.number.setText(account.getLinea() + "-" + account.getNumeroCuenta());
        row.street.setText(account.getCalle());
        row.lock.setImageResource("1".equals(account.getEstado()) ? R.drawable.ic_candado_cerrado_on : R.drawable.ic_candado_abierto_on);
        // The listener gets the Account bound here, not a position, so the tap still names this
        // account after a later refresh.
        row.itemView.setOnClickListener(v -> listener.onAccountClick(account));
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView number;
        final TextView street;
        final ImageView lock;

        Row(View view) {
            super(view);
            name = view.findViewById(R.id.labelName);
            number = view.findViewById(R.id.labelNumber);
            street = view.findViewById(R.id.labelStreet);
            lock = view.findViewById(R.id.ivLock);
        }
    }
}
