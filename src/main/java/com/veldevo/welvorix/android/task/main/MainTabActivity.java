/*
 * Runs the four-tab main screen and acts as the view side of MainTabLogic. The logic calls back
 * through MainTabNavigator to show lists, notices and dialogs, and this activity answers from
 * SqliteWrapper and starts the next screen. Logic objects pass between screens as LogicManager
 * ids: onCreate takes its ids from the intent, and moveToScene registers an id again for each
 * screen it opens. Callbacks may arrive off the UI thread, so view work is posted with
 * runOnUiThread. The currentDialog and noticeDialog fields each allow one dialog at a time, and
 * onResume picks up settings flags raised while the screen was away.
 */
package com.veldevo.welvorix.android.task.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.base.AppBaseActivity;
import app.callback.MainTabNavigator;
import app.chat.model.RoomItem;
import app.db.SqliteWrapper;
import app.friend.invite.dialog.FriendActionListener;
import app.friend.invite.dialog.InviteClickListener;
import app.friend.invite.dialog.RejectDialogHolder;
import app.friend.invite.dialog.RequestCancelListener;
import app.notify.ImageLoaderHolder;
import app.share.listeners.ChatRoomListFragment;
import app.storage.Log;
import app.tutorial.ui.SceneListener;
import app.tutorial.ui.TutorialViewController;
import app.ui.maintab.DialogCancelListener;
import app.ui.maintab.DialogDismissListener;
import app.ui.maintab.MainTabHolder;
import app.ui.maintab.PermissionRequestListener;
import app.ui.maintab.SmsShareClickListener;
import app.ui.maintab.TabBadgeUpdater;
import app.ui.maintab.list.PhoneNumberAdapter;
import app.ui.maintab.list.PresentedStampAdapter;
import app.util.AppUtils;
import app.welvorix.callback.LogicManager;
import app.welvorix.callback.RecheckStampCallback;
import app.welvorix.callback.RefCountedHolder;
import app.welvorix.callback.StartCheckCallback;
import app.welvorix.callback.StartupDataLoader;
import app.welvorix.callback.UserAcceptCallback;
import app.welvorix.callback.UserRejectCallback;
import call.control.CallManager;

import com.michaldabski.filemanager.folders.FolderActivity;
import com.squareup.otto.Subscribe;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.gcm.GCMPacketData;
import com.veldevo.welvorix.android.permission.PermissionManager;
import com.veldevo.welvorix.android.task.call.CallActivity;
import com.veldevo.welvorix.android.task.call.CallService;
import com.veldevo.welvorix.android.task.main.invite.FriendInvitationActivity;
import com.veldevo.welvorix.android.task.main.profile.EditProfileActivity;
import com.veldevo.welvorix.android.task.main.report.ReportActivity;
import com.veldevo.welvorix.android.task.main.tab.friends.MainTabFriendFragment;
import com.veldevo.welvorix.android.task.main.tab.friends.addfriend.AddFriendActivity;
import com.veldevo.welvorix.android.task.main.tab.friends.unblock.UnblockUserActivity;
import com.veldevo.welvorix.android.task.main.tab.others.account.AccountSettingActivity;
import com.veldevo.welvorix.android.task.main.tab.others.account.password.SettingPasswordActivity;
import com.veldevo.welvorix.android.task.main.tab.others.coin.CoinChargeActivity;
import com.veldevo.welvorix.android.task.main.tab.others.gift.PresentHistoryActivity;
import com.veldevo.welvorix.android.task.main.tab.others.help.FAQActivity;
import com.veldevo.welvorix.android.task.main.tab.others.information.InformationActivity;
import com.veldevo.welvorix.android.task.main.tab.others.invite.InviteActivity;
import com.veldevo.welvorix.android.task.main.tab.others.news.NewsActivity;
import com.veldevo.welvorix.android.task.main.tab.others.notification.NotifySettingActivity;
import com.veldevo.welvorix.android.task.main.tab.others.paint.PaintSettingActivity;
import com.veldevo.welvorix.android.task.main.tab.others.pin.SettingPinLockActivity;
import com.veldevo.welvorix.android.task.main.tab.others.soundsetting.SettingSoundSelectActivity;
import com.veldevo.welvorix.android.task.main.tab.others.stamp.StampShopActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.deleteroom.DeleteRoomActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.exitroom.ExitRoomActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.searchroom.search.SearchRoomActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.sendmessage.SendMessageActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.share.ShareActivity;
import com.veldevo.welvorix.android.task.main.tab.others.MainTabOtherFragment;
import com.veldevo.welvorix.android.task.main.tab.rooms.MainTabRoomFragment;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.task.nickname.NickNameSettingActivity;
import com.veldevo.welvorix.android.task.splash.SplashActivity;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.AddFriendLogic;
import com.veldevo.welvorix.core.logic.CallLogic;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.logic.TutorialLogic;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * メイン画面: フレンド・チャット・ルーム・その他の4タブ
 */
public class MainTabActivity extends AppBaseActivity implements MainTabNavigator, FriendActionListener {
	// =============================================================================
	// 内部クラス

	public class TabPagerAdapter extends FragmentPagerAdapter {
		/**
		 * The page fragments once the pager has made them; null before.
		 */
		public final Fragment[] fragments = new Fragment[4];

		/**
		 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT moves only the visible page to resumed. The other
		 * pages stay started.
		 */
		public TabPagerAdapter(FragmentManager fm) {
			super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public int getCount() {
			// friends at 0, private chats at 1, group rooms at 2, others at 3
			return 4;
		}

		@Override
		public Fragment getItem(int i) {
			// The pager calls this only when the fragment manager holds no fragment for the page.
			// Fragments restored after recreation are reused and do not pass through here.
			final Fragment fragment;
			switch (i) {
			case 0:
				fragment = new MainTabFriendFragment();
				break;
			case 1:
				fragment = new ChatRoomListFragment();
				break;
			case 2:
				fragment = new MainTabRoomFragment();
				break;
			default:
				fragment = new MainTabOtherFragment();
				break;
			}
			// The tab fragments take the logic by their own LogicManager id and unregister it.
			if (!(fragment instanceof ChatRoomListFragment)) {
				// Each call registers the logic again, and the page takes its id from the
				// "main_tab_logic" argument.
				final Bundle args = new Bundle();
				args.putInt("main_tab_logic", LogicManager.instance.registerLogic(logic));
				fragment.setArguments(args);
			}
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super returns the fragment already held by the fragment manager when there is one,
			// so restored pages land in fragments[] as well as new ones. This is the only place
			// the array is written.
			final Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments[position] = fragment;
			return fragment;
		}
	}

	// =========================================================================
	// フィールド

