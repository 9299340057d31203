/*
 * Shows address-search predictions as the platform's single-line text rows. The whole list is
 * replaced on each update. Each row's text and optional left icon are set on every bind, so a
 * recycled row never keeps a stale icon.
 */
package predictions;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvatro.android.smartpanicsNG.features.common.searchaddress.address.Prediction;

import java.util.ArrayList;
import java.util.List;

/** The place suggestions of the address search, one text row each, with a place pin when showIcon. */
public class PredictionsAdapter extends ArrayAdapter<Prediction> {
    /**
     * Fixed per adapter: either every row gets the left icon or none does.
     */
    private final boolean showIcon;

    public PredictionsAdapter(Context context, ArrayList<Prediction> predictions, boolean showIcon) {
        super(context, android.R.layout.simple_list_item_1, predictions);
        this.showIcon = showIcon;
    }

    public void updatePredictions(List<Prediction> predictions) {
        // The old suggestions are dropped, never merged; by default ArrayAdapter notifies the list
        // on each of these calls.
        clear();
        addAll(predictions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because simple_list_item_1 is a lone TextView; super also reuses
        // convertView when there is one.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getDescription());
        // Passing 0 removes the drawable, so a recycled row that had an icon loses it when
        // showIcon is false; the top, right and bottom slots are always cleared.
        row.setCompoundDrawablesWithIntrinsicBounds(showIcon ? android.R.drawable.ic_menu_mylocation : 0, 0, 0, 0);
        return row;
    }
}
