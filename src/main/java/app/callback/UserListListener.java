/*
 * Callbacks for a user list: shows UserData lists, answers selection per id and as a list of ids,
 * and handles load, back, refresh and close.
 */
package app.callback;

import com.veldevo.welvorix.core.data.UserData;

import java.util.ArrayList;

public interface UserListListener {
    void onUserListLoaded();
    void onUserListBack();
    boolean isUserSelected(long l);
    void onUserListRefresh();
    void showUserList(ArrayList<UserData> datas);
    ArrayList<Long> getSelectedUserIds();
    void onUserListClose();
}