	public final MainTabLogic logic = new MainTabLogic();
	public ViewPager viewPager;
	public TabLayout tabLayout;
	public TabPagerAdapter tabAdapter;
	/**
	 * Blocks a second prompt. showSmsInviteDialog, showSmsNumberDialog, showConnectionError and
	 * the microphone prompt in setBlocked do nothing while it is set. onPause dismisses and clears
	 * it.
	 */
	public AlertDialog currentDialog = null;
	public AlertDialog inviteDialog = null;
	/**
	 * Orders the startup notices. showNotice and showPresentedStamps skip while it is set, and
	 * each notice's OK handler clears it before asking the logic for the next step, so the notices
	 * come one after another.
	 */
	public AlertDialog noticeDialog = null;
	/**
	 * The user whose call waits for the microphone answer. onRequestPermissionsResult clears it
	 * whatever the answer.
	 */
	public UserData pendingCallUser = null;
	/**
	 * Passed to the room screen on the next ROOM move and then reset, so only the first room
	 * opened after a notification carries it.
	 */
	public boolean fromGcm = false;
	/**
	 * Made on first need in showTutorial and kept for later tabs.
	 */
	public TutorialViewController tutorial = null;
	/**
	 * Both arrays are indexed by tab position and follow the page order of
	 * TabPagerAdapter.getItem, four entries each to match getCount.
	 */
	public final int[] iconResIds = new int[] { R.drawable.tab_friend, R.drawable.tab_private, R.drawable.tab_room, R.drawable.tab_setting };
	public final int[] titleResIds = new int[] { R.string.main_tab_friend, R.string.main_tab_chat, R.string.main_tab_room, R.string.main_tab_other };

