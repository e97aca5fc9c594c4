/*
 * Screen for inviting a friend into a chosen room. onCreate takes over the MainTabLogic that was
 * handed over by registry id, copies that logic's current user into FriendInvitationLogic, and
 * registers itself as the listener. It then posts a request with the user id and the friend id,
 * and the response goes through FriendInvitationCallback. The logic answers through the
 * FriendInvitationListener methods, and each one posts its work to the UI thread. Results appear
 * in the room list or in dialog3, a single dialog slot that showError and showInvitationCompleted
 * leave alone while it is filled. The back key, the toolbar home button and the decision button
 * send user actions to the logic or finish the screen.
 */
package com.veldevo.welvorix.android.task.main.invite;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;


import app.callback.FriendInvitationListener;
import app.welvorix.callback.FriendInvitationCallback;
import app.welvorix.callback.LogicManager;
import app.net.ApiEndpoints;
import app.net.ImageRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.model.VersionCheckListenerManager;
import app.base.AppBaseActivity;
import app.telrevo.listener.RoomListAdapter;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.ui.view.MarqueeView;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.FriendInvitationLogic;
import com.veldevo.welvorix.core.logic.MainTabLogic;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;

public class FriendInvitationActivity extends AppBaseActivity implements FriendInvitationListener {
	public final FriendInvitationLogic logic = new FriendInvitationLogic();
	public MainTabLogic mainTabLogic = null;
	/**
	 * Holds the dialog that is showing now. The button handlers and onPause set it back to null,
	 * because showError and showInvitationCompleted do nothing while it is non-null.
	 */
	public AlertDialog dialog3 = null;
	/**
	 * Rebuilt as a new copy on each showRoomList call, and the adapter is built on it.
	 */
	public ArrayList<RoomData> rooms = new ArrayList<RoomData>();
	public RoomListAdapter roomAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_friend_invitation);

		// -1 means no id was sent. The registry entry is unregistered right after lookup, because
		// this screen now holds the reference.
		int logicId = getIntent().getIntExtra("main_tab_logic", -1);
		if (logicId != -1) {
			mainTabLogic = (MainTabLogic) LogicManager.instance.getLogic(logicId);
			LogicManager.instance.unregisterLogic(logicId);
		}

		// Without the main-tab logic there is no user to invite, so the app is reset and the rest
		// of setup is skipped.
		if (mainTabLogic == null) {
			resetApplication();
			return;
		}

		logic.currentUser = mainTabLogic.currentUser;

		setupToolbarWithNavigation(getString(R.string.friend_invitation_title));
		
		logic.setListener(this);
		final Button decisionButton = (Button) findViewById(R.id.decisionButton);
		decisionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// data stays null when the room list has not arrived yet (no adapter) or when no
				// row is selected (-1). The null is passed on for the logic to handle.
				RoomData data = null;
				if (roomAdapter != null) {
					int position = roomAdapter.selectedPosition;
					if (position != -1) {
						data = roomAdapter.getItem(position);
					}
				}
				if (data != null) {
					logic.invite(data);
				} else {
					logic.invite((RoomData) null);
				}
			}
		});
		if (logic.listener != null) {
			// With no current user there is no friend id to send, so the no-data error is raised
			// instead of a request.
			if (logic.currentUser == null) {
				logic.notifyError(FriendInvitationLogic.ERROR_TYPE.GET_NO_DATA);
			} else {
				// The body carries the signed-in user's id from MainUserData and the friend's id
				// from the handed-over user, plus the shared common params. The callback delivers
				// the response to the logic.
				PostRequest request = RequestFactory.createPostRequest(new FriendInvitationCallback(logic));
				JSONObject object = new JSONObject();
				try {
					object.put("user_id", MainUserData.getInstance().userId);
					object.put("friend_id", logic.currentUser.getId());
					object.put("res_code", 1);
					VersionCheckListenerManager.addCommonParams(object);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				ImageRequest endpoint = ApiEndpoints.FRIEND_INVITATION;
				String body = object.toString();
				request.execute(endpoint, body);
			}
		}
	}

	@Override
	public void closeScreen() {
		finish();
	}

	@Override
	public void onInvitationDone() {
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the back key's down event is taken and handed to the logic, so the logic decides
		// whether to leave. Other keys and actions get the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				logic.onBackKeyPressed();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onDestroy() {
		// Detaches this screen from the logic before teardown, and empties and drops the adapter.
		logic.setListener((FriendInvitationListener) null);
		if (roomAdapter != null) {
			roomAdapter.clear();
			roomAdapter = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// running is a static flag on MarqueeView, so it is switched off while this screen is
		// paused and back on in onResume.
		MarqueeView.running = false;

		// Dismissing here also empties the slot, so an error or completion dialog that arrives
		// later is not blocked by the guard.
		if (dialog3 != null) {
			dialog3.dismiss();
			dialog3 = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		MarqueeView.running = true;
	}

	@Override
	public void showError(final FriendInvitationLogic.ERROR_TYPE errorType) {
		// The dialog work is posted with runOnUiThread. It does nothing if the screen is finishing
		// or a dialog already fills the slot.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}

				if (dialog3 != null) {
					return;
				}

				View.OnClickListener listener = null;
				DialogInterface.OnCancelListener cancelListener = null;
				int titleResId = 0;
				int messageResId = 0;
				// cases follow the declaration order of ERROR_TYPE
				switch (errorType.ordinal()) {
				// Case 0 shows the no-data message. OK runs the logic's back handling first and
				// then dismisses.
				case 0:
					titleResId = R.string.connection_error_dialog_title;
					messageResId = R.string.friend_invitation_no_data_error;
					listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							logic.onBackKeyPressed();
							if (dialog3 != null) {
								dialog3.dismiss();
								dialog3 = null;
							}
						}
					};
					break;

				// Case 1, no room: OK and cancelling the dialog both run the back handling, so
				// cancelling ends the same way as OK.
				case 1:
					titleResId = R.string.friend_invitation_no_room_error_title;
					messageResId = R.string.friend_invitation_no_room_error_message;
					listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							logic.onBackKeyPressed();
							if (dialog3 != null) {
								dialog3.dismiss();
								dialog3 = null;
							}
						}
					};
					cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							logic.onBackKeyPressed();
							if (dialog3 != null) {
								dialog3.dismiss();
								dialog3 = null;
							}
						}
					};
					break;

				// Cases 2 and 3 (no selection, invite failure) only dismiss, which leaves the
				// screen open for another try.
				case 2:
					titleResId = R.string.friend_invitation_not_select_error_title;
					messageResId = R.string.friend_invitation_not_select_error_message;
					listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (dialog3 != null) {
								dialog3.dismiss();
								dialog3 = null;
							}
						}
					};
					break;
					
				case 3:
					titleResId = R.string.connection_error_dialog_title;
					messageResId = R.string.friend_invitation_invite_error;
					listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (dialog3 != null) {
								dialog3.dismiss();
								dialog3 = null;
							}
						}
					};
					break;

				default:
					break;
				}
				
				// listener and cancelListener are set by case, and case 1 is the only one that
				// gives a cancel listener.
				dialog3 = CommonVariable.getInstance().showConfirmDialogWithCancel(FriendInvitationActivity.this, titleResId, messageResId, listener, cancelListener);

				dialog3.show();
			}
		});
	}

	@Override
	public void showRoomList(final ArrayList<RoomData> list) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ListView listview = (ListView) findViewById(R.id.invitationRoomList);

				// Each call copies the given list into a new rooms list and puts a new adapter in
				// place of any earlier one.
				rooms = new ArrayList<RoomData>();
				for (RoomData data : list) {
					rooms.add(data);
				}

				roomAdapter = new RoomListAdapter(FriendInvitationActivity.this, 0, rooms);
				listview.setAdapter(roomAdapter);
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// When a different row was selected, that row's view is fetched from the
						// adapter's viewCache by its position so its checkbox can be unticked.
						if (roomAdapter.selectedPosition != -1 && roomAdapter.selectedPosition != position) {
							CheckBox oldCheckBox = (CheckBox) roomAdapter.viewCache.get(roomAdapter.selectedPosition).findViewById(R.id.checkBox);
							oldCheckBox.setChecked(false);
						}
						CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
						if (roomAdapter.selectedPosition == -1) {
							checkBox.setChecked(true);
						} else {
							checkBox.setChecked(false);
						}
					}
				});
			}
		});
	}

	@Override
	public void onRoomDeleted(final RoomData room) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shows the deleted room's name with a delete notice, then removes the room from
				// the adapter so the list no longer offers it.
				dialog3 = CommonVariable.getInstance().buildTitleStringDialog(FriendInvitationActivity.this, room.getName(), R.string.room_info_delete, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dialog3 != null) {
							dialog3.dismiss();
							dialog3 = null;
						}
					}
				}, null, null);
				dialog3.show();
				
				if (roomAdapter != null) {
					roomAdapter.remove(room);
					roomAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	@Override
	public void showInvitationCompleted() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}

				if (dialog3 != null) {
					return;
				}

				// OK empties the slot, then reads logic.listener when it is clicked. If that is
				// still set, onInvitationDone is called, which on this screen finishes the
				// activity.
				dialog3 = CommonVariable.getInstance().showConfirmDialog(FriendInvitationActivity.this, R.string.friend_invitation_completed_title, R.string.friend_invitation_completed_message, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog3 = null;
						FriendInvitationListener listener = logic.listener;
						if (listener != null) {
							listener.onInvitationDone();
						}
					}
				});
				dialog3.show();
			}
		});
	}
}
