/*
 * Converts strings containing HTML tags into styled text.
 */
package ui.device.photo;

import androidx.core.text.HtmlCompat;

/** Turns text with HTML tags (bold, colour, ...) into styled text. */
public final class TextFormat {
    private TextFormat() {
    }

    public static CharSequence styled(String text) {
        // Null becomes empty text instead of throwing. Legacy mode separates block elements with
        // blank lines.
        return HtmlCompat.fromHtml(text == null ? "" : text, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }
}
