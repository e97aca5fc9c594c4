/*
 * Maps timer events to the room window: onStart and onEnd both show CONNECT_ERROR, and only
 * onPause accepts the friend request from the stored user. The user is read only on that pause
 * path.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import app.model.TimerListener;

public class RoomUserErrorCallback implements TimerListener {
  public final RoomLogic roomLogic;
  public final UserData userData;

  public RoomUserErrorCallback(RoomLogic roomLogic, UserData userData) {
    this.roomLogic = roomLogic;
    this.userData = userData;
  }

  @Override public void onStart() {
    roomLogic.roomWindow.showError(RoomLogic.ERROR_TYPE.CONNECT_ERROR);
  }

  @Override public void onEnd() {
    roomLogic.roomWindow.showError(RoomLogic.ERROR_TYPE.CONNECT_ERROR);
  }

  @Override public void onPause() {
    roomLogic.roomWindow.acceptFriendRequest(userData);
  }
}
