/*
 * Maps timer events for one user to the room window: onStart and onEnd both report a failed friend
 * add, and only onPause calls addFriend with that user.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import app.model.TimerListener;

public class RoomUserCallback implements TimerListener {

  public final RoomLogic roomLogic;

  public final UserData userData;

  public RoomUserCallback(RoomLogic roomLogic, UserData userData) {
    this.roomLogic = roomLogic;
    this.userData = userData;
  }

  @Override public void onStart() {
    roomLogic.roomWindow.onFriendAddFailed(userData);
  }

  @Override public void onEnd() {
    roomLogic.roomWindow.onFriendAddFailed(userData);
  }

  @Override public void onPause() {
    roomLogic.roomWindow.addFriend(userData);
  }
}
