/*
 * Binds a list of account observations to a RecyclerView, one row each showing its getFecha,
 * getUsuario and getComentario text. onCreateViewHolder inflates the row, and ObservationHolder
 * looks up its three text views once. onBindViewHolder then only sets text through the holder's
 * static accessors. The list is stored by reference, so getItemCount and binding read whatever
 * that list holds at the time.
 */
package app.observations;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.AccountObservation;

import java.util.List;

public class ObservationsAdapter extends RecyclerView.Adapter<ObservationsAdapter.ObservationHolder> {

    private List<AccountObservation> observations;

    public ObservationsAdapter(final List<AccountObservation> observations) {

        this.observations = observations;
    }

    @NonNull
    @Override
    public ObservationHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflated with the parent for its layout parameters but not attached, since RecyclerView
        // attaches rows itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.observaciones_evento_item, parent, false);
        ObservationHolder holder = new ObservationHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ObservationHolder holder, int position) {

        // Each bind fills all three views, so a recycled holder never keeps text from its previous
        // row.
        ObservationHolder.getDateView(holder).setText(this.observations.get(position).getFecha());
        ObservationHolder.getUserView(holder).setText(this.observations.get(position).getUsuario());
        ObservationHolder.getCommentView(holder).setText(this.observations.get(position).getComentario());
    }

    @Override
    public int getItemCount() {
        return observations.size();
    }

    /**
     * A non-static inner class, so each holder keeps a reference to its enclosing adapter.
     */
    public class ObservationHolder extends RecyclerView.ViewHolder {

        private TextView dateView;
        private TextView userView;
        private TextView commentView;

        public ObservationHolder(@NonNull View itemView) {
            super(itemView);

            dateView = itemView.findViewById(R.id.observaciones_fecha);
            userView = itemView.findViewById(R.id.observaciones_usuario);
            commentView = itemView.findViewById(R.id.observaciones_comentario);
        }

        static TextView getDateView(ObservationHolder instance) {

            return instance.dateView;
        }

        static TextView getUserView(ObservationHolder instance) {

            return instance.userView;
        }

        static TextView getCommentView(ObservationHolder instance) {

            return instance.commentView;
        }
    }
}
