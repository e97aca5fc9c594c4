/*
 * Declares what the friend-adding flow needs from its host: the current friend ids, a way to file
 * a request, display of search results, users, lists and AddFriendLogic errors, and handlers for
 * block, delete and favorite.
 */
package app.callback;

import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.AddFriendLogic;

import java.util.ArrayList;

public interface AddFriendListener {
    void onFriendAdded();
    void moveToScene(AddFriendLogic.NEXT_SCENE next);
    ArrayList<Long> getFriendIds();
    void addFriendRequest(String name, long id, long date, boolean privatePart);
    void showSearchResult(String keywords);
    void showFriend(UserData u);
    void showFriendList(ArrayList<UserData> list);
    void showFriendError(AddFriendLogic.ERROR_TYPE type);
    void onFriendBlock(UserData u);
    void onFriendDelete(UserData u);
    void onFriendFavorite(UserData u);
}
