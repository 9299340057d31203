/*
 * Callers get only the row's position and look it up in their own list.
 */
package app.calls;

/** A tap on a row of a calls list, by its position. */
public interface ItemClickListener {
    void onItemClick(int position);
}
