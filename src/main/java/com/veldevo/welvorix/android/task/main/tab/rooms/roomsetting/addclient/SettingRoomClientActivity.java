/*
 * Lets the user choose which users belong to one member list of a room (host, guest or beast) and
 * hands the choice back to a SettingRoomLogic. onCreate takes the logic object registered under an
 * intent id, makes this activity its member view, seeds selectedUserIds from the logic's current
 * members, and posts a client-list request handled by a SettingRoomFriendResponse bound to the
 * same logic. showUserList then builds the list adapter and marks the preselected users. Taps on
 * rows and on chips in the selected strip keep selectedUserIds, the adapter's checked flags and
 * the chip strip in step. The decision button copies the checked users into the logic and either
 * sends them for an existing room or finishes with RESULT_OK.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.addclient;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;


import app.callback.UserListListener;
import app.storage.Log;
import app.welvorix.callback.LogicManager;
import app.welvorix.callback.SettingRoomFriendResponse;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.util.AppUtils;
import app.base.AppBaseActivity;
import app.room.setting.listener.UserListAdapter;
import app.db.SqliteWrapper;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.ui.layout.LinearLayoutDetectsSoftKeyboard;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;

public class SettingRoomClientActivity extends AppBaseActivity implements UserListListener {
    /**
     * Taken from LogicManager in onCreate; stays null when the intent carries no registered id,
     * and onDestroy checks for that case.
     */
    public SettingRoomLogic roomLogic = null;
	public SettingRoomLogic.CLIENT_TYPE currentClientType = SettingRoomLogic.CLIENT_TYPE.HOST;
	/**
	 * Raw type from the "clientType" extra: 0 guest, 1 host, 2 beast. Any other value keeps the
	 * host layout and title, because the switch in onCreate has no default.
	 */
	public int clientTypeCode = 1;
	public Toolbar toolbar;
	public UserListAdapter clientAdapter;
    /**
     * Ids of the currently chosen users, seeded from the logic's members for the current type and
     * updated on each row or chip tap. It may hold ids the fetched list lacks; showUserList skips
     * those.
     */
    public ArrayList<Long> selectedUserIds = new ArrayList<>();
    public boolean hasRoom = false;
	/**
	 * Non-null only while the connection-error dialog is up. onUserListBack uses it to show at
	 * most one dialog, and onPause and the dialog's button reset it.
	 */
	public AlertDialog errorDialog = null;

    @Override
    public void onUserListClose() {
        // The member view is read from the logic when this runs. While it is still this activity,
        // the call ends in onUserListRefresh, which finishes with RESULT_OK.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserListListener listener = roomLogic.memberView;
                if (listener != null) {
                    listener.onUserListRefresh();
                }
            }
        });
    }

    @Override
    public void onUserListLoaded() {
        finish();
    }

    @Override
    public void onUserListBack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped when finishing, so no dialog is attached to an activity being torn down.
                if (isFinishing()) {
                    return;
                }

                if (errorDialog != null) {
                    return;
                }

                // The button clears errorDialog before asking the logic to refresh, so a later
                // failure can show a new dialog.
                errorDialog = CommonVariable.getInstance().showConfirmDialog(SettingRoomClientActivity.this, R.string.connection_error_dialog_title, R.string
                        .connection_error_dialog_message, new View.OnClickListener() {
					@Override
                    public void onClick(View v) {
                        errorDialog = null;
                        roomLogic.refreshView();
                    }
                });
                errorDialog.show();
            }
        });
    }

    @Override
    public void onUserListRefresh() {
        // The intent is empty; only the RESULT_OK code tells the caller anything.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Only the down event of Back is consumed and passed to roomLogic.refreshView();
				// the up event and every other key go through normal dispatch.
				if (action == KeyEvent.ACTION_DOWN) {
					roomLogic.refreshView();
					return true;
				}
				break;
		}

		return super.dispatchKeyEvent(event);
	}

    /**
     * Adds or removes the chip for one user in the selected strip, with each chip tagged by its
     * user id. An invisible placeholder tagged -1 fills the strip whenever it would otherwise be
     * empty. onCreate calls this with a dummy user of id -1 and false only to put the first
     * placeholder in place.
     */
    public final void updateSelectedClientView(final UserData userData, final boolean isSelect) {
        LinearLayout selectedClientLayout = findViewById(R.id.selectedClientList);
        if (Log.isEnabled()) Log.log("setSelectedC", "" + isSelect + userData.getId());

        if (isSelect) {
            // The placeholder is dropped before a real chip is added.
            for (int index = 0; index < selectedClientLayout.getChildCount(); index++) {
                long id = (long) selectedClientLayout.getChildAt(index).getTag();
                if (id == -1) {
                    selectedClientLayout.removeView(selectedClientLayout.getChildAt(index));
                }
            }
            View circleLayout = getLayoutInflater().inflate(R.layout.selected_client_image, null);
            ImageView clientImage = circleLayout.findViewById(R.id.selectedClientIcon);
            // A stored bitmap is used if there is one; otherwise an icon is generated from the id
            // and name.
            Bitmap b = CommonVariable.getInstance().loadUtilBitmap(userData.getId());
            if (b == null) {
                b = CommonVariable.getInstance().createColorIcon(userData.getId(), userData.getName());
            }
            clientImage.setImageBitmap(b);

            // The local nickname wins; the user's own name is used only when the nickname is
            // empty.
            String name = SqliteWrapper.getInstance().getNickName(getApplicationContext(), userData.getId());
            if (name.isEmpty()) {
                name = userData.getName();
            }
            // Names longer than two code points are cut to their first two chars plus "...", so
            // "Alice" becomes "Al..." while "Bo" stays as is.
            if (name.codePointCount(0, name.length()) > 2) {
                name = name.substring(0, 2) + "...";
            }

            TextView nameThumbnail = circleLayout.findViewById(R.id.selectedClientName);
            nameThumbnail.setText(name);
            circleLayout.setTag(userData.getId());
            // Tapping a chip deselects that user everywhere: the visible row's checkbox, the
            // adapter's checked flag, selectedUserIds and the strip.
            circleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isRemove = false;

                    // getCount and getItem cover only the rows the search filter currently shows,
                    // so index is a position in the filtered list.
                    for (int index = 0; index <= clientAdapter.getCount() - 1; index++) {

                        if (clientAdapter.getItem(index).getId() == (long) v.getTag()) {
                            // viewsByPosition holds only row views the adapter has created, so a
                            // row that was never drawn has no checkbox to clear.
                            View list = clientAdapter.viewsByPosition.get(index);
                            if (Log.isEnabled()) Log.log("removeSelectedC", "".concat(String.valueOf(index)).concat(":").concat(String.valueOf(list != null)));

                            if (list != null) {
                                CheckBox tapCheck = list.findViewById(R.id.clientCheckBox);
                                tapCheck.setChecked(false);
                            }

                            // Map the position in the filtered list to the position in the full list
                            int matchCount = 0;
                            int fullIndex = 0;
                            // Walks filterMatches until it has seen index + 1 true entries,
                            // leaving fullIndex on that last match. For example, flags [false,
                            // true, false, true] with index 1 end with fullIndex 3, the second
                            // matching user in the full list.
                            while (matchCount != index + 1) {
                                if (clientAdapter.filterMatches[fullIndex]) {
                                    matchCount++;
                                }
                                if (matchCount != index + 1) {
                                    fullIndex++;
                                }
                            }
                            clientAdapter.setChecked(fullIndex, false);

                            isRemove = true;
                            break;
                        }
                    }

                    // A user hidden by the filter is looked up in the full list instead and
                    // unchecked there.
                    if (!isRemove) {
                        for (int index = 0; index < clientAdapter.allUsers.size(); index++) {

                            if (clientAdapter.allUsers.get(index).getId() == (long) v.getTag()) {
                                clientAdapter.setChecked(index, false);
                            }
                        }
                    }

                    // The cast yields a long, which cannot narrow to int, so this resolves to
                    // remove(Object) and removes the id by value, not by position.
                    selectedUserIds.remove((long) v.getTag());
                    selectedClientLayout.removeView(v);

                    // When the last chip goes, the placeholder is restored.
                    if (selectedClientLayout.getChildCount() == 0) {
                        View noCircleLayout = getLayoutInflater().inflate(R.layout.selected_client_image, null);
                        noCircleLayout.setTag((long) -1);

                        TextView noNameThumbnail = noCircleLayout.findViewById(R.id.selectedClientName);
                        noNameThumbnail.setText(" ");
                        noCircleLayout.setVisibility(View.INVISIBLE);
                        selectedClientLayout.addView(noCircleLayout);
                    }
                }
            });
            selectedClientLayout.addView(circleLayout);
        } else {
            // Removes every chip tagged with this user's id.
            for (int index = 0; index < selectedClientLayout.getChildCount(); index++) {
                long id = (long) selectedClientLayout.getChildAt(index).getTag();
                if (id == userData.getId()) {
                    selectedClientLayout.removeView(selectedClientLayout.getChildAt(index));
                }
            }

            if (selectedClientLayout.getChildCount() == 0) {
                View noCircleLayout = getLayoutInflater().inflate(R.layout.selected_client_image, null);
                noCircleLayout.setTag((long) -1);
                TextView noNameThumbnail = noCircleLayout.findViewById(R.id.selectedClientName);
                noNameThumbnail.setText(" ");
                noCircleLayout.setVisibility(View.INVISIBLE);
                selectedClientLayout.addView(noCircleLayout);
            }
        }
    }

    @Override
    public boolean isUserSelected(long userId) {
        return SqliteWrapper.getInstance().isFriendHidden(getApplicationContext(), userId);
    }

    @Override
    public void showUserList(final ArrayList<UserData> friendList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ListView listView = findViewById(R.id.clientList);
                // Replaces the empty adapter set in onCreate, and the adapter gets its own copy of
                // the list. The search listener reads clientAdapter on each change, so it filters
                // this new adapter.
                clientAdapter = new UserListAdapter(SettingRoomClientActivity.this, 0, new ArrayList<>(friendList));
                listView.setAdapter(clientAdapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        CheckBox tapCheck = view.findViewById(R.id.clientCheckBox);
                        // The tap lands on the row, so its checkbox is flipped by hand.
                        // selectedUserIds is then synced to the new state: an id is added only if
                        // absent and removed only if present, so repeated taps never duplicate it.
                        tapCheck.setChecked(!tapCheck.isChecked());

                        if (Log.isEnabled()) Log.log("setSelectedC", "".concat(String.valueOf(tapCheck.isChecked())));

                        ListView clientList = (ListView) parent;
                        UserData userData = (UserData) clientList.getItemAtPosition(position);

                        long userId = userData.getId();
                        boolean isCheck = tapCheck.isChecked();

                        if (selectedUserIds.contains(userId) && isCheck == false) {
                            selectedUserIds.remove(userId);

                        } else if (!selectedUserIds.contains(
                                userId) && isCheck == true) {
                            selectedUserIds.add(userId);
                        }

                        if (Log.isEnabled()) Log.log("setSelectedC", "".concat(String.valueOf(userData.getId())).concat(String.valueOf(tapCheck.isChecked())));

                        updateSelectedClientView(userData, tapCheck.isChecked());
                    }
                });

                // For each preselected id, the first matching position in friendList is checked in
                // the adapter and given a chip. Ids not in the list are ignored.
                for (int index = 0; index < selectedUserIds.size(); index++) {
                    for (int friendIndex = 0; friendIndex < friendList.size(); friendIndex++) {
                        if (selectedUserIds.get(index) == friendList.get(friendIndex).getId()) {
                            clientAdapter.setChecked(friendIndex, true);
                            updateSelectedClientView(friendList.get(friendIndex), true);
                            break;
                        }
                    }
                }
            }
        });
    }

    @Override
    public ArrayList<Long> getSelectedUserIds() {
        // Returns every user id stored in the local database; onCreate uses them as the ids whose
        // data is requested.
        return SqliteWrapper.getInstance().getUserIds(getApplicationContext());
    }

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
        // The logic object is passed by id through LogicManager and unregistered right after the
        // lookup, so the id serves a single fetch.
        final int id = intent.getIntExtra("setting_room_logic", -1);
        if (id != -1) {
            roomLogic = (SettingRoomLogic) LogicManager.instance.getLogic(id);
            LogicManager.instance.unregisterLogic(id);
        }

        // Without a logic object, setContentView is never reached and the app is reset.
        if (roomLogic == null) {
            resetApplication();
            return;
        }
        roomLogic.setMemberView(this);

        // With no "clientType" extra, the logic is told to refresh and clientTypeCode stays at 1,
        // so the host screen is still built.
        if (intent.getIntExtra("clientType", -1) == -1) {
            roomLogic.refreshView();
        } else {
            clientTypeCode = intent.getIntExtra("clientType", -1);
        }

        // A room id of -1 means no room yet. This flag decides whether the decision button sends
        // the members or returns them.
        hasRoom = (roomLogic.getCurrentRoomId() != -1);

        currentClientType = SettingRoomLogic.CLIENT_TYPE.HOST;
        int layoutId = R.layout.activity_setting_add_host;
        int toolbarId = R.string.room_setting_add_host_title;
        switch (clientTypeCode) {
            case 1:
                currentClientType = SettingRoomLogic.CLIENT_TYPE.HOST;
                layoutId = R.layout.activity_setting_add_host;
                toolbarId = R.string.room_setting_add_host_title;
                break;
            case 0:
                currentClientType = SettingRoomLogic.CLIENT_TYPE.GUEST;
                layoutId = R.layout.activity_setting_add_guest;
                toolbarId = R.string.room_setting_add_guest_title;
                break;
            case 2:
                currentClientType = SettingRoomLogic.CLIENT_TYPE.BEAST;
                layoutId = R.layout.activity_setting_add_beast;
                toolbarId = R.string.room_setting_add_block_title;
                break;
        }

        setContentView(layoutId);

        final LinearLayoutDetectsSoftKeyboard mainLayout = findViewById(R.id.mainLayout);
        // The selected strip is hidden while the soft keyboard is shown and restored when it
        // closes.
        mainLayout.setListener(new LinearLayoutDetectsSoftKeyboard.Listener() {
            @Override
            public void onKeyboardChanged(boolean isShown, int apparentHeight) {
                LinearLayout selectedClientLayout = findViewById(R.id.selectedClientLayout);

                if (isShown) {
                    selectedClientLayout.setVisibility(View.GONE);
                } else {
                    selectedClientLayout.setVisibility(View.VISIBLE);
                }

            }
        });

        toolbar = setupToolbarWithNavigation(getString(toolbarId));
        // The toolbar's own menu supplies the SearchView that onCreateOptionsMenu wires up.
        toolbar.inflateMenu(R.menu.menu_stamp_shop);

        ArrayList<UserData> tempChooses = roomLogic.getMembers(currentClientType);

        selectedUserIds.clear();
        for (int index = 0; index < tempChooses.size(); index++) {
            selectedUserIds.add(tempChooses.get(index).getId());
        }

        final ListView listView = findViewById(R.id.clientList);
        // Holds an empty adapter until showUserList supplies the users; row taps on this first
        // list do nothing.
        clientAdapter = new UserListAdapter(this, 0, new ArrayList<UserData>());
        listView.setAdapter(clientAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        listView.setTextFilterEnabled(true);

        final Button decisionButton = findViewById(R.id.decisionButton);
        decisionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<UserData> chooseUsers = new ArrayList<>();

                // Every checked user is read, including those the current filter hides.
                if (clientAdapter != null) {
                    for (int index = 0; index < clientAdapter.allUsers.size(); index++) {
                        if (clientAdapter.checkedUsers[index]) {
                            chooseUsers.add(clientAdapter.allUsers.get(index));
                        }
                    }
                }

                // The member list to replace is chosen by enum ordinal, in the order guest, host,
                // beast.
                switch (currentClientType.ordinal()) {
                    case 0:
                        roomLogic.guests = new ArrayList<>(chooseUsers);
                        break;
                    case 1:
                        roomLogic.hosts = new ArrayList<>(chooseUsers);
                        break;
                    case 2:
                        roomLogic.beasts = new ArrayList<>(chooseUsers);
                        break;
                }

                // For an existing room, the new members are sent with a freshly read room id.
                // Without a room, the member view (normally this activity) is told to refresh,
                // which ends the screen with RESULT_OK.
                if (hasRoom) {
                    long roomId = roomLogic.getCurrentRoomId();
                    if (roomId != -1) {
                        roomLogic.sendRoomMembers(roomId, false);
                    }
                } else {
                    UserListListener listener = roomLogic.memberView;
                    if (listener != null) {
                        listener.onUserListRefresh();
                    }
                }
            }
        });

        // Puts the initial invisible placeholder into the empty strip.
        updateSelectedClientView(new UserData(-1), false);

        // Request the user list for the selected client type
        UserListListener memberView = roomLogic.memberView;
        if (memberView != null) {
            ArrayList<Long> friendIds = memberView.getSelectedUserIds();
            // For host and guest, an empty or missing id list short-cuts to an empty user list
            // with no request; the beast list is always requested.
            if (currentClientType != SettingRoomLogic.CLIENT_TYPE.BEAST && (friendIds == null || friendIds.isEmpty())) {
                roomLogic.memberView.showUserList(new ArrayList<UserData>());
            } else {
                PostRequest request = RequestFactory.createPostRequest(new SettingRoomFriendResponse(roomLogic));
                // user_id is a comma-separated list starting with the signed-in user's id, then
                // each stored id. For example, own id 10 with stored ids [3, 7] gives "10,3,7".
                String userIds = "" + MainUserData.getInstance().userId;
                for (int index = 0; index < friendIds.size(); index++) {
                    userIds = userIds + "," + friendIds.get(index);
                }
                int clientIndex = currentClientType.getIndex();
                // room_id stays -1 when the logic has no current room.
                long roomId = -1;
                RoomData roomData = roomLogic.currentRoom;
                if (roomData != null) {
                    roomId = roomData.getId();
                }
                JSONObject object = new JSONObject();
                try {
                    object.put("room_id", roomId);
                    object.put("client_type", clientIndex);
                    object.put("user_id", userIds);
                    object.put("res_code", 1);
                    VersionCheckListenerManager.addCommonParams(object);
                } catch (JSONException e) {
                    // A failed put is turned into an unchecked exception instead of sending an
                    // incomplete request.
                    throw new RuntimeException(e);
                }
                ((AsyncPostRequest) request).execute(ApiEndpoints.ROOM_CLIENT_LIST, object.toString());
            }
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_stamp_shop, menu);

		// The options menu is inflated, but the SearchView is read from the toolbar's menu, so the
		// toolbar's copy drives filtering.
		SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				// Each change refilters whichever adapter clientAdapter holds at that moment.
				clientAdapter.getFilter().filter(newText);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit to the SearchView's default handling.
				return false;
			}
		});

		searchView.setSubmitButtonEnabled(false);

		return true;
	}

	@Override
    public void onDestroy() {
        // When onCreate found no logic, there is nothing to detach or clear.
        if(roomLogic == null){
            super.onDestroy();
            return;
        }

        // Clearing the member view means callbacks that read it, such as onUserListClose and the
        // decision button, no longer reach this activity.
        roomLogic.setMemberView(null);

        if (clientAdapter != null) {
            clientAdapter.clear();
            clientAdapter = null;
        }

        super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == android.R.id.home) {
            roomLogic.refreshView();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog is dismissed on pause and the field reset, so a later error can show a fresh
		// dialog.
		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
	}
}
