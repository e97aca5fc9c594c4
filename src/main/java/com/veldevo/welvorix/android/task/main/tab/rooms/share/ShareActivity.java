/*
 * Runs the screen where the user picks friends, one-to-one chats and group rooms as targets, then
 * sends a chat message, text or image to them through ShareLogic. onCreate takes a MainTabLogic
 * passed by an intent handle, copies its rooms and friends into shareLogic, registers this
 * activity as shareLogic's view, and takes the pending payload out of BaseApplication. A
 * three-page ViewPager holds the friend, chat and group-room fragments. ShareLogic calls back
 * through the ShareListener methods to fill those pages, show progress and show completion, retry
 * and error dialogs, mostly posted to the UI thread. All dialogs share one `dialog` field: most
 * show paths return while it is set and click handlers set it back to null, so only one appears at
 * a time.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;


import app.db.SqliteWrapper;
import app.analytics.EventLogger;
import app.chat.model.RoomItem;
import app.base.AppBaseActivity;
import app.friend.list.adapter.FriendListAdapter;
import welvorix.sendmessage.ui.RoomListAdapter;
import app.share.listeners.ChatRoomListFragment;
import app.share.listeners.CheckBoxToggleListener;
import app.share.listeners.ShareConfirmListener;
import app.share.listeners.ShareDialogDismissListener;
import app.share.listeners.ShareErrorDialogTask;
import app.share.listeners.SharePageChangeListener;
import app.share.listeners.ShareTransferConfirmListener;
import app.ui.common.CodePointLengthFilter;
import app.callback.MarkerD;
import app.callback.ShareListener;
import app.storage.Log;
import app.welvorix.callback.WelvorixLogic;
import app.welvorix.callback.LogicManager;
import app.util.AppUtils;
import crypto.text.TextUtils2;

import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.analytics.FACustomEvent;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.logic.ShareLogic;
import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Acts as the ShareListener that shareLogic is given in onCreate through setView, and is detached
 * again in onDestroy.
 */
public class ShareActivity extends AppBaseActivity implements ShareListener {
	// =============================================================================
	// 内部クラス

