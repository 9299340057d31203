/*
 * Inflates the radio layout into itself and keeps the id and title given at construction.
 * setSelected is the one place that selection changes, so it keeps the view's own selected state
 * and the radio's check in step.
 */
package filters;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.renvatro.android.Security24.R;

/** One selectable row of a filter screen: a radio mark and a title; the caller handles clicks. */
public class FilterOption extends LinearLayout {
    private final int filterId;
    private final String title;
    private final RadioButton radio;

    public FilterOption(Context context, String title, int id) {
        super(context);
        this.filterId = id;
        this.title = title;
        setOrientation(VERTICAL);
        // Inflating with this as the root attaches the layout's views to this LinearLayout, which
        // is why findViewById on the next line finds the radio.
        inflate(context, R.layout.view_filter_option, this);
        radio = findViewById(R.id.filter_option_radio);
        radio.setText(title);
    }

    public int getFilterId() {
        return filterId;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        radio.setChecked(selected);
    }
}
