/*
 * Implemented by the scrolling host so that the map fragment can claim touches during a drag and
 * hide the position info.
 */
package ng;

/** Lets a map inside a scrolling panel take the touches while it is dragged, and hide the panel's position info. */
public interface ParentScrollListener {

    void allowParentTouch();

    void disallowParentTouch();

    void hidePositionInfo();
}