	public class TabPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Holds whichever fragment getItem created last, whatever its page; it is not updated when
		 * the pager reattaches an existing fragment.
		 */
		public Fragment currentFragment = null;

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Three pages in the fixed order friends, chats, group rooms; the casts in the post
			// button handler, onShareBack and the show callbacks all depend on this order.
			return 3;
		}

		@Override
		public Fragment getItem(int i) {
			// Each call builds a fresh fragment; a position outside 0 to 2 returns null and leaves
			// currentFragment unchanged.
			switch (i) {
			case 0:
				currentFragment = new ShareFriendFragment();
				break;
			case 1:
				currentFragment = new ChatRoomListFragment();
				break;
			case 2:
				currentFragment = new ShareGroupRoomFragment();
				break;
			default:
				return null;
			}
			return currentFragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// After the pager's own cleanup, the fragment is also removed through its own
			// FragmentManager in a separate committed transaction.
			super.destroyItem(container, position, object);
			if (position > 3) {
				return;
			}
			Fragment currentFragment = (Fragment)object;
			FragmentManager fragmentManager = currentFragment.getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.remove(currentFragment);
			transaction.commit();

		}

		/**
		 * Goes through instantiateItem, so the fragment already attached at that position is
		 * returned when there is one, and getItem builds a new one otherwise.
		 */
		public Fragment getFragment(ViewPager container, int position) {
			return (Fragment)instantiateItem((ViewGroup)container, position);
		}
	}

	// =========================================================================
	// フィールド

	public final ShareLogic shareLogic = new ShareLogic();
	/**
	 * Set only in onCreate from the LogicManager handle; when it stays null, onCreate resets the
	 * application and stops.
	 */
	public MainTabLogic mainTabLogic = null;
	public ViewPager viewPager;
	public TabLayout tabLayout;
	public TabPagerAdapter tabAdapter;
	/**
	 * The one dialog slot shared by the image confirm, error, completion, close and transfer
	 * explanation dialogs.
	 */
	public AlertDialog dialog = null;
	/**
	 * Set by the first onShareRetry, so that a second call shows the no-data error instead of
	 * registering as listener again; it is never reset.
	 */
	public boolean roomRequested = false;
	/**
	 * Indexed by tab position in onCreate when each tab's icon is built.
	 */
	public final int[] iconResIds = new int[] { R.drawable.tab_friend, R.drawable.tab_private, R.drawable.tab_room, R.drawable.tab_setting };
	public final int[] titleResIds = new int[] { R.string.main_tab_friend, R.string.main_tab_chat, R.string.main_tab_room, R.string.main_tab_other };
	// アプリケーションから引き継いだ発言情報
	public ChatLogData chatLogData = null;
	/**
	 * Payload fields; the post button uses chatLogData first, then shareText, and otherwise loads
	 * the image named by shareImageName.
	 */
	public String shareImageName = null;
	public CharSequence shareText = null;

	// =============================================================================

	public static void dismissProgress(ShareActivity activity) {
		// Closes the progress dialog that onShareStart opened through the same CommonVariable
		// instance.
		final CommonVariable common = CommonVariable.getInstance();
		common.dismissProgressDialog(activity);
	}

	/** タブのバッジアイコン */
	public final Drawable createNotifyIcon() {
		// The badge is tinted with the theme's accent colour; when getDrawable returns null, null
		// is returned untinted.
		final Resources.Theme theme = getTheme();
		final int color = AppUtils.resolveThemeColor(theme, R.attr.colorAccent);
		final Drawable drawable = getDrawable(R.drawable.room_notify);
                if (drawable != null) {
                        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
                return drawable;
        }

	/** タブのバッジ(友達申請・未読)を今の状態に合わせる */
	public void updatePageState() {
		// Only tabs 0 and 2 carry a badge, so every other tab, and any tab without a custom view,
		// is skipped. Tab 0 shows it while the requested-friend count is above zero, and tab 2
		// while hasUnreadChatLogs is true, the same rules onCreate applies when it builds the
		// tabs.
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			final TabLayout.Tab tab = tabLayout.getTabAt(i);
			if ((tab == null) || (tab.getCustomView() == null) || ((i != 0) && (i != 2))) {
				continue;
			}
			final boolean show = (i == 0)
					? SqliteWrapper.getInstance().getRequestedFriendCount(this) > 0L
					: SqliteWrapper.getInstance().hasUnreadChatLogs(this, false, false);
			tab.getCustomView().findViewById(R.id.badge).setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	// =========================================================================
	// イベントハンドラ(Activityからのオーバライド)

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		final Intent intent = getIntent();
		// タブロジックの取得
		final int handle = intent.getIntExtra("main_tab_logic", -1);
		if (handle != -1) {
			mainTabLogic = (MainTabLogic)LogicManager.instance.getLogic(handle);
			LogicManager.instance.unregisterLogic(handle);
		}
		if (mainTabLogic == null) {
			resetApplication();
			return;
		}
		// The room and friend lists are copies taken from mainTabLogic; onShareNext refreshes them
		// the same way later.
		shareLogic.roomList.clear();
		shareLogic.roomList.addAll(mainTabLogic.rooms);
		shareLogic.friendList.clear();
		shareLogic.friendList.addAll(mainTabLogic.listState.getFriendUserList());
		// Publishing shareLogic on the WelvorixLogic singleton and binding this view must happen
		// before the first showRooms and showFriends calls at the end of onCreate.
		final WelvorixLogic welvorix = WelvorixLogic.getInstance();
		welvorix.shareLogic = shareLogic;
		welvorix.shareLogic.setView(this);
		// Defaults to -1 without the extra; this id drives isRoomSelected, which switches the
		// title, button label, room exclusion and explanation dialog into transfer mode.
		shareLogic.selectedId = intent.getLongExtra("room_id", -1L);
		// ツールバーのセットアップ
		setupToolbarWithNavigation(getString(shareLogic.isRoomSelected() ? R.string.transfer_title : R.string.room_share_title));
		// 発言情報の取得
		chatLogData = ((BaseApplication)getApplication()).chatLog;
		((BaseApplication)getApplication()).chatLog = null;
		// Like chatLog above, each payload field is read from BaseApplication and cleared there at
		// once, so each payload is consumed by only one screen.
		shareImageName = ((BaseApplication)getApplication()).label;
		((BaseApplication)getApplication()).label = null;
		shareText = ((BaseApplication)getApplication()).pendingSubtitle;
		((BaseApplication)getApplication()).pendingSubtitle = null;
		if (Log.isEnabled()) {
			Log.log("ShareActivity", new StringBuilder("onCreate: shareImageName=").append(shareImageName == null ? "null" : shareImageName).append(", shareText=").append(shareText != null ? shareText.toString() : "null").toString());
		}
		// 共有するデータがなければ終了する
		if ((chatLogData == null) && (shareImageName == null) && (shareText == null)) {
			// With nothing to share, the main screen's view is moved to tab index 2 before this
			// screen closes.
			if (mainTabLogic != null) {
				if (mainTabLogic.view != null) {
					mainTabLogic.view.selectTab(2);
				}
			}
			finish();
			return;
		}
		// ツールバーのセットアップ
		{
			// Installs the menu on the toolbar and makes it the support action bar after
			// setupToolbarWithNavigation has already set the title.
			final int MENU_RESID = R.menu.menu_cast_main;
			final Toolbar toolbar = findViewById(R.id.toolbar);
			toolbar.inflateMenu(MENU_RESID);
			setSupportActionBar(toolbar);
		}
		// ViewPagerとタブレイアウトをセットアップする
		tabAdapter = new TabPagerAdapter(getSupportFragmentManager());
		viewPager = findViewById(R.id.mainPager);
		// With a limit of 3, all three pages stay instantiated, so getFragment returns live
		// fragments whose adapters hold the current selections.
		viewPager.setOffscreenPageLimit(3);
		tabLayout = findViewById(R.id.tabs);
		viewPager.setAdapter(tabAdapter);
		// setupWithViewPager creates one tab per adapter page, so the tab loop below runs three
		// times.
		tabLayout.setupWithViewPager(viewPager);
		// タブ位置の指定
		final int TAB_MODE = 1;
		final int TAB_GRAVITY = 0;
		tabLayout.setTabMode(TAB_MODE);
		tabLayout.setTabGravity(TAB_GRAVITY);
		// タブのセットアップ
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			final TabLayout.Tab tab = tabLayout.getTabAt(i);
			if (tab != null) {
				// タブレイアウトは個別に生成する
				View customView = getLayoutInflater().inflate(R.layout.main_tab, null);
				ImageView imageView = (ImageView)customView.findViewById(R.id.mainIcon);
				Drawable icon = getDrawable(iconResIds[i]);
				final int COLOR_ID = R.color.white;
				icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), COLOR_ID), PorterDuff.Mode.SRC_ATOP);
				imageView.setImageDrawable(icon);
				// バッジの表示非表示
				if (i == 0) {
					final int resId = R.id.badge;
					ImageView dummyView = customView.findViewById(resId);
					dummyView.setImageDrawable(createNotifyIcon());
					if (SqliteWrapper.getInstance().getRequestedFriendCount(this) > 0L) {
						dummyView.setVisibility(View.VISIBLE);
					} else {
						dummyView.setVisibility(View.GONE);
					}
				} else if (i == 2) {
					final int resId = R.id.badge;
					ImageView dummyView = customView.findViewById(resId);
					dummyView.setImageDrawable(createNotifyIcon());
					if (SqliteWrapper.getInstance().hasUnreadChatLogs(this, false, false)) {
						dummyView.setVisibility(View.VISIBLE);
					} else {
						dummyView.setVisibility(View.GONE);
					}
				}
				tab.setCustomView(customView);
			}
		}
		viewPager.addOnPageChangeListener(new SharePageChangeListener(this));
		viewPager.setCurrentItem(0);
		// 送信・次へボタンのセットアップ
		final TextView postButton = (TextView)findViewById(R.id.post_button);
		// Gathers the selections from all three pages, rebuilds shareLogic's target lists and then
		// sends according to the payload type.
		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final MarkerD marker = WelvorixLogic.getInstance().eventHandler;
				final ShareFriendFragment friendFragment = (ShareFriendFragment)tabAdapter.getFragment(viewPager, 0);
				final ChatRoomListFragment chatFragment = (ChatRoomListFragment)tabAdapter.getFragment(viewPager, 1);
				final ShareGroupRoomFragment groupFragment = (ShareGroupRoomFragment)tabAdapter.getFragment(viewPager, 2);
				// 選択された送信先をロジックに設定する
				final FriendListAdapter friendAdapter = friendFragment.friendAdapter;
				// A copy is taken, so later changes to the adapter's selection do not alter this
				// send.
				final ArrayList users = new ArrayList<>(friendAdapter.selectedUsers);
				final RoomListAdapter chatAdapter = chatFragment.adapter;
				final ArrayList chats = new ArrayList<>();
				// Chat rows carry no selection list of their own, so every row index is checked
				// and the checked items are collected.
				for (int i = 0; i < chatAdapter.getCount(); i++) {
					if (chatAdapter.isChecked(i)) {
						chats.add(chatAdapter.getItem(i));
					}
				}
				// The group-room page uses a different RoomListAdapter class from the chat page,
				// with its own selectedRooms set.
				final app.room.list.RoomListAdapter roomAdapter = groupFragment.roomAdapter;
				final ArrayList rooms = new ArrayList<>(roomAdapter.selectedRooms);
				// All four lists are cleared on every press, so results and targets from an
				// earlier attempt do not carry over. Friends then go to pendingFriends, while both
				// chats and group rooms go into targetRooms.
				shareLogic.sentRoomIds.clear();
				shareLogic.failedFriendIds.clear();
				shareLogic.targetRooms.clear();
				shareLogic.pendingFriends.clear();
				if (!users.isEmpty() || !chats.isEmpty() || !rooms.isEmpty()) {
					for (int i = 0; i < users.size(); i++) {
						((ArrayList)shareLogic.pendingFriends).add(users.get(i));
					}
					for (int i = 0; i < chats.size(); i++) {
						((ArrayList)shareLogic.targetRooms).add(chats.get(i));
					}
					for (int i = 0; i < rooms.size(); i++) {
						((ArrayList)shareLogic.targetRooms).add(rooms.get(i));
					}
				}
				// The share analytics event is logged only outside transfer mode.
				if (!shareLogic.isRoomSelected()) {
					EventLogger.logEvent(FACustomEvent.SHARE);
				}
				if (chatLogData != null) {
					shareLogic.sendMessage(chatLogData, true);
				} else if (shareText != null) {
					// The text is normalized and then set into an EditText carrying a
					// CodePointLengthFilter(500). Because setText runs the input filters, the
					// posted content is what that filter lets through.
					final String text = TextUtils2.normalizeText(shareText.toString());
					final EditText editText = new EditText(ShareActivity.this.getApplicationContext());
					editText.setFilters(new InputFilter[] { new CodePointLengthFilter(500) });
					editText.setText(text);
					final ChatLogData data = ChatLogData.createEmpty();
					data.setPostContent(editText.getText().toString());
					shareLogic.sendMessage(data, false);
				} else {
					final String fileName = shareImageName;
					try {
						// shareImageName names a SharedPreferences file whose "key" entry holds
						// the image as Base64; a missing entry yields an empty string and decoding
						// is skipped.
						final SharedPreferences prefs = getApplicationContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
						final String base64Image = prefs.getString("key", "");
						Bitmap bitmap2 = null;
						if (!base64Image.isEmpty()) {
							final byte[] decodedString = Base64.decode(base64Image, Base64.DEFAULT);
							final Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
							// Copied into a mutable ARGB_8888 bitmap, which is both shown in the
							// preview and encoded for sending.
							bitmap2 = bitmap.copy(Bitmap.Config.ARGB_8888, true);
						}
						final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
						// Re-encoded as JPEG at quality 100; these bytes, not the stored string,
						// are handed to ShareConfirmListener.
						bitmap2.compress(Bitmap.CompressFormat.JPEG, 100, byteStream);
						final byte[] image = byteStream.toByteArray();
						final int RESID = R.layout.send_image_dialog;
						final LayoutInflater inflater = getLayoutInflater();
						final View customView = inflater.inflate(RESID, /*root*/null);
						final ImageView imageView = (ImageView)customView.findViewById(R.id.postImage);
						imageView.setImageDrawable(null);
						imageView.setImageBitmap(bitmap2);
						// Unlike the callback dialogs, which return while one is showing, this
						// path dismisses any open dialog and replaces it.
						if (dialog != null) {
							dialog.dismiss();
							dialog = null;
						}
						if (!isFinishing()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
							builder.setTitle(R.string.room_send_image_check);
							builder.setView(customView);
							final ShareConfirmListener sendListener = new ShareConfirmListener(ShareActivity.this, image);
							final ShareDialogDismissListener killListener = new ShareDialogDismissListener(ShareActivity.this);
							final boolean REQUIRED = true;
							builder.setPositiveButton(getString(R.string.decision_ok), sendListener);
							builder.setNegativeButton(getString(R.string.decision_cancel), killListener);
							// With REQUIRED true the dialog cannot be cancelled, so it closes only
							// through the OK or cancel listener.
							builder.setCancelable(!REQUIRED);
							dialog = builder.create();
							dialog.show();
						}
					} catch (Exception e) {
						// Any exception from loading, decoding or building the dialog is caught
						// and printed only when logging is enabled, and the screen stays as it
						// was.
						if (Log.isEnabled()) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		// In transfer mode the post button shows the transfer label; otherwise the layout's own
		// text stays.
		if (shareLogic.isRoomSelected()) {
			postButton.setText(R.string.transfer_submit);
		}
		// Runs only after the pager and fragments are set up, since the show callbacks look up the
		// pages through getFragment.
		shareLogic.showRooms();
		shareLogic.showFriends();
	}

	@Override
	public void onDestroy() {
		// Detaches this activity from both logic objects and clears the singleton's reference set
		// in onCreate.
		if (mainTabLogic != null) {
			mainTabLogic.setListener((ShareListener)null);
		}
		shareLogic.setView((ShareListener)null);
		WelvorixLogic.getInstance().shareLogic = null;
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on key down and handed to stopSending, which decides what happens next;
		// other keys pass through.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			shareLogic.stopSending();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The toolbar home button takes the same path as the back key.
			shareLogic.stopSending();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onShareNext() {
		if (Log.isEnabled()) {
			Log.log("ShareActivity", "onSetRoom");
		}
		// Refreshes both lists from mainTabLogic, which onCreate guarantees is non-null once the
		// screen is running.
		shareLogic.roomList.clear();
		shareLogic.roomList.addAll(mainTabLogic.rooms);
		shareLogic.showRooms();
		shareLogic.friendList.clear();
		shareLogic.friendList.addAll(mainTabLogic.listState.getFriendUserList());
		shareLogic.showFriends();
	}

	@Override
	public void onShareRetry() {
		if (Log.isEnabled()) {
			Log.log("ShareActivity", "noRoomError");
		}
		// The first call registers this activity as mainTabLogic's listener to get the room list;
		// any later call shows the no-data error.
		if (roomRequested == false) {
			// ルーム一覧の通知をもらう
			mainTabLogic.setListener(this);
			roomRequested = true;
		} else {
			// リトライにも失敗したので、エラーを表示する
			final Runnable task = new Runnable() {
				@Override
				public void run() {
					// Skips the dialog while the activity is finishing or another dialog is
					// showing.
					if (isFinishing()) {
						return;
					}
					if (dialog != null) {
						return;
					}
					final int titleId = R.string.room_send_message_no_data_error_title;
					final int messageId = R.string.room_send_message_no_data_error_message;
					dialog = CommonVariable.getInstance().showConfirmDialog(ShareActivity.this, titleId, messageId, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Closing the error clears the slot and then stops sending.
							dialog = null;
							shareLogic.stopSending();
						}
					});
					dialog.show();
				}
			};
			runOnUiThread(task);
		}
	}

	@Override
	public void onShareBack() {
		// In transfer mode, a selection on any of the three pages asks for confirmation through
		// onShareClose; with nothing selected the screen just finishes. Outside transfer mode the
		// main screen is moved to tab index 2 and this screen finishes.
		if (shareLogic.isRoomSelected()) {
			boolean selected = false;
			final ShareFriendFragment shareFriendFragment = (ShareFriendFragment)tabAdapter.getFragment(viewPager, 0);
			final ChatRoomListFragment chatFragment = (ChatRoomListFragment)tabAdapter.getFragment(viewPager, 1);
			final ShareGroupRoomFragment shareGroupFragment = (ShareGroupRoomFragment)tabAdapter.getFragment(viewPager, 2);
			if (!shareFriendFragment.friendAdapter.selectedUsers.isEmpty()) {
				selected = true;
			} else {
				final RoomListAdapter chatAdapter = chatFragment.adapter;
				for (int i = 0; i < chatAdapter.getCount(); i++) {
					if (chatAdapter.isChecked(i)) {
						selected = true;
						break;
					}
				}
				if (!selected && !shareGroupFragment.roomAdapter.selectedRooms.isEmpty()) {
					selected = true;
				}
			}
			if (selected) {
				if (shareLogic.view != null) {
					// shareLogic.view is the listener set in onCreate, normally this activity.
					shareLogic.view.onShareClose();
				}
			} else {
				finish();
			}
		} else {
			if (mainTabLogic != null) {
				if (mainTabLogic.view != null) {
					mainTabLogic.view.selectTab(2);
				}
			}
			finish();
		}
	}

	@Override
	public void onShareStart() {
		// The progress dialog is not shown once the activity is finishing.
		if (isFinishing()) {
			return;
		}
		final CommonVariable common = CommonVariable.getInstance();
		common.showProgressDialog(this);
	}

	@Override
	public void onShareEnd() {
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				// Progress is dismissed before the finishing and dialog checks, so it closes even
				// when no completion dialog appears.
				dismissProgress(ShareActivity.this);
				if (isFinishing()) {
					return;
				}
				if (dialog != null) {
					return;
				}
				final int titleId = R.string.room_send_message_send_complete_title;
				final int messageId = R.string.room_send_message_send_complete_message;
				dialog = CommonVariable.getInstance().showConfirmDialog(ShareActivity.this, titleId, messageId, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog = null;
						// When nothing failed the screen closes; otherwise the failed count is
						// passed on to the error dialog task.
						int failedCount = shareLogic.failedFriendIds.size();
						if (failedCount == 0) {
							ShareActivity.this.finish();
						} else {
							// 件数を渡してダイアログを表示する
							runOnUiThread(new ShareErrorDialogTask(ShareActivity.this, failedCount));
						}
					}
				});
				dialog.show();
			}
		};
		runOnUiThread(task);
	}

	@Override
	public void onShareClose() {
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				if (dialog != null) {
					return;
				}
				final int titleId = R.string.transfer_incomplete_title;
				final int messageId = R.string.transfer_incomplete_message;
				// The first listener leaves the screen; the second only clears the slot and keeps
				// the user on the selection; the third argument is null.
				dialog = CommonVariable.getInstance().showTwoButtonDialogWithCancel(ShareActivity.this, titleId, messageId, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog = null;
						ShareActivity.this.finish();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog = null;
					}
				}, null);
				dialog.show();
			}
		};
		runOnUiThread(task);
	}

	@Override
	public void showShareUsers(ArrayList<UserData> list) {
		final ArrayList<UserData> users = list;
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				// Page 0 is the friend page; the second list passed to setUserLists is always
				// empty here.
				final Fragment fragment = tabAdapter.getFragment(viewPager, 0);
				((ShareFriendFragment)fragment).setUserLists(getApplicationContext(), users, new ArrayList<>());
			}
		};
		runOnUiThread(task);
	}

	@Override
	public void showShareRooms(ArrayList<RoomData> list) {
		final ArrayList<RoomData> rooms = list;
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				// In transfer mode the room with selectedId is removed from the targets; only its
				// first match is removed, and the list passed in is changed in place.
				if (shareLogic.isRoomSelected()) {
					for (int i = 0; i < rooms.size(); i++) {
						if (rooms.get(i).getId() == shareLogic.selectedId) {
							rooms.remove(i);
							break;
						}
					}
					// The "Transfer" system setting controls the explanation; it shows only when
					// no other dialog is open, with its checkbox starting checked.
					final String user = "Transfer";
					if (SqliteWrapper.getInstance().isSystemSettingEnabled(ShareActivity.this.getApplicationContext(), user)) {
						if (isFinishing() == false) {
							if (dialog == null) {
								LayoutInflater inflater = getLayoutInflater();
								final int layoutId = R.layout.explanation_dialog;
								final ViewGroup linearLayout = null;
								View dialogLayout = inflater.inflate(layoutId, linearLayout);
								final int explanationResId = R.string.transfer_explanation_message;
								final int resId = R.id.explanation;
								TextView explanationView = (TextView)dialogLayout.findViewById(resId);
								explanationView.setText(explanationResId);
								final int checkResId = R.id.reshowCheck;
								CheckBox reshowCheckBox = (CheckBox)dialogLayout.findViewById(checkResId);
								reshowCheckBox.setChecked(true);
								final int buttonResId = R.id.reshowButton;
								View reshowButton = dialogLayout.findViewById(buttonResId);
								// Both the reshow button and the confirm listener get the
								// checkbox, so the button toggles it and OK can read its final
								// state.
								reshowButton.setOnClickListener(new CheckBoxToggleListener(ShareActivity.this, reshowCheckBox));
								// 各種配置終了
								// ダイアログ本体のセットアップ
								final int messageId = R.string.transfer_explanation_title;
								AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
								builder.setTitle(messageId);
								builder.setView(dialogLayout);
								final int positiveButtonLabel = R.string.decision_ok;
								final ShareTransferConfirmListener finalListener = new ShareTransferConfirmListener(ShareActivity.this, reshowCheckBox);
								builder.setPositiveButton(positiveButtonLabel, finalListener);
								builder.setCancelable(false);
								dialog = builder.create();
								// The window animation is set before show so it applies to this
								// appearance.
								dialog.getWindow().setWindowAnimations(R.style.AlphaEnterDialog_Animation);
								dialog.show();
							}
						}
					}
				}
				// 振り分け処理開始
				ArrayList<RoomData> chatList = new ArrayList<>();
				ArrayList<RoomItem> roomList = new ArrayList<>();
                                for (final RoomData r : rooms) {
                                        RoomItem roomItem;
					if (r.getOpenness() == RoomData.OPENNESS.PRIVATE.getIndex()) {
						chatList.add(r);
					} else {
						if (SqliteWrapper.getInstance().isRoomFavorite(getApplicationContext(), r.getId()) == true) {
							roomItem = RoomItem.create(r, RoomData.Section.FAVORITE);
							roomList.add(roomItem);
						}
                                                roomItem = RoomItem.create(r, RoomData.Section.JOINED);
                                                roomList.add(roomItem);
					}
				}
				((ChatRoomListFragment)tabAdapter.getFragment(viewPager, 1)).setChatList(chatList, getApplicationContext());
				((ShareGroupRoomFragment)tabAdapter.getFragment(viewPager, 2)).setRoomList(roomList);
			}
		};
		runOnUiThread(task);
	}

	@Override
	public void showShareChat(ChatLogData chatLog) {
		// Stores the sent chat log in the local database.
		SqliteWrapper.getInstance().addChatData(getApplicationContext(), chatLog);
	}

	@Override
	public RoomData getSharedRoom(long roomId) {
		// This and the following room queries each delegate to one SqliteWrapper lookup with the
		// application context.
		return SqliteWrapper.getInstance().getDetailRoomData(getApplicationContext(), roomId);
	}

	@Override
	public boolean isShared(long roomId) {
		return SqliteWrapper.getInstance().isRoomMasked(getApplicationContext(), roomId);
	}

	@Override
	public long getShareTime(long roomId) {
		// Returns the result of findPrivateRoomId for the given room.
		return SqliteWrapper.getInstance().findPrivateRoomId(getApplicationContext(), roomId);
	}

	@Override
	public long getShareCount(long roomId) {
		return SqliteWrapper.getInstance().getDeleteTimer(getApplicationContext(), roomId);
	}

	@Override
	public int getShareIndex(long roomId) {
		return SqliteWrapper.getInstance().getDeleteType(getApplicationContext(), roomId);
	}

	@Override
	public byte[] getShareIcon(long roomId, int version) {
		// Returns null when loadParamData throws; the exception is printed only when logging is
		// enabled.
		byte[] icon = null;
		try {
			icon = CommonVariable.getInstance().loadParamData(roomId, version);
		} catch (Exception e) {
			if (Log.isEnabled()) {
				e.printStackTrace();
			}
		}
		return icon;
	}

        @Override
        public void showShareRoom(final RoomData room) {
                if (Log.isEnabled()) {
                        Log.warn("ShareActivity", new StringBuilder("createdRoomCompleted ").append(room.toString()).toString());
                }
                // The new room is wrapped with fixed extra arguments and stored locally; room must
                // be non-null, since the log line and the wrapper both use it.
                final DetailRoomData dr = new DetailRoomData(room, 0, 0, 0, -1, 0);
                SqliteWrapper.getInstance().addRoomData(getApplicationContext(), dr);
        }

	@Override
	public void showShareError(final ShareLogic.ERROR_TYPE errorType) {
		final ShareLogic.ERROR_TYPE errorType2 = errorType;
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				if (dialog != null) {
					return;
				}
				final int titleId = R.string.room_send_message_error_title;
				int messageId = 0;
				View.OnClickListener positiveListener = null;
				// Cases follow the enum ordinal: 0 shows the no-text message, 1 the no-image
				// message and finishes on OK, 2 the not-selected message, and 3 the connection
				// error. Any other ordinal leaves messageId at 0 and the listener null when the
				// dialog is built.
				switch (errorType2.ordinal()) {
				case 0:
					messageId = R.string.room_send_message_no_text_error;
					positiveListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog = null;
						}
					};
					break;
				case 1:
					messageId = R.string.room_send_message_no_image_error;
					positiveListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog = null;
							ShareActivity.this.finish();
						}
					};
					break;
				case 2:
					messageId = R.string.room_send_message_not_select_error;
					positiveListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog = null;
						}
					};
					break;
				case 3:
					messageId = R.string.connection_error_dialog_message;
					positiveListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog = null;
						}
					};
					break;
				}
				dialog = CommonVariable.getInstance().showConfirmDialog(ShareActivity.this, titleId, messageId, positiveListener);
				dialog.show();
			}
		};
		runOnUiThread(task);
	}

}
