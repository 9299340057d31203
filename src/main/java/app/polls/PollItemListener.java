/*
 * Reports which poll row was tapped, with its position and view.
 */
package app.polls;

import android.view.View;

/** A tap on a poll row of PollsAdapter. */
public interface PollItemListener {
    void onItemClick(int position, View view);
}
