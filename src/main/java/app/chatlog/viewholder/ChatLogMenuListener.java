/*
 * Callbacks for a chat-log entry's context menu: filling the menu for an entry, reporting the
 * chosen item id, and reporting that the menu closed.
 */
package app.chatlog.viewholder;

import android.view.ContextMenu;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import com.veldevo.welvorix.core.data.ChatLogData;

public interface ChatLogMenuListener
{
    void onCreateMenu(@NonNull ChatLogData logData, @NonNull ContextMenu menu);
    void onMenuActionSelected(@IdRes int menuId);
    void onMenuDismissed();
}
