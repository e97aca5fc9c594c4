package app.chatlog.viewholder;

import app.chat.viewholder.animator.ChatItemAnimatorBase;

/**
 * Item animator with both durations set to 120 ms.
 */
public final class ChatItemAnimatorSettings extends ChatItemAnimatorBase {

    public ChatItemAnimatorSettings() {
        super();

        this.f = 120L;
        this.e = 120L;
    }
}
