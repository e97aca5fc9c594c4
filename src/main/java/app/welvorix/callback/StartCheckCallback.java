/*
 * Runs when the start-up checks finish. It closes the connect progress dialog, copies the room and
 * invited room lists from listState into the main tab logic, and gives the visible friends to the
 * stamp detail logic. It then either opens a target room or resolves a pending private room,
 * creating its network when no tab has it. Finally it notifies the scene listener and redraws the
 * friend and room lists on the view.
 */
package app.welvorix.callback;

import app.welvorix.data.UserNameComparator;
import app.model.PresentListener;
import app.storage.Log;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.MainTabLogic;

import java.util.ArrayList;
import java.util.Collections;

public class StartCheckCallback implements PresentListener {

	public final MainTabLogic mainTabLogic;
	
	public StartCheckCallback(MainTabLogic mainTabLogic){
		this.mainTabLogic = mainTabLogic;
	}
	
	@Override
	public void onPresent() {
		if(Log.isEnabled()){
			Log.warn("StartCheckLogic", "allFinish");
		}

		if(Log.isEnabled()){
			Log.warn("MainTabLogic", "requestStartCheck allFinish dismissConnectProgressDialog");
		}
		if (mainTabLogic.view != null) {
			mainTabLogic.view.dismissConnectProgressDialog();
		}

		// Using clear and then addAll replaces the contents, so running again does not duplicate
		// rooms.
		mainTabLogic.rooms.clear();
		mainTabLogic.rooms.addAll(mainTabLogic.listState.roomList);
		mainTabLogic.otherRooms.clear();
		mainTabLogic.otherRooms.addAll(mainTabLogic.listState.invitedRoomList);

		// These copies keep later changes to listState's lists from altering what is passed on and
		// shown below.
		ArrayList<UserData> localFriends = new ArrayList<>(mainTabLogic.listState.getFriendUserList());
		ArrayList<UserData> localPendingFriends = new ArrayList<>(mainTabLogic.listState.getRequestUserList());
		mainTabLogic.stampDetailLogic.setFriendList(mainTabLogic.filterVisibleUsers(localFriends));

		// targetRoomId takes precedence over pendingRoomId. It is reset to 0 only when a matching
		// room is found, so an unmatched id stays set. pendingRoomId is not reset here.
		if (mainTabLogic.targetRoomId > 0) {
			for (RoomData room : mainTabLogic.rooms) {
				if (room.getId() == mainTabLogic.targetRoomId) {
					mainTabLogic.selectedRoom = room;
					mainTabLogic.targetRoomId = 0L;
					mainTabLogic.goToScene(MainTabLogic.NEXT_SCENE.ROOM);
					break;
				}
			}
		} else if (mainTabLogic.pendingRoomId > 0) {
			// -1 means no private room tab exists for the pending id. Otherwise the room is taken
			// from the loaded rooms, or loaded through the view when it is not among them.
			long tabRoomId = mainTabLogic.view.findPrivateRoomId(mainTabLogic.pendingRoomId);
			if (tabRoomId != -1L) {
				RoomData roomData = mainTabLogic.findRoomById(tabRoomId);
				if (roomData == null) {
					roomData = mainTabLogic.view.loadRoomData(tabRoomId);
				}

				mainTabLogic.selectedRoom = roomData;
				mainTabLogic.goToScene(MainTabLogic.NEXT_SCENE.PHONE);
			} else {
				// The id text is "<userId>,<pendingRoomId>"; for example, user "42" and pending id
				// 99 give "42,99".
				String id = MainUserData.getInstance().userId + "," + mainTabLogic.pendingRoomId;
				mainTabLogic.createPrivateNetWork(id, true);
			}
		}

		if (mainTabLogic.sceneListener != null) {
			mainTabLogic.sceneListener.onShareNext();
		}

		if (mainTabLogic.view != null) {
			// When requestFailed is set, the view's own friend and blocked lists are shown, with
			// the friends sorted by UserNameComparator. Otherwise the copies made above are shown.
			if (mainTabLogic.listState.requestFailed) {
                ArrayList<UserData> openConnects = mainTabLogic.view.getFriends();

                if (openConnects.size() > 0) {
                    Collections.sort(openConnects, new UserNameComparator());
                }

                ArrayList<UserData> tabbedFriends = mainTabLogic.view.getBlockedUsers();
				mainTabLogic.view.showFriendLists(openConnects, tabbedFriends);
			} else {
                mainTabLogic.view.showFriendLists(localFriends, localPendingFriends);
			}

			mainTabLogic.showRoomList();
		}

		// listFailed is set once the friend list of this check has been asked for and answered
		// (or failed); the notices then run: changed, invited, presented stamps, deleted, invite.
		if (mainTabLogic.listState.listFailed) {
			mainTabLogic.showFriendList();
			mainTabLogic.friendListShown = true;
		}
	}
}
