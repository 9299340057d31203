/*
 * Keeps the format text given to a tile icon so callers can read it back, and also uses it as the
 * accessibility description. Every format shows the same default drawable; the format does not
 * choose the image here.
 */
package com.renvatro.android.smartpanicsNG.features.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.renvatro.android.Security24.R;

/** Icon of a utilities tile; the icon is named by its format (the alert code, or its name). */
public class IconButton extends AppCompatImageView {
    /**
     * Null until setIconFormat is called.
     */
    private String iconPath;

    public IconButton(Context context) {
        super(context);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIconFormat(String format) {
        iconPath = format;
        setContentDescription(format);
        setImageResource(R.drawable.icon_button_default);
    }

    public String getIconPath() {
        return iconPath;
    }
}