	// =========================================================================
	// イベントハンドラ(Activityからのオーバライド)

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		// ログイン情報と起動時データの受け取り
		final int loginId = intent.getIntExtra("login_logic", -1);
		// -1 means the extra is absent. The id is unregistered after the lookup even when it holds
		// another type, so the hand-off entry never stays behind.
		if (loginId != -1) {
			final RefCountedHolder login = LogicManager.instance.getLogic(loginId);
			if (login instanceof LoginLogic) {
				logic.loginLogic = (LoginLogic) login;
			}
			// logic.loginLogic keeps its own reference, so dropping the LogicManager entry does
			// not lose the login.
			LogicManager.instance.unregisterLogic(loginId);
		}
		final int startCheckId = intent.getIntExtra("start_check_logic", -1);
		if (startCheckId != -1) {
			final RefCountedHolder startCheck = LogicManager.instance.getLogic(startCheckId);
			// The instanceof check means an entry of another type is dropped quietly, and
			// listState is then replaced by a fresh loader below.
			if (startCheck instanceof StartupDataLoader) {
				logic.listState = (StartupDataLoader) startCheck;
			}
			LogicManager.instance.unregisterLogic(startCheckId);
		}
		// Without a login the lists cannot be loaded (for example a notification tap after the
		// process was gone), so the app starts again from the splash screen, which takes on this
		// screen's extras (the notification's room).
		if (logic.loginLogic == null) {
			// new Intent(intent) carries the extras and data over, setClass changes only the
			// target, and setFlags replaces any flags the incoming intent had.
			startActivity(new Intent(intent).setClass(getApplicationContext(), SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			// Returning before logic.view is set makes onResume, onPause and onDestroy skip their
			// work for this short-lived instance.
			return;
		}
		if (logic.listState == null) {
			// A fresh loader is used when none was handed over.
			logic.listState = new StartupDataLoader();
		}
		// onDestroy clears logic.view only while it still points at this instance.
		logic.view = this;
		// The stamp detail logic needs the main tab logic, and the stamp shop later receives it
		// from moveToScene.
		logic.stampDetailLogic.mainTab = logic;

		setContentView(R.layout.activity_main_tab);
		setupToolbar(getString(R.string.app_name), false);

		tabAdapter = new TabPagerAdapter(getSupportFragmentManager());
		viewPager = findViewById(R.id.mainPager);
		// With four pages, a limit of 3 keeps every tab's fragment alive once made, so fragments[]
		// entries stay valid while the user swipes.
		viewPager.setOffscreenPageLimit(3);
		tabLayout = findViewById(R.id.tabs);
		viewPager.setAdapter(tabAdapter);
		// setupWithViewPager creates the tabs from the adapter, so it must run before the loop
		// below, which then finds four tabs.
		tabLayout.setupWithViewPager(viewPager);
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			final TabLayout.Tab tab = tabLayout.getTabAt(i);
			if (tab != null) {
				// Inflated without a parent, so layout attributes on the root of main_tab are not
				// applied and the tab sizes the view.
				final View customView = getLayoutInflater().inflate(R.layout.main_tab, null);
				final ImageView imageView = customView.findViewById(R.id.mainIcon);
				final Drawable icon = getDrawable(iconResIds[i]);
				// SRC_ATOP keeps the icon's alpha shape and paints its visible pixels white.
				icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
				imageView.setImageDrawable(icon);
				// The custom view shows only the icon, so the title goes only into the content
				// description.
				imageView.setContentDescription(getString(titleResIds[i]));
				tab.setCustomView(customView);
			}
		}
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The tutorial reads its own settings flag, so swiping back to a tab that was
				// already explained shows nothing.
				showTutorial(position);
			}
		});
		// チャットタブの行はチェックではなくルームを開く
		getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
				// This runs each time a fragment view is created, including after recreation, so
				// every new roomListView gets the listener. The false argument limits it to
				// fragments of this manager, not to their child fragments.
				if (f instanceof ChatRoomListFragment) {
					final ChatRoomListFragment chatFragment = (ChatRoomListFragment) f;
					chatFragment.roomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The adapter item is taken as a RoomData, and the ROOM scene opens
							// logic.selectedRoom.
							logic.selectedRoom = (RoomData) parent.getItemAtPosition(position);
							logic.goToScene(MainTabLogic.NEXT_SCENE.ROOM);
						}
					});
				}
			}
		}, false);

		// 通知・共有・App Indexing からの起動
		fromGcm = intent.getBooleanExtra("from_gcm", false);
		// The default is -1, and only positive ids are taken.
		final long roomId = intent.getLongExtra("room_id", -1L);
		if (roomId > 0) {
			// Opened once the room list has arrived (StartCheckCallback / onRoomListLoaded).
			logic.targetRoomId = roomId;
		}
		final Uri data = intent.getData();
		if (data != null && data.getLastPathSegment() != null) {
			// The last path segment of the view URI is handed to the logic as the room key.
			logic.openAppIndexingRoom(data.getLastPathSegment());
		}
		if (intent.getBooleanExtra("from_share", false)) {
			// The share and network-error flags are independent, and both can act on one launch.
			logic.goToScene(MainTabLogic.NEXT_SCENE.SHARE);
		}
		if (intent.getBooleanExtra("network_error", false)) {
			showConnectionError();
		}

		// showPublicRooms closes this progress once the room list arrives, and showConnectionError
		// closes it on failure.
		showConnectProgressDialog();
		logic.listState.loadAllLists(new StartCheckCallback(logic), null);
		logic.fetchStampList();
		// No page-selected event fires for the first page, so the friend tab's tutorial is started
		// here.
		showTutorial(0);
		// A network change reconnects and resends pending friend requests while this screen lives.
		setConnectivityReceiver();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the new extras instead of the launch ones.
		setIntent(intent);
		// A notification tap while this screen exists (CLEAR_TOP) opens the room at once.
		final long roomId = intent.getLongExtra("room_id", -1L);
		if (roomId > 0) {
			// fromGcm changes only when the intent names a room. Otherwise the earlier value
			// stays.
			fromGcm = intent.getBooleanExtra("from_gcm", false);
			// Here the lists are already loaded, so the room is looked up at once. If selectedRoom
			// comes back null, the screen stays where it is.
			selectRoom(roomId);
			if (logic.selectedRoom != null) {
				logic.goToScene(MainTabLogic.NEXT_SCENE.ROOM);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// logic.view is null for an instance that is redirecting to the splash screen, so nothing
		// is registered for it.
		if (logic.view == null) {
			return;
		}
		// Registered on every resume and unregistered on every pause, so the two calls stay
		// paired.
		ImageLoaderHolder.loader.register(this);
		final SqliteWrapper db = SqliteWrapper.getInstance();
		final Context context = getApplicationContext();
		// Flags raised by pushes, or by a room entered, while this screen was away.
		if (db.getSystemSettingValue(context, "ResetRoomListChecker") == 1L
				|| db.getSystemSettingValue(context, "ResetChatListChecker") == 1L) {
			// One loadRoomList answers either flag, so both flags are reset before it runs.
			db.setSystemSettingValue(context, "ResetRoomListChecker", 0L);
			db.setSystemSettingValue(context, "ResetChatListChecker", 0L);
			logic.loadRoomList();
		}
		if (db.getSystemSettingValue(context, "StampPresentCheck") == 1L) {
			// The flag is cleared before the fetch starts. A present that arrives during the fetch
			// raises it again for the next resume.
			db.setSystemSettingValue(context, "StampPresentCheck", false);
			logic.listState.fetchPresentedStamps(new RecheckStampCallback(logic));
		}
		// invitePending keeps a second recommended-user dialog from opening. showUserIcons turns
		// this flag off, so each raise of the flag leads to one showing.
		if (db.getSystemSettingValue(context, "InviteUserCheck") == 1L && !logic.invitePending) {
			logic.showInviteUsers();
		}
		// The friend tab may still be unmade, and then the favorite check is skipped.
		final MainTabFriendFragment friendFragment = getFriendFragment();
		if (friendFragment != null) {
			friendFragment.refreshIfFavoriteChanged(context);
		}
		// Badge counts are recomputed on every resume, because pushes may have changed them while
		// the screen was away.
		runOnUiThread(new TabBadgeUpdater(this));
	}

	@Override
	public void onPause() {
		super.onPause();
		if (logic.view == null) {
			return;
		}
		ImageLoaderHolder.loader.unregister(this);
		// Dialogs close on pause so that none outlives the window. Clearing currentDialog lets the
		// next prompt open after resume.
		CommonVariable.getInstance().dialogHolder.dismiss();
		CommonVariable.getInstance().dismissProgressDialog(this);
		if (currentDialog != null) {
			currentDialog.dismiss();
			currentDialog = null;
		}
	}

	@Override
	public void onDestroy() {
		// Only an instance that finished onCreate set logic.view and the connectivity receiver, so
		// this check pairs the release with that setup.
		if (logic.view == this) {
			logic.view = null;
			releaseConnectivityReceiver();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main_tab, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.action_add_friend) {
			logic.goToScene(MainTabLogic.NEXT_SCENE.ADD_FRIEND);
		} else if (id == R.id.action_create_room) {
			logic.goToScene(MainTabLogic.NEXT_SCENE.CREATE_ROOM);
		} else if (id == R.id.action_public_search) {
			logic.goToScene(MainTabLogic.NEXT_SCENE.PUBLIC_SEARCH);
		} else if (id == R.id.action_send_message) {
			logic.goToScene(MainTabLogic.NEXT_SCENE.SEND_MESSAGE);
		} else if (id == R.id.action_exit_room) {
			logic.goToScene(MainTabLogic.NEXT_SCENE.EXIT_ROOM);
		} else if (id == R.id.action_delete_room) {
			logic.goToScene(MainTabLogic.NEXT_SCENE.DELETE_ROOM);
		} else {
			// Returning true below marks the item as handled. Ids not handled here go to the
			// superclass.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PermissionManager.PERMISSION.MICROPHONE.requestCode) {
			// The call waits for the microphone; a refusal drops it.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingCallUser != null) {
				// Opens with withCall true, the same path setBlocked takes when the permission is
				// already held.
				openUserRoom(pendingCallUser, true);
			}
			pendingCallUser = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Subscribe
	public void onGCMReceived(final GCMPacketData packet) {
		if (Log.isEnabled()) {
			Log.warn("MainTabActivity", "onGCMReceived type:" + packet.type);
		}
		// 18 request, 19 release, 20 accept, 25 invited user: the friend lists change; anything
		// else is a post or a room event, which the room lists show.
		if (packet.type == 18 || packet.type == 19 || packet.type == 20 || packet.type == 25) {
			// The friend lists are fetched again and delivered to logic.dataListener.
			logic.listState.fetchFriendList(0, null, logic.dataListener);
		} else {
			logic.loadRoomList();
		}
		// Posted because this handler is not tied to the UI thread.
		runOnUiThread(new TabBadgeUpdater(this));
	}

	// =========================================================================
	// タブ関連

	/** タブのバッジアイコン */
	public Drawable getBadgeDrawable() {
		final Drawable drawable = getDrawable(R.drawable.room_notify);
		if (drawable != null) {
			// The accent color is resolved from the current theme on each call.
			drawable.setColorFilter(AppUtils.resolveThemeColor(getTheme(), R.attr.colorAccent), PorterDuff.Mode.SRC_ATOP);
		}
		return drawable;
	}

	/** まだ返事をしていないルームへの招待 */
	public List<RoomData> getPendingNotices() {
		// Returns a copy, so callers can iterate while the logic changes its own list.
		return new ArrayList<>(logic.otherRooms);
	}

	public MainTabFriendFragment getFriendFragment() {
		// Null while the adapter does not exist yet or before the pager has made page 0, so
		// callers must check.
		return tabAdapter == null ? null : (MainTabFriendFragment) tabAdapter.fragments[0];
	}

	/**
	 * 各タブの初回表示で説明を出す(表示済みのものは設定に記録)
	 */
	public final void showTutorial(int position) {
		final TutorialLogic.SCENE_TYPE sceneType;
		// Position 1, the private chat tab, has no scene, and neither does any position outside 0
		// to 3.
		switch (position) {
		case 0:
			sceneType = TutorialLogic.SCENE_TYPE.FRIEND;
			break;
		case 2:
			sceneType = TutorialLogic.SCENE_TYPE.GROUP_ROOM;
			break;
		case 3:
			sceneType = TutorialLogic.SCENE_TYPE.INVITE_FRIEND;
			break;
		default:
			return;
		}
		final String key = tutorialKey(sceneType);
		// The flag is on while the scene is still to be shown. onSceneFinished turns it off, so
		// each scene shows once until the flag is set again.
		if (!SqliteWrapper.getInstance().isSystemSettingEnabled(getApplicationContext(), key)) {
			return;
		}
		if (tutorial == null) {
			// The listener maps the finished scene back to its key through tutorialKey, the same
			// mapping used for the check above.
			tutorial = new TutorialViewController((FrameLayout) findViewById(R.id.tutorialLayout), getTheme(), new SceneListener() {
				@Override
				public void onSceneFinished(TutorialLogic.SCENE_TYPE finished) {
					SqliteWrapper.getInstance().setSystemSettingValue(getApplicationContext(), tutorialKey(finished), false);
				}
			});
		}
		tutorial.showScene(sceneType);
	}

	public static String tutorialKey(TutorialLogic.SCENE_TYPE sceneType) {
		// Any scene other than FRIEND and GROUP_ROOM maps to the invite key, so a new scene type
		// would share that flag unless it gets its own case.
		switch (sceneType) {
		case FRIEND:
			return "TutorialFriendCheck";
		case GROUP_ROOM:
			return "TutorialGroupRoomCheck";
		default:
			return "TutorialInviteFriendCheck";
		}
	}

	// =========================================================================
	// MainTabNavigator: ルーム一覧

	@Override
	public void showPrivateRooms(final ArrayList<RoomData> rooms) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// fragments[1] is null until the pager makes the chat page, and the rooms passed
				// in are then not shown.
				final ChatRoomListFragment fragment = (ChatRoomListFragment) tabAdapter.fragments[1];
				if (fragment != null) {
					fragment.setChatList(rooms, getApplicationContext());
				}
				new TabBadgeUpdater(MainTabActivity.this).run();
			}
		});
	}

	@Override
	public void showPublicRooms(final ArrayList<RoomData> rooms, final ArrayList<RoomData> invitedRooms) {
		// The items are built on the calling thread and handed to the fragment only on the UI
		// thread.
		final SqliteWrapper db = SqliteWrapper.getInstance();
		final ArrayList<RoomItem> items = new ArrayList<>();
		for (RoomData room : invitedRooms) {
			items.add(RoomItem.create(room, RoomData.Section.INVITED));
		}
		// A favorite room shows under FAVORITE and again under JOINED.
		for (RoomData room : rooms) {
			if (db.isRoomFavorite(getApplicationContext(), room.getId())) {
				items.add(RoomItem.create(room, RoomData.Section.FAVORITE));
			}
			items.add(RoomItem.create(room, RoomData.Section.JOINED));
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final MainTabRoomFragment fragment = (MainTabRoomFragment) tabAdapter.fragments[2];
				if (fragment != null) {
					fragment.setRoomList(items);
				}
				// This is where the progress opened in onCreate and setLoading closes.
				CommonVariable.getInstance().dismissProgressDialog(MainTabActivity.this);
				new TabBadgeUpdater(MainTabActivity.this).run();
			}
		});
	}

	@Override
	public void showOtherRooms(ArrayList<RoomData> rooms) {
		// Invitations are kept on the device at the invited position.
		final SqliteWrapper db = SqliteWrapper.getInstance();
		for (RoomData room : rooms) {
			// New invitations get a full row. Rooms already stored only have their position
			// changed, and their other stored details stay as they are.
			if (!db.hasRoomData(getApplicationContext(), room.getId())) {
				db.addRoomData(getApplicationContext(), new DetailRoomData(room, 0, 0, 2, -1, 0));
			} else {
				db.setRoomPositionInvited(getApplicationContext(), room.getId(), false);
			}
		}
	}

	@Override
	public ArrayList<RoomData> getBlockedRooms() {
		// All rooms stored on the device.
		return SqliteWrapper.getInstance().getRooms(getApplicationContext());
	}

	@Override
	public ArrayList<RoomData> getBlockedByRooms() {
		// A copy of the logic's invitation rooms.
		return new ArrayList<>(logic.otherRooms);
	}

	@Override
	public long findPrivateRoomId(long userId) {
		// The -1 result is what openUserRoom tests for as "no stored private room".
		return SqliteWrapper.getInstance().findPrivateRoomId(getApplicationContext(), userId);
	}

	@Override
	public RoomData loadRoomData(long roomId) {
		return SqliteWrapper.getInstance().getDetailRoomData(getApplicationContext(), roomId);
	}

	@Override
	public void selectTab(final int position) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Posted because the logic may call from another thread.
				viewPager.setCurrentItem(position);
			}
		});
	}

	@Override
	public void showRoom(final long roomId) {
		// The server answered for this room (an invitation refused): it leaves the lists.
		SqliteWrapper.getInstance().setRoomPositionRemoved(getApplicationContext(), roomId);
		// The loop walks backwards, so removing an entry does not skip the next one. Every match
		// is removed, duplicates included.
		for (int i = logic.otherRooms.size() - 1; i >= 0; i--) {
			if (logic.otherRooms.get(i).getId() == roomId) {
				logic.otherRooms.remove(i);
			}
		}
		for (int i = logic.rooms.size() - 1; i >= 0; i--) {
			if (logic.rooms.get(i).getId() == roomId) {
				logic.rooms.remove(i);
			}
		}
		// The logic shows the lists again from the trimmed data.
		logic.showRoomList();
	}

	@Override
	public void setLoading(boolean loading) {
		if (loading) {
			// The list is fetched again; showPublicRooms closes the progress.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showConnectProgressDialog();
				}
			});
			// loadRoomList runs on the calling thread right after the post, so the fetch may start
			// before the progress appears.
			logic.loadRoomList();
		} else {
			// The dismissing branch posts its work through dismissConnectProgressDialog.
			dismissConnectProgressDialog();
		}
	}

	// =========================================================================
	// MainTabNavigator: フレンド一覧

	@Override
	public void showFriendLists(final List<UserData> friends, final List<UserData> requests) {
		// The lists are copied before posting, so later changes to the caller's lists do not reach
		// the UI run.
		final ArrayList<UserData> friendList = new ArrayList<>(friends);
		final ArrayList<UserData> requestList = new ArrayList<>(requests);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final MainTabFriendFragment fragment = getFriendFragment();
				if (fragment != null) {
					fragment.updateLists(getApplicationContext(), friendList, requestList);
				}
				new TabBadgeUpdater(MainTabActivity.this).run();
			}
		});
	}

	@Override
	public ArrayList<UserData> getFriends() {
		return logic.listState.getFriendUserList();
	}

	@Override
	public ArrayList<UserData> getBlockedUsers() {
		// Returns the loader's request user list.
		return logic.listState.getRequestUserList();
	}

	@Override
	public void onFriendUpdated(final UserData user, boolean approved) {
		final SqliteWrapper db = SqliteWrapper.getInstance();
		if (approved) {
			// An empty stored name is taken to mean the user has no row yet, so the user is added.
			// Otherwise the existing row is updated.
			if (db.getFriendName(getApplicationContext(), user.getId()).isEmpty()) {
				db.addFriendData(getApplicationContext(), user);
			} else {
				db.updateFriendData(getApplicationContext(), user);
			}
			// The request flag is cleared once the friend is approved.
			db.setFriendRequested(getApplicationContext(), user.getId(), false);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), getString(R.string.add_friend_complete, user.getName()), Toast.LENGTH_SHORT).show();
				}
			});
		}
		// The refetch runs whether approved is true or false.
		logic.listState.fetchFriendList(0, null, logic.dataListener);
	}

	@Override
	public void showUserDialog(final UserData user, final boolean recommended) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The activity may be finishing by the time the post runs, and no dialog is shown
				// then.
				if (isFinishing()) {
					return;
				}
				// 連絡先だけの相手(id -1)はSMSで招待する
				if (user.getId() == -1L) {
					showSmsInviteDialog(user);
					return;
				}
				final SqliteWrapper db = SqliteWrapper.getInstance();
				final int type;
				// type is 2 for a blocked user, 0 when the stored relation is 0, and 1 otherwise.
				// The block check comes first, so a blocked user gets 2 whatever the relation.
				if (db.isFriendBlocked(getApplicationContext(), user.getId())) {
					type = 2;
				} else if (db.getFriendRelation(getApplicationContext(), user.getId()) == 0) {
					type = 0;
				} else {
					type = 1;
				}
				// This activity passes itself as the FriendActionListener, so the dialog's buttons
				// land in the methods at the end of this class.
				CommonVariable.getInstance().showUserDialogWithOptions(MainTabActivity.this, user, type, MainTabActivity.this, false, recommended, false);
			}
		});
	}

	/**
	 * 連絡先をSMSで招待する: OKで招待リンクを取得(保存済みならそれを使う)してから番号を並べる。
	 * currentDialog holds the confirm dialog until the link request ends (MainTabHolder clears it).
	 */
	public final void showSmsInviteDialog(UserData contact) {
		// While another prompt is up the call returns silently, so a second tap is dropped.
		if (currentDialog != null) {
			return;
		}
		final ArrayList<String> phones = SqliteWrapper.getInstance().getPhoneNumbers(getApplicationContext(), contact.getPhoneNumber());
		final MainTabHolder holder = new MainTabHolder(this);
		// The listeners receive the holder before the dialog exists, and the dialog is put into it
		// on the next line, so they can reach their own dialog later.
		final RejectDialogHolder inviteDialog = new RejectDialogHolder();
		inviteDialog.dialog = CommonVariable.getInstance().showStringDialog(this, R.string.invite_title,
				getString(R.string.main_tab_sms_invite_title, contact.getName()),
				new InviteClickListener(inviteDialog, this, holder, phones), null, new RequestCancelListener(inviteDialog, holder));
		currentDialog = inviteDialog.dialog;
		currentDialog.show();
	}

	/**
	 * 電話番号を並べ、選んだ番号へ招待文をSMSで送る
	 */
	public final void showSmsNumberDialog(List<String> phones, String message) {
		// Same guard as the invite dialog: the number list waits for no other prompt and is
		// dropped if one is up.
		if (currentDialog != null) {
			return;
		}
		final MainTabHolder holder = new MainTabHolder(this);
		final ListView listView = new ListView(this);
		listView.setAdapter(new PhoneNumberAdapter(this, 0, phones));
		// Tapping a number sends the message through SmsShareClickListener. Backing out runs
		// DialogCancelListener, because the dialog has no buttons.
		listView.setOnItemClickListener(new SmsShareClickListener(holder, phones, message));
		currentDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.invite_title)
				.setView(listView)
				.setOnCancelListener(new DialogCancelListener(holder))
				.create();
		currentDialog.show();
	}

	@Override
	public void refreshUser(final UserData user) {
		// The friend request did not go through: it is kept to be sent again.
		final SqliteWrapper db = SqliteWrapper.getInstance();
		// Relation 4 is written only for a user not stored yet. An existing row keeps its
		// relation.
		if (db.getFriendName(getApplicationContext(), user.getId()).isEmpty()) {
			user.setRelation(4);
			db.addFriendData(getApplicationContext(), user);
		}
		db.setFriendRequest(getApplicationContext(), user.getId(), true);
		// The user is queued for resending, and the request flag stays set.
		db.addResendFriendRequest(getApplicationContext(), user.getId());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Posted because Toast needs the UI thread and this callback may come from
				// elsewhere.
				Toast.makeText(getApplicationContext(), getString(R.string.add_friend_failed, user.getName()), Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void updateUser(final UserData user, boolean updated) {
		final SqliteWrapper db = SqliteWrapper.getInstance();
		if (db.getFriendName(getApplicationContext(), user.getId()).isEmpty()) {
			user.setRelation(4);
			db.addFriendData(getApplicationContext(), user);
		}
		db.setFriendRequest(getApplicationContext(), user.getId(), true);
		// The toast shows only when updated is true. The request flag and the list refetch happen
		// either way.
		if (updated) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), getString(R.string.add_friend_complete, user.getName()), Toast.LENGTH_SHORT).show();
				}
			});
		}
		logic.listState.fetchFriendList(0, null, logic.dataListener);
	}

	@Override
	public void removeUser(final UserData user) {
		// Blocked: kept on the device with the block flag and taken off the friend lists.
		final SqliteWrapper db = SqliteWrapper.getInstance();
		if (db.getFriendName(getApplicationContext(), user.getId()).isEmpty()) {
			// Relation 1 is written only for a user not stored yet.
			user.setRelation(1);
			db.addFriendData(getApplicationContext(), user);
		}
		db.setBlockFlag(getApplicationContext(), user.getId(), true);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final MainTabFriendFragment fragment = getFriendFragment();
				if (fragment != null) {
					// The fragment drops the user in place, and no refetch is made.
					fragment.removeUserFromSections(user);
				}
			}
		});
	}

	@Override
	public void refreshList() {
		// showConnectionError posts its own work, so the error dialog and the adapter refresh both
		// run on the UI thread in the order they were posted.
		showConnectionError();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final MainTabFriendFragment fragment = getFriendFragment();
				if (fragment != null) {
					fragment.refreshAdapter();
				}
			}
		});
	}

	// =========================================================================
	// MainTabNavigator: 起動時のお知らせ(変更・招待・プレゼント・削除・おすすめの順)

	@Override
	public void showChangedRooms(List<RoomData> rooms) {
		// The OK handler clears noticeDialog before calling the logic, so the next notice is not
		// skipped by showNotice's guard.
		showNotice(R.string.main_tab_changed_rooms_title, R.string.main_tab_changed_rooms_message, roomNames(rooms), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noticeDialog = null;
				logic.showUserList();
			}
		});
	}

	@Override
	public void showInvitedRooms(List<RoomData> rooms) {
		// Same pattern: the handler clears the guard, then asks the logic for the next step.
		showNotice(R.string.main_tab_invited_rooms_title, R.string.main_tab_invited_rooms_message, roomNames(rooms), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noticeDialog = null;
				logic.showPendingUsers();
			}
		});
	}

	@Override
	public void showPresentedStamps(final List<StampData> stamps) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// When another notice is open, the presents are not shown in this round.
				if (isFinishing() || noticeDialog != null) {
					return;
				}
				final ListView listView = new ListView(MainTabActivity.this);
				listView.setAdapter(new PresentedStampAdapter(MainTabActivity.this, 0, new ArrayList<>(stamps)));
				// Not cancelable, so only OK ends it and the flow moves on to the deleted rooms.
				noticeDialog = new AlertDialog.Builder(MainTabActivity.this)
						.setTitle(R.string.main_tab_presented_stamps_title)
						.setView(listView)
						.setPositiveButton(R.string.decision_ok, null)
						.setCancelable(false)
						.create();
				noticeDialog.show();
				// The listener is set after show() because getButton returns null before then.
				// Replacing the button's handler also stops the dialog from closing by itself, so
				// the handler dismisses it.
				noticeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						noticeDialog.dismiss();
						noticeDialog = null;
						logic.showDeletedRooms();
					}
				});
			}
		});
	}

	@Override
	public List<RoomData> getDeletedRooms() {
		// Rooms on the device that the server no longer lists for this user.
		final HashSet<Long> listed = new HashSet<>();
		// A set of listed ids makes each stored-room check a lookup. For example, server rooms {1,
		// 2}, invitations {3} and stored rooms {1, 3, 4} give [4].
		for (RoomData room : logic.rooms) {
			listed.add(room.getId());
		}
		for (RoomData room : logic.otherRooms) {
			listed.add(room.getId());
		}
		final ArrayList<RoomData> deleted = new ArrayList<>();
		for (RoomData room : SqliteWrapper.getInstance().getRooms(getApplicationContext())) {
			if (!listed.contains(room.getId())) {
				deleted.add(room);
			}
		}
		return deleted;
	}

	@Override
	public void showDeletedRooms(List<RoomData> rooms) {
		// The rooms are marked removed before the notice, so the marking holds even if the guard
		// skips the dialog.
		for (RoomData room : rooms) {
			SqliteWrapper.getInstance().setRoomPositionRemoved(getApplicationContext(), room.getId());
		}
		showNotice(R.string.main_tab_deleted_rooms_title, R.string.main_tab_deleted_rooms_message, roomNames(rooms), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noticeDialog = null;
				logic.showInviteUsers();
			}
		});
	}

	@Override
	public boolean isInviteEnabled() {
		return SqliteWrapper.getInstance().isSystemSettingEnabled(getApplicationContext(), "InviteUserCheck");
	}

	@Override
	public void showUserIcons(final List<UserData> users, boolean disableBlockButton) {
		// The flag is turned off first, even for an empty list, so onResume does not ask again.
		SqliteWrapper.getInstance().setSystemSettingValue(getApplicationContext(), "InviteUserCheck", false);
		logic.resetShowData();
		if (users.isEmpty()) {
			return;
		}
		// One recommended user at a time is offered as a friend.
		logic.invitePending = true;
		runOnUiThread(new InviteDialogTask(this, users.get(0)));
	}

	@Override
	public void clearView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Closes only the startup notice. currentDialog is left as it is.
				if (noticeDialog != null) {
					noticeDialog.dismiss();
					noticeDialog = null;
				}
			}
		});
	}

	public final void showNotice(final int titleId, final int messageId, final String names, final View.OnClickListener okListener) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A notice that arrives while another is open is dropped, not queued.
				if (isFinishing() || noticeDialog != null) {
					return;
				}
				// The joined room names fill the message format.
				noticeDialog = CommonVariable.getInstance().showStringDialog(MainTabActivity.this, titleId, getString(messageId, names), okListener, null, null);
				noticeDialog.show();
			}
		});
	}

	public final String roomNames(List<RoomData> rooms) {
		final StringBuilder builder = new StringBuilder();
		for (RoomData room : rooms) {
			// The newline goes only between names. For example, rooms A and B give "A\nB", and an
			// empty list gives an empty string.
			if (builder.length() > 0) {
				builder.append('\n');
			}
			builder.append(room.getName());
		}
		return builder.toString();
	}

	// =========================================================================
	// MainTabNavigator: スタンプ

	public static String stampDir(long stampId) {
		// The id is zero-padded to twelve characters, so 42 gives "Stamp/000000000042". A longer
		// id is written whole, and a negative one takes its minus sign inside the twelve.
		return "Stamp/" + String.format("%012d", stampId);
	}

	@Override
	public boolean hasStamp(long stampId) {
		// A stamp counts as present when its first image, 0.png, exists.
		return CommonVariable.getInstance().fileStore.fileExists(AppUtils.getBaseDir() + stampDir(stampId) + "/0.png");
	}

	@Override
	public boolean isStampVersionCurrent(long stampId, int imgVersion) {
		for (StampData stamp : SqliteWrapper.getInstance().getStampDataList(getApplicationContext())) {
			// The first stored entry with the id decides. An id that is not stored counts as out
			// of date.
			if (stamp.getId() == stampId) {
				return stamp.getImgVersion() == imgVersion;
			}
		}
		return false;
	}

	@Override
	public void setStampImage(long stampId, int index, byte[] image) {
		// A null image is skipped, so any earlier file with that index stays in place.
		if (image != null) {
			CommonVariable.getInstance().fileStore.writeFile(stampDir(stampId), index + ".png", image);
		}
	}

	@Override
	public byte[] getStampImage(long stampId, int index) {
		try {
			return CommonVariable.getInstance().fileStore.readFile(stampDir(stampId), index + ".png");
		} catch (IOException e) {
			// A read error gives null, the same as no image, so callers cannot tell the two apart.
			return null;
		}
	}

	@Override
	public void showStamps(ArrayList<StampData> stamps) {
		// Complete stamps are recorded on the device, so the room's stamp panel lists them.
		for (StampData stamp : stamps) {
			// Each stamp is saved one by one through the database wrapper.
			SqliteWrapper.getInstance().saveStampData(getApplicationContext(), stamp);
		}
	}

	// =========================================================================
	// MainTabNavigator: 1対1ルームと画面遷移

	@Override
	public void showConnectProgressDialog() {
		// Runs on the calling thread, unlike dismissal, which posts. setLoading posts this call
		// itself for that reason.
		if (!isFinishing()) {
			CommonVariable.getInstance().showProgressDialog(this);
		}
	}

	@Override
	public void dismissConnectProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CommonVariable.getInstance().dismissProgressDialog(MainTabActivity.this);
			}
		});
	}

	@Override
	public void showConnectionError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The progress is dismissed even when the error dialog is skipped, so a failed
				// load does not leave the spinner up on this path.
				CommonVariable.getInstance().dismissProgressDialog(MainTabActivity.this);
				if (isFinishing() || currentDialog != null) {
					return;
				}
				currentDialog = CommonVariable.getInstance().showConfirmDialog(MainTabActivity.this,
						R.string.connection_error_dialog_title, R.string.connection_error_dialog_message,
						new DialogDismissListener(new MainTabHolder(MainTabActivity.this)));
				currentDialog.show();
			}
		});
	}

	@Override
	public void openPrivateRoom(RoomData room, boolean goChat) {
		// The room is stored before the scene change, so later database lookups by its id find it.
		SqliteWrapper.getInstance().addRoomData(getApplicationContext(), new DetailRoomData(room, 0, 0, 0, -1, 0));
		logic.loadRoomList();
		logic.selectedRoom = room;
		// goChat false leads to PHONE, a call in that room.
		logic.goToScene(goChat ? MainTabLogic.NEXT_SCENE.ROOM : MainTabLogic.NEXT_SCENE.PHONE);
	}

	/**
	 * 1対1ルームを開く(withCall なら通話)。端末にルームがなければサーバーで作る。
	 */
	public final void openUserRoom(UserData user, boolean withCall) {
		logic.currentUser = user;
		// The logic's loaded list is tried first, then the database.
		final long privateRoomId = findPrivateRoomId(user.getId());
		if (privateRoomId != -1L) {
			RoomData room = logic.findRoomById(privateRoomId);
			if (room == null) {
				room = loadRoomData(privateRoomId);
			}
			logic.selectedRoom = room;
			logic.goToScene(withCall ? MainTabLogic.NEXT_SCENE.PHONE : MainTabLogic.NEXT_SCENE.ROOM);
		} else {
			// The key is the two user ids joined by a comma, own id first: ids 10 and 25 give
			// "10,25". The second argument is true for a chat and false for a call.
			logic.createPrivateNetWork(MainUserData.getInstance().userId + "," + user.getId(), !withCall);
		}
	}

	@Override
	public void onNextScene(final MainTabLogic.NEXT_SCENE scene) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The logic may call from any thread, so activities start from the UI thread.
				moveToScene(scene);
			}
		});
	}

	public final void moveToScene(MainTabLogic.NEXT_SCENE scene) {
		if (Log.isEnabled()) {
			Log.log("MainTabActivity", "moveToScene:" + scene);
		}
		final Intent intent;
		switch (scene) {
		case ROOM:
			intent = new Intent(this, RoomActivity.class);
			// Each move registers the logic under a new LogicManager entry for the next screen to
			// take, the same way this screen takes its own ids in onCreate. ROOM also reads
			// logic.selectedRoom, which callers set first.
			intent.putExtra("main_tab_logic", LogicManager.instance.registerLogic(logic));
			intent.putExtra("room_id", logic.selectedRoom.getId());
			intent.putExtra("from_gcm", fromGcm);
			// Reset here so that only this one move carries the notification mark.
			fromGcm = false;
			break;
		case PHONE: {
			// Only one call at a time.
			if (CallManager.getInstance().getCallLogic() != null || logic.selectedRoom == null) {
				return;
			}
			final CallLogic callLogic = new CallLogic();
			// The opponent comes from currentUser when it is set, and otherwise from the room.
			final long opponentId = logic.currentUser != null ? logic.currentUser.getId() : logic.selectedRoom.getOpponentUserId();
			callLogic.startSession(logic.selectedRoom, MainUserData.getInstance().userId, opponentId);
			// The logic is set in CallManager before the service and screen start, so the busy
			// check above sees it at once.
			CallManager.getInstance().setCallLogic(callLogic);
			callLogic.callWindow = CallManager.getInstance();
			final Intent serviceIntent = new Intent(this, CallService.class);
			serviceIntent.putExtra("opponentId", callLogic.opponentId);
			// From API 26 a background start must use startForegroundService, and the service then
			// has to call startForeground soon after.
			if (Build.VERSION.SDK_INT >= 26) {
				startForegroundService(serviceIntent);
			} else {
				startService(serviceIntent);
			}
			intent = new Intent(this, CallActivity.class);
			break;
		}
		case ADD_FRIEND:
			intent = new Intent(this, AddFriendActivity.class);
			intent.putExtra("main_tab_logic", LogicManager.instance.registerLogic(logic));
			break;
		case EDIT_PROFILE:
			intent = new Intent(this, EditProfileActivity.class);
			// The profile, password, paint, account and PIN screens get the login logic instead of
			// the main tab logic.
			intent.putExtra("login_logic", LogicManager.instance.registerLogic(logic.loginLogic));
			break;
		case INVITE_FRIEND:
			intent = new Intent(this, FriendInvitationActivity.class);
			intent.putExtra("main_tab_logic", LogicManager.instance.registerLogic(logic));
			break;
		case CREATE_ROOM:
			// Without room_logic the room setting screen creates a new room.
			intent = new Intent(this, SettingRoomActivity.class);
			intent.putExtra("main_tab_logic", LogicManager.instance.registerLogic(logic));
			break;
		case SEND_MESSAGE:
			intent = new Intent(this, SendMessageActivity.class);
			intent.putExtra("main_tab_logic", LogicManager.instance.registerLogic(logic));
			break;
		case EXIT_ROOM:
			intent = new Intent(this, ExitRoomActivity.class);
			intent.putExtra("main_tab_logic", LogicManager.instance.registerLogic(logic));
			break;
		case DELETE_ROOM:
			intent = new Intent(this, DeleteRoomActivity.class);
			intent.putExtra("main_tab_logic", LogicManager.instance.registerLogic(logic));
			break;
		case NEWS:
			intent = new Intent(this, NewsActivity.class);
			break;
		case STAMP_SHOP:
			intent = new Intent(this, StampShopActivity.class);
			// The stamp shop gets the stamp detail logic, whose mainTab was pointed at this logic
			// in onCreate.
			intent.putExtra("stamp_detail_logic", LogicManager.instance.registerLogic(logic.stampDetailLogic));
			break;
		case PRESENT_HISTORY:
			intent = new Intent(this, PresentHistoryActivity.class);
			break;
		case HELP:
			intent = new Intent(this, FAQActivity.class);
			break;
		case COIN_CHARGE:
			intent = new Intent(this, CoinChargeActivity.class);
			break;
		case REPORT:
			intent = new Intent(this, ReportActivity.class);
			intent.putExtra("main_tab_logic", LogicManager.instance.registerLogic(logic));
			break;
		case PASSWORD:
			intent = new Intent(this, SettingPasswordActivity.class);
			intent.putExtra("login_logic", LogicManager.instance.registerLogic(logic.loginLogic));
			break;
		case NOTIFY_SETTING:
			intent = new Intent(this, NotifySettingActivity.class);
			intent.putExtra("main_tab_logic", LogicManager.instance.registerLogic(logic));
			break;
		case PAINT_SETTING:
			intent = new Intent(this, PaintSettingActivity.class);
			intent.putExtra("login_logic", LogicManager.instance.registerLogic(logic.loginLogic));
			break;
		case INFORMATION:
			intent = new Intent(this, InformationActivity.class);
			break;
		case ACCOUNT_SETTING:
			intent = new Intent(this, AccountSettingActivity.class);
			intent.putExtra("login_logic", LogicManager.instance.registerLogic(logic.loginLogic));
			break;
		case SHARE:
			intent = new Intent(this, ShareActivity.class);
			intent.putExtra("main_tab_logic", LogicManager.instance.registerLogic(logic));
			break;
		case PIN_LOCK:
			intent = new Intent(this, SettingPinLockActivity.class);
			intent.putExtra("login_logic", LogicManager.instance.registerLogic(logic.loginLogic));
			break;
		case PUBLIC_SEARCH:
			// The search form; it opens the result list with its own search logic.
			intent = new Intent(this, SearchRoomActivity.class);
			intent.putExtra("main_tab_logic", LogicManager.instance.registerLogic(logic));
			break;
		case SOUND_SETTING:
			intent = new Intent(this, SettingSoundSelectActivity.class);
			break;
		case UNBLOCK:
			intent = new Intent(this, UnblockUserActivity.class);
			break;
		case INVITE:
			intent = new Intent(this, InviteActivity.class);
			break;
		case DOWNLOAD_FOLDER:
			// ダウンロードフォルダ(ファイルマネージャー)
			intent = new Intent(this, FolderActivity.class);
			break;
		default:
			// A scene with no screen is logged and ignored, and nothing starts.
			if (Log.isEnabled()) {
				Log.warn("MainTabActivity", "no screen for scene " + scene);
			}
			return;
		}
		startActivity(intent);
	}

	// =========================================================================
	// MainTabNavigator: ロジックが読む端末のデータ

	@Override
	public long getCurrentRoomId() {
		// -1 when no room is selected.
		return logic.selectedRoom == null ? -1L : logic.selectedRoom.getId();
	}

	@Override
	public int getClientType(long roomId) {
		// Answered by the list loader, not the database.
		return logic.listState.getClientType(roomId);
	}

	@Override
	public int getRoomState(long roomId) {
		return SqliteWrapper.getInstance().getRoomPosition(getApplicationContext(), roomId);
	}

	@Override
	public boolean isRoomAvailable(long roomId) {
		// Checks only the logic's loaded lists, while containsRoom checks the database.
		return logic.findRoomById(roomId) != null;
	}

	@Override
	public boolean containsRoom(long roomId) {
		return SqliteWrapper.getInstance().hasRoomData(getApplicationContext(), roomId);
	}

	@Override
	public boolean containsKey(String key) {
		return SqliteWrapper.getInstance().hasSystemSettingKey(getApplicationContext(), key);
	}

	@Override
	public int getUserBlockState(long userId) {
		// 1 when blocked, otherwise 0.
		return SqliteWrapper.getInstance().isFriendBlocked(getApplicationContext(), userId) ? 1 : 0;
	}

	@Override
	public ArrayList<ChatLogData> getChatLogs(long roomId) {
		// Reads for the signed-in user's id and this room.
		return SqliteWrapper.getInstance().getNewChatLogs(getApplicationContext(), MainUserData.getInstance().userId, roomId);
	}

	@Override
	public boolean updateRoomDetail(DetailRoomData data) {
		return SqliteWrapper.getInstance().updateRoomData(getApplicationContext(), data);
	}

	@Override
	public void selectRoom(long roomId) {
		// Same lookup order as openUserRoom: the loaded list first, then the database.
		RoomData room = logic.findRoomById(roomId);
		if (room == null) {
			room = loadRoomData(roomId);
		}
		logic.selectedRoom = room;
	}

	@Override
	public void refreshRoom(long roomId) {
		logic.showRoomList();
	}

	@Override
	public void clearRoom(long roomId) {
		// The logs are removed before the redraw, so the list shows the room without them.
		SqliteWrapper.getInstance().deleteRoomChatLogs(getApplicationContext(), roomId);
		logic.showRoomList();
	}

	@Override
	public void onRoomIdsUpdated(List<Long> roomIds) {
		logic.loadRoomList();
	}

	@Override
	public void onRoomResult(long roomId, boolean success) {
		if (success) {
			logic.loadRoomList();
		} else {
			// On failure the error dialog appears, and it also closes any progress.
			showConnectionError();
		}
	}

	@Override
	public void onUserDataChanged(UserData user) {
		SqliteWrapper.getInstance().updateFriendData(getApplicationContext(), user);
		// The database is written before the listener is told, so a reload from it sees the
		// change.
		logic.dataListener.onFriendListChanged();
	}

	@Override
	public void onUsersUpdated(List<UserData> users) {
		for (UserData user : users) {
			SqliteWrapper.getInstance().updateFriendData(getApplicationContext(), user);
		}
		// All rows are written first, then the listener is told once.
		logic.dataListener.onFriendListChanged();
	}

	@Override
	public void onMessagesUpdated(ArrayList<String> messages) {
		final StringBuilder builder = new StringBuilder();
		for (String message : messages) {
			if (builder.length() > 0) {
				builder.append('\n');
			}
			builder.append(message);
		}
		// An empty list, or one of only empty strings, shows nothing. For example, ["a", "b"]
		// gives "a\nb".
		if (builder.length() > 0) {
			showNotice(R.string.main_tab_messages_title, R.string.main_tab_messages_message, builder.toString(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the guard is all OK does here, and no next step follows.
					noticeDialog = null;
				}
			});
		}
	}

	// =========================================================================
	// FriendActionListener: プロフィールダイアログのボタン

	@Override
	public void onIgnore(UserData user) {
		// 通報
		logic.selectedRoom = null;
		logic.currentUser = user;
		// Opens the report screen with the user in logic.currentUser and no room selected.
		logic.goToScene(MainTabLogic.NEXT_SCENE.REPORT);
	}

	@Override
	public void onAccept(UserData user) {
		// 拒否(ブロック)の確認後
		AddFriendLogic.blockUser(user, new UserRejectCallback(logic, user));
	}

	@Override
	public void onChat(UserData user) {
		// おすすめに今後表示しない
		SqliteWrapper.getInstance().addUnshowRecommendedUser(getApplicationContext(), user.getId());
		// Tells the listener so the friend lists can be redrawn with the user left out.
		logic.dataListener.onFriendListChanged();
	}

	@Override
	public void onReport(UserData user) {
		// ニックネームの編集
		final Intent intent = new Intent(this, NickNameSettingActivity.class);
		// The nickname screen gets only the user id and no logic.
		intent.putExtra("target_user_id", user.getId());
		startActivity(intent);
	}

	@Override
	public void onRemove(UserData user) {
		// ルームへ招待
		logic.currentUser = user;
		logic.goToScene(MainTabLogic.NEXT_SCENE.INVITE_FRIEND);
	}

	@Override
	public void setBlocked(UserData user, boolean call) {
		// false: 1対1チャット, true: 通話(マイクの許可が要る)
		if (call && !PermissionManager.hasPermission((Context) this, PermissionManager.PERMISSION.MICROPHONE)) {
			// The user is kept for onRequestPermissionsResult. If another prompt is already up,
			// the user is still kept but no prompt shows.
			pendingCallUser = user;
			if (currentDialog == null && !isFinishing()) {
				currentDialog = CommonVariable.getInstance().showConfirmDialog(this, R.string.request_permission_title,
						R.string.request_permission_microphone,
						new PermissionRequestListener(this, PermissionManager.PERMISSION.MICROPHONE));
				currentDialog.show();
			}
			return;
		}
		// A chat, or a call with the permission already held, goes straight to openUserRoom.
		openUserRoom(user, call);
	}

	@Override
	public void onDetail(UserData user) {
		// フレンド申請
		AddFriendLogic.addFriend(user, new UserAcceptCallback(logic, user));
	}

	@Override
	public void onRefresh() {
		logic.goToScene(MainTabLogic.NEXT_SCENE.UNBLOCK);
	}

	@Override
	public void onConfirm() {
		logic.goToScene(MainTabLogic.NEXT_SCENE.EDIT_PROFILE);
	}

	@Override
	public void onCanceled() {
		// The favorite pin may have been toggled in the dialog.
		final MainTabFriendFragment fragment = getFriendFragment();
		// The friend tab may not exist yet, and then nothing is refreshed.
		if (fragment != null) {
			fragment.refreshIfFavoriteChanged(getApplicationContext());
		}
	}
}
