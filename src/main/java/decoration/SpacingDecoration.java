/*
 * RecyclerView calls getItemOffsets for each child during layout. Only the first adapter item gets
 * spacing on its leading side. Every item gets spacing on its trailing side and on both cross-axis
 * sides, so neighbours are one spacing apart, not two.
 */
package decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Even spacing around list items; orientation as RecyclerView.VERTICAL (1) or HORIZONTAL (0). */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int orientation;

    public SpacingDecoration(int spacingPx, int orientation) {
        this.spacing = spacingPx;
        this.orientation = orientation;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // During removal animations this position can be NO_POSITION (-1), which counts as not
        // first.
        boolean first = parent.getChildAdapterPosition(view) == 0;
        if (orientation == RecyclerView.VERTICAL) {
            outRect.set(spacing, first ? spacing : 0, spacing, spacing);
        } else {
            outRect.set(first ? spacing : 0, spacing, spacing, spacing);
        }
    }
}
