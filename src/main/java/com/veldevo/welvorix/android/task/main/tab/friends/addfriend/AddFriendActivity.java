/*
 * Hosts the add-friend screen: a three-page tab pager whose pages share one AddFriendLogic through
 * LogicManager handles, plus the AddFriendListener callbacks through which that logic drives the
 * UI. Callbacks that touch views or dialogs post their work with runOnUiThread, so they can be
 * called from any thread. Each onResume requests a new one-time ID. The answer arrives in
 * addFriendRequest, which hands it to OneTimeIdUpdater to start the per-second countdown kept in
 * the static fields below. Navigation is requested through logic.moveToScene and carried out here
 * by switching on the scene ordinal, with logic objects passed to the next activity as registered
 * handles.
 */
package com.veldevo.welvorix.android.task.main.tab.friends.addfriend;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;


import app.db.SqliteWrapper;
import app.notify.ImageLoaderHolder;
import app.base.AppBaseActivity;
import app.friend.invite.dialog.FriendActionListener;
import app.addfriend.listener.AddFriendPageListener;
import app.addfriend.listener.PermissionRequestClickListener;
import app.addfriend.search.AddFriendKeywordFragment;
import app.addfriend.search.UpdateResultsRunnable;
import app.friends.addfriend.onetime.AddFriendOnetimeFragment;
import app.common.client.android.ui.main.tab.friends.addfriend.qrcode.QrReadFragment;
import app.common.client.android.ui.main.tab.friends.addfriend.qrcode.QrReadLoader;
import app.callback.AddFriendListener;
import app.welvorix.callback.LogicManager;
import app.storage.Log;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.gcm.GCMPacketData;
import com.veldevo.welvorix.android.permission.PermissionManager;
import com.veldevo.welvorix.android.task.main.profile.EditProfileActivity;
import com.veldevo.welvorix.android.task.main.tab.friends.addfriend.qrcode.QRReadActivity;
import com.veldevo.welvorix.android.task.main.tab.friends.unblock.UnblockUserActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.AddFriendLogic;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Timer;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class AddFriendActivity extends AppBaseActivity implements AddFriendListener {
	/**
	 * Drives the whole screen; this activity becomes its listener in onCreate and is detached
	 * again in onDestroy.
	 */
	public final AddFriendLogic logic = new AddFriendLogic();
	/**
	 * Taken from the caller through the main_tab_logic intent extra; while it is null, onCreate
	 * resets the app and onResume does nothing.
	 */
	public MainTabLogic mainTabLogic = null;

	public ViewPager viewPager;
	public TabLayout tabLayout;
	public TabPagerAdapter tabAdapter;
	/**
	 * Icons and titles are indexed by tab position, so both arrays must keep one entry per page of
	 * TabPagerAdapter (three).
	 */
	public final int[] tabIcons = {R.drawable.friend_qrcode, R.drawable.friend_keyword, R.drawable.friend_onetime_id};
	public final int[] tabTitles = {R.string.add_friend_qr, R.string.add_friend_keyword, R.string.add_friend_onetime};

	/**
	 * Set by TabPagerAdapter.getItem when the page fragments are created and cleared in onDestroy;
	 * callbacks return early or skip their updates while these are null.
	 */
	public QrReadFragment keywordFragment = null;
	public AddFriendKeywordFragment searchResultFragment = null;
	public AddFriendOnetimeFragment onetimeFragment = null;

	/**
	 * Drives the one-time ID countdown; it is replaced by OneTimeIdUpdater and cancelled in
	 * onResume, in onDestroy and by CountdownTick once the ID expires.
	 */
	public Timer countdownTimer;
	/**
	 * The confirm dialog currently shown by this screen; showFriendError opens none while it is
	 * set, the camera prompt opens only when it is null or no longer showing, and each error
	 * dialog's click handler resets it to null.
	 */
	public AlertDialog dialog6 = null;

	/**
	 * Static so that CountdownTick can read them; OneTimeIdUpdater overwrites all three for each
	 * new ID, and CountdownTick advances currentTime by 1000 per tick, so the times act as a local
	 * millisecond clock rather than the device clock.
	 */
	public static String oneTimeId = "";
	public static long expirationTime = -1;
	public static long currentTime = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(Log.isEnabled()) Log.warn("AddFriendActivity", "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friend);

		// The logic arrives as a LogicManager handle, or -1 when the extra is missing; it is
		// unregistered right after lookup, so the handle is used only once.
		int logic_handle = getIntent().getIntExtra("main_tab_logic", -1);
		if(logic_handle != -1){
			mainTabLogic = (MainTabLogic) LogicManager.instance.getLogic(logic_handle);
			LogicManager.instance.unregisterLogic(logic_handle);
		}

		// Later scene changes dereference the main tab logic, so without it the app is reset and
		// the rest of the setup is skipped.
		if(mainTabLogic == null){
			resetApplication();
			return;
		}

		setupToolbarWithNavigation(getString(R.string.add_friend_title));

		// Makes this activity receive the logic's callbacks until onDestroy clears the listener.
		logic.setListener(this);

		viewPager = findViewById(R.id.mainPager);
		tabAdapter = new TabPagerAdapter(this, getSupportFragmentManager(), logic, mainTabLogic, null);
		tabLayout = findViewById(R.id.tabs);

		viewPager.setAdapter(tabAdapter);
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setTabMode(TabLayout.MODE_FIXED);
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

		// Every tab gets a custom view whose icon is tinted white with SRC_ATOP, replacing the
		// default tab rendering; tab i takes tabIcons[i] and tabTitles[i].
		int color = ContextCompat.getColor(getApplicationContext(), R.color.white);
		for (int i = 0; i < tabLayout.getTabCount(); i += 1) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			if(tab != null){
				LinearLayout tab_item = (LinearLayout) getLayoutInflater().inflate(R.layout.tab_layout_icon_text, null);
				ImageView icon_view = tab_item.findViewById(R.id.tabIcon);
				Drawable drawable = getDrawable(tabIcons[i]);
				drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
				icon_view.setImageDrawable(drawable);
				TextView tab_text = tab_item.findViewById(R.id.tabTitle);
				tab_text.setText(getString(tabTitles[i]));
				tab.setCustomView(tab_item);
			}
		}

		AddFriendPageListener page_listener = new AddFriendPageListener(this);
		viewPager.addOnPageChangeListener(page_listener);
	}

	/**
	 * Only hides the soft keyboard of the given activity; no logic is touched.
	 */
	public static void reloadLogic(AddFriendActivity activity){
		activity.hideKeyboard();
	}

	@Override
	public void onResume() {
		if(Log.isEnabled()) Log.warn("AddFriendActivity", "onResume");
		super.onResume();
		if(mainTabLogic == null) return;
		// A countdown left from an earlier ID is stopped before a new ID is requested; the reply
		// comes back through addFriendRequest, which starts the next timer.
		if(countdownTimer != null){
			countdownTimer.cancel();
			countdownTimer = null;
		}

		logic.requestOneTimeId();
		// Registered here and unregistered in onPause, so the loader holds the activity only while
		// it is in the foreground.
		ImageLoaderHolder.loader.register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoaderHolder.loader.unregister(this);
		// Dialogs are dismissed on pause, and dialog6 is cleared so that showFriendError and the
		// camera prompt can show again after resume.
		CommonVariable.getInstance().dialogHolder.dismiss();
		CommonVariable.getInstance().dismissProgressDialog(this);
		if(dialog6 != null){
			dialog6.dismiss();
			dialog6 = null;
		}
	}

	@Override
	public void onDestroy() {
		if(Log.isEnabled()) Log.warn("AddFriendActivity", "onDestroy");
		// The timer runs on its own thread and posts ticks to this activity, so it is cancelled
		// before the activity goes away.
		if(countdownTimer != null){
			countdownTimer.cancel();
			countdownTimer = null;
		}

		// Detaches from the logic and drops the fragment references, so late callbacks find
		// nothing to update.
		logic.setListener(null);
		keywordFragment = null;
		searchResultFragment = null;
		onetimeFragment = null;
		super.onDestroy();
	}

	@com.squareup.otto.Subscribe
	public void onGCMReceived(GCMPacketData data){
		if(Log.isEnabled()) Log.warn("AddFriendActivity", "onGCMReceived:");
		// Only packet type 19 is handled: the logic's friend ID list is refreshed from its
		// listener, which, when that listener is this activity, reads the user IDs from SQLite.
		if(data.type == 19){
			AddFriendListener listener = logic.logicListener;
			if(listener != null){
				logic.friendIds = listener.getFriendIds();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The toolbar Up button only asks the logic to cancel and consumes the event, so the
		// activity does not close here by itself.
		if(id == android.R.id.home){
			logic.cancelRequest();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The Back key is caught on its ACTION_DOWN event and, like the Up button, only cancels
		// the logic's request.
		if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			logic.cancelRequest();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the one used when QRReadActivity is started in moveToScene; whatever
		// the result code, a target user held by the logic gets the user dialog.
		switch (requestCode) {
			case 0:
				// QRReadActivityから戻ってきたときの処理
				if(logic.targetUser != null){
					this.onFriendFavorite(logic.targetUser);
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(Log.isEnabled()) Log.warn("AddFriendActivity", "onRequestPermissionsResult");
		switch (requestCode) {
			// Code 4 is handled as the camera request; once it is granted, the QR scene is
			// requested again and this time passes the permission check in moveToScene.
			case 4:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					logic.moveToScene(AddFriendLogic.NEXT_SCENE.QR_READ);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	public void moveToScene(final AddFriendLogic.NEXT_SCENE scene){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Scenes are matched by enum ordinal: 0 opens logic.room in RoomActivity and
				// closes this screen, 1 opens the QR reader or asks for the camera, 2 just closes,
				// 3 opens profile editing and 4 opens UnblockUserActivity; reordering NEXT_SCENE
				// changes this mapping.
				switch(scene.ordinal()){
					case 0:{
						Intent intent = new Intent(AddFriendActivity.this, RoomActivity.class);
						mainTabLogic.selectedRoom = logic.room;
						// The main tab logic is registered again for RoomActivity with its
						// selected room set, the same way it arrived here.
						int handle = LogicManager.instance.registerLogic(mainTabLogic);
						intent.putExtra("main_tab_logic", handle);
						startActivity(intent);
						AddFriendActivity.this.finish();
					}break;

					case 1:{
						if(PermissionManager.hasPermission((Context) AddFriendActivity.this, PermissionManager.PERMISSION.CAMERA)){
							Intent intent = new Intent(AddFriendActivity.this, QRReadActivity.class);
							// The reader gets a handle to this same logic instance, the one whose
							// targetUser onActivityResult reads afterwards.
							int handle = LogicManager.instance.registerLogic(logic);
							intent.putExtra("add_friend_logic", handle);
							startActivityForResult(intent, 0);
						}else{
							// ask for the camera permission unless a dialog is already shown
							AddFriendActivity activity = AddFriendActivity.this;
							PermissionManager.PERMISSION permission = PermissionManager.PERMISSION.CAMERA;
							if((activity.dialog6 == null || !activity.dialog6.isShowing()) && !activity.isFinishing()){
								activity.dialog6 = CommonVariable.getInstance().showConfirmDialog(activity, R.string.request_permission_title, R.string.request_permission_camera, new PermissionRequestClickListener(activity, permission));
								activity.dialog6.show();
							}
						}
					}break;

					case 3:{
						Intent intent = new Intent(AddFriendActivity.this, EditProfileActivity.class);
						// Profile editing receives only the login logic held by the main tab
						// logic.
						int handle = LogicManager.instance.registerLogic(mainTabLogic.loginLogic);
						intent.putExtra("login_logic", handle);
						startActivity(intent);
					}break;

					case 2:
						AddFriendActivity.this.finish();
						break;

					case 4:{
						Intent intent = new Intent(AddFriendActivity.this, UnblockUserActivity.class);
						startActivity(intent);
					}break;
				}
			}
		});
	}

	@Override
	public void addFriendRequest(String time_id, long expiration, long currentTime, boolean showAlert){
		if(Log.isEnabled()) Log.warn("setOneTimeId", "expiration:" + expiration + "now:" + currentTime);
		// OneTimeIdUpdater applies the ID and its times on the UI thread and restarts the
		// countdown; showAlert decides whether a toast appears.
		runOnUiThread(new OneTimeIdUpdater(this, showAlert, time_id, expiration, currentTime));
	}

	@Override
	public void showSearchResult(String keyword){
		// Needs the page 0 fragment; restarting loader 0 drops any load still running for an
		// earlier value, and the new value is passed under the key contents.
		if(keywordFragment == null) return;
		Bundle bundle = new Bundle();
		bundle.putString("contents", keyword);
		getSupportLoaderManager().restartLoader(0, bundle, new QrReadLoader(keywordFragment, this));
	}

	@Override
	public void showFriendList(ArrayList<UserData> friends){
		if(searchResultFragment == null) return;
		ListView list_view = searchResultFragment.listView;
		if(list_view != null){
			// Posted to the list view so the results are applied on the UI thread.
			list_view.post(new UpdateResultsRunnable(searchResultFragment, friends));
		}
	}

	@Override
	public ArrayList<Long> getFriendIds(){
		return SqliteWrapper.getInstance().getUserIds(getApplicationContext());
	}

	@Override
	public void showFriend(final UserData user){
		SqliteWrapper db = SqliteWrapper.getInstance();
		String friend_name = db.getFriendName(this.getApplicationContext(), user.getId());
		// A user with no stored name is first inserted with relation 4; then the friend-request
		// flag is set and a resend is queued for that ID.
		if(friend_name.isEmpty()){
			user.setRelation(4);
			db.addFriendData(this.getApplicationContext(), user);
		}
		db.setFriendRequest(this.getApplicationContext(), user.getId(), true);
		db.addResendFriendRequest(this.getApplicationContext(), user.getId());

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), getString(R.string.add_friend_failed, user.getName()), Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void showFriendError(final AddFriendLogic.ERROR_TYPE type){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only one error dialog at a time: the error is dropped if the activity is
				// finishing or dialog6 is still set.
				if(isFinishing()) return;
				if(dialog6 != null) return;

				int title_id = 0;
				int message_id = 0;
				View.OnClickListener listener = null;

				// Each click handler clears dialog6 so the next error can be shown; ordinal 0, the
				// one-time ID creation error, also closes the screen.
				switch(type.ordinal()){
					case 4:
						title_id = R.string.add_friend_already_friend_error_title;
						message_id = R.string.add_friend_already_friend_error_message;
						listener = new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog6 = null;
							}
						};
						break;
					case 3:
						title_id = R.string.connection_error_dialog_title;
						message_id = R.string.add_friend_create_room_error;
						listener = new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog6 = null;
							}
						};
						break;
					case 1:
						title_id = R.string.add_friend_invalid_onetime_title;
						message_id = R.string.add_friend_invalid_onetime_message;
						listener = new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog6 = null;
							}
						};
						break;
					case 2:
						title_id = R.string.add_friend_zero_keyword_title;
						message_id = R.string.add_friend_zero_keyword_message;
						listener = new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog6 = null;
							}
						};
						break;
					case 0:
						title_id = R.string.connection_error_dialog_title;
						message_id = R.string.add_friend_create_onetime_dialog_error;
						listener = new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog6 = null;
								AddFriendActivity.this.finish();
							}
						};
						break;
					case 5:
						title_id = R.string.connection_error_dialog_title;
						message_id = R.string.connection_error_dialog_message;
						listener = new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog6 = null;
							}
						};
						break;
				}
				dialog6 = CommonVariable.getInstance().showConfirmDialog(AddFriendActivity.this, title_id, message_id, listener);
				dialog6.show();
			}
		});
	}

	@Override
	public void onFriendAdded(){
		this.finish();
	}

	@Override
	public void onFriendFavorite(final UserData user){
		// A stored relation of 0 maps to dialog state 2 and any other relation to 1; for example,
		// relation 4 gives 1.
		int frinedState = (SqliteWrapper.getInstance().getFriendRelation(this.getApplicationContext(), user.getId()) == 0) ? 2 : 1;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isFinishing()) return;
				// Only four of the dialog's actions reach the logic: refresh opens the unblock
				// scene, detail adds the target as a friend, confirm opens profile editing and
				// accept blocks the target; the rest do nothing.
				CommonVariable.getInstance().showUserDialog(AddFriendActivity.this, user, frinedState, new FriendActionListener() {
					@Override
					public void onCanceled() {}

					@Override
					public void setBlocked(UserData user, boolean blocked) {}

					@Override
					public void onRefresh() {
						logic.moveToScene(AddFriendLogic.NEXT_SCENE.UNBLOCK);
					}

					@Override
					public void onReport(final UserData user) {}

					@Override
					public void onDetail(UserData user) {
						logic.addTargetFriend();
					}

					@Override
					public void onChat(UserData user) {}

					@Override
					public void onConfirm() {
						logic.moveToScene(AddFriendLogic.NEXT_SCENE.EDIT_PROFILE);
					}

					@Override
					public void onAccept(UserData user) {
						logic.blockTarget();
					}

					@Override
					public void onIgnore(UserData user) {}

					@Override
					public void onRemove(UserData user) {}
				});
			}
		});
	}

	@Override
	public void onFriendBlock(UserData user){
		// The user is stored as relation 1 with the block flag set; addFriendData is called
		// whether or not the user is already stored.
		user.setRelation(1);
		SqliteWrapper.getInstance().addFriendData(getApplicationContext(), user);
		SqliteWrapper.getInstance().setBlockFlag(getApplicationContext(), user.getId(), true);
	}

	@Override
	public void onFriendDelete(final UserData user){
		SqliteWrapper db = SqliteWrapper.getInstance();
		String friend_name = db.getFriendName(this.getApplicationContext(), user.getId());
		// Follows the same pattern as showFriend (insert with relation 4 if unknown, then flag the
		// request), but no resend is queued.
		if(friend_name.isEmpty()){
			user.setRelation(4);
			db.addFriendData(this.getApplicationContext(), user);
		}
		db.setFriendRequest(this.getApplicationContext(), user.getId(), true);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), getString(R.string.add_friend_complete, user.getName()), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Creates the three pages and stores each new fragment in the activity's fields so the
	 * activity's callbacks can update them.
	 */
	public class TabPagerAdapter extends FragmentPagerAdapter {
		public final AddFriendActivity activity;
		public final AddFriendLogic logic;
		public final MainTabLogic mainTabLogic;

		public TabPagerAdapter(AddFriendActivity activity, FragmentManager fm, AddFriendLogic logic, MainTabLogic mainTabLogic, AddFriendPageListener listener) {
			super(fm);
			this.activity = activity;
			this.logic = logic;
			this.mainTabLogic = mainTabLogic;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			// Each page takes the logic through LogicManager, as the one-time ID page expects.
			Bundle arguments = new Bundle();
			// Each call registers a new handle, so every created page gets its own handle to the
			// same logic.
			arguments.putInt("add_friend_logic", LogicManager.instance.registerLogic(logic));
			Fragment fragment;
			switch (position) {
				case 0:
					activity.keywordFragment = new QrReadFragment();
					fragment = activity.keywordFragment;
					break;
				case 1:
					activity.searchResultFragment = new AddFriendKeywordFragment();
					fragment = activity.searchResultFragment;
					break;
				// Position 2, and any higher position, falls to the one-time ID page.
				default:
					activity.onetimeFragment = new AddFriendOnetimeFragment();
					fragment = activity.onetimeFragment;
					break;
			}
			fragment.setArguments(arguments);
			return fragment;
		}
	}
}
