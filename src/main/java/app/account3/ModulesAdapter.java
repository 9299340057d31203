/*
 * Shows the caller's list, held by reference, as one row per module, so any change to that list
 * needs the caller to notify the adapter. Each row's text comes from the module, resolved with the
 * context, and every tap goes to the one listener given at construction.
 */
package app.account3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.AwccLabel;

import java.util.List;

/** The modules of an account, each under its localized title; a tap hands the module to the listener. */
public class ModulesAdapter extends RecyclerView.Adapter<ModulesAdapter.Row> {

    public interface OnModuleClickListener {
        void onModuleClick(AwccLabel module);
    }

    private final Context context;
    private final List<AwccLabel> modules;
    private final OnModuleClickListener listener;

    public ModulesAdapter(Context context, List<AwccLabel> modules, OnModuleClickListener listener) {
        this.context = context;
        this.modules = modules;
        // The listener is not checked; a null one makes a tap throw.
        this.listener = listener;
    }

    @NonNull
    @Override
    public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(context).inflate(R.layout.item_module, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Row row, int position) {
        AwccLabel module = modules.get(position);
        row.title.setText(module.getText(context));
        // The module object, not its position, is handed on, so the tap stays right if rows move.
        row.itemView.setOnClickListener(v -> listener.onModuleClick(module));
    }

    @Override
    public int getItemCount() {
        return modules.size();
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView title;

        Row(View view) {
            super(view);
            // The layout root must itself be a TextView, as this cast assumes.
            title = (TextView) view;
        }
    }
}
