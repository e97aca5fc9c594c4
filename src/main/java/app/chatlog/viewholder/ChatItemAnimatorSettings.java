/*
 * Sets the default RecyclerView item animator's change and move durations to 120 milliseconds.
 */
package app.chatlog.viewholder;

import androidx.recyclerview.widget.DefaultItemAnimator;

public final class ChatItemAnimatorSettings extends DefaultItemAnimator {

    public ChatItemAnimatorSettings() {
        super();

        setChangeDuration(120L);
        setMoveDuration(120L);

    }
}
