/*
 * Shared app-wide state behind a lazily created singleton, covering three areas: storage paths and
 * file reads, writes and deletes through FileDataManager; dialogs (one progress spinner, a user
 * profile dialog and generic one- or two-button dialogs); and upkeep such as exception logs,
 * billing reset and moving downloaded files. Every storage family turns an id into a key with
 * FileDataManager.formatIdKey and slices that key into nested directories in its own order, so a
 * family's save, load, path and delete methods only reach the same file while they keep the same
 * slice order. Dialog state lives in fields: progressDialog with dialogActivity for the spinner,
 * and dialogHolder.dialog, which blocks a second user dialog while set. Most file methods catch
 * exceptions, print them, and return false or null instead of throwing.
 */
package com.veldevo.welvorix.android.task.main.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import app.util.AppUtils;
import app.billing.BillingConnection;
import app.billing.BillingHelper;
import app.billing2.BillingManager;
import app.billing2.BillingStub;
import app.db.SqliteWrapper;
import app.friend.invite.dialog.BlockClickListener;
import app.friend.invite.dialog.ChatClickListener;
import app.friend.invite.dialog.ConfirmClickListener;
import app.friend.invite.dialog.ProfileEditClickListener;
import app.friend.invite.dialog.DetailClickListener;
import app.friend.invite.dialog.DialogCancelListener;
import app.friend.invite.dialog.DismissClickListener;
import app.friend.invite.dialog.FavoriteClickListener;
import app.friend.invite.dialog.FileDataManager;
import app.friend.invite.dialog.FriendActionListener;
import app.friend.invite.dialog.RejectClickListener;
import app.friend.invite.dialog.RejectDialogHolder;
import app.friend.invite.dialog.RemoveClickListener;
import app.friend.invite.dialog.ReportClickListener;
import app.friend.invite.dialog.ResetClickListener;
import app.friend.invite.dialog.ToggleSectionClickListener;
import app.friend.invite.dialog.UnblockClickListener;
import app.ui.common.ShapeMaskRenderer;
import app.storage.Log;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.builder.ApplicationBuildManager;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.BillingLogic;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class CommonVariable {
	
	/**
	 * Built once, when the singleton is constructed, from the two arguments passed straight to
	 * AppUtils.createSoundPool.
	 */
	final public SoundPool soundPool = AppUtils.createSoundPool(6, 2);
	
	/**
	 * Public and not final, so code elsewhere can assign it directly; getInstance only creates an
	 * instance while this is null.
	 */
	static public CommonVariable instance;
	/**
	 * Synchronized so two threads racing on the first call cannot each build a separate instance,
	 * which would split the dialog and file state held in fields.
	 */
	static synchronized public CommonVariable getInstance() {
		if (instance == null) {
			instance = new CommonVariable();
		}
		return instance;
	}
	
	// ユーザーダイアログの保持
	public final RejectDialogHolder dialogHolder = new RejectDialogHolder();

	/**
	 * Never assigned in this class, so it stays null until something else sets it.
	 */
	public Handler handler;

	// 汎用ファイル管理
	public final FileDataManager fileStore = new FileDataManager();
	
	/**
	 * Removes everything stored for one room under Param and under Thumb, at room level with no
	 * post key, so all posts of the room go together; deleteParamThumbFiles does the same for a
	 * single post.
	 */
	public static void deleteImageFiles(final long roomId) {
		final String roomIdString = FileDataManager.formatIdKey(roomId);
		// 投稿メディアの削除
		// Param/a3f/249/278/17f/
		StringBuilder paramDirBuilder = AppUtils.newBuilderWith("Param/");
		// The key is sliced as [0,3), [6,9), [9,12) and then [3,6) last; saveParamData,
		// loadParamData and getParamPath use this same order, so changing it here alone would
		// leave files behind.
		AppUtils.appendSubstringSuffix(roomIdString, 0, 3, paramDirBuilder, "/");
		AppUtils.appendSubstringSuffix(roomIdString, 6, 9, paramDirBuilder, "/");
		AppUtils.appendSubstringSuffix(roomIdString, 9, 12, paramDirBuilder, "/");
		String paramDir = AppUtils.appendSubstring(roomIdString, 3, 6, paramDirBuilder);
		
		final String paramPath = AppUtils.getBaseDir() + paramDir;
		// Param is deleted with its whole subtree because saveParamData writes one directory per
		// post below this room path.
		FileDataManager.deleteRecursively(new File(paramPath));

		// 投稿メディアのサムネイル削除
		StringBuilder storageDirBuilder = new StringBuilder();
		storageDirBuilder.append("Thumb/");
		AppUtils.appendSubstringSuffix(roomIdString, 0, 3, storageDirBuilder, "/");
		AppUtils.appendSubstringSuffix(roomIdString, 6, 9, storageDirBuilder, "/");
		AppUtils.appendSubstringSuffix(roomIdString, 9, 12, storageDirBuilder, "/");
		final String storageDir = AppUtils.appendSubstring(roomIdString, 3, 6, storageDirBuilder);
		final String storagePath = AppUtils.getBaseDir() + storageDir;
		// Thumb goes through AppUtils.deleteFile instead of deleteRecursively, on a path built in
		// the same slice order as Param.
		AppUtils.deleteFile(storagePath);
	}
	
	/**
	 * Deletes the single Root file for a room, named by the full key inside directories built in
	 * the Root order [0,3), [8,10), [6,8), [3,6), the same order as saveRootData, loadRootBitmap
	 * and getRootPath.
	 */
	public static void deleteRootFile(final long roomId) {
		final String roomIdString = FileDataManager.formatIdKey(roomId);
		StringBuilder builder = AppUtils.newBuilderWith("Root/");
		AppUtils.appendSubstringSuffix(roomIdString, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdString, 8, 10, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdString, 6, 8, builder, "/");
		String dir = AppUtils.appendSubstring(roomIdString, 3, 6, builder);
		// The file path is the directory, a slash and the full key, built the same way as
		// getRootPath so both name the same file.
		final String filePath = AppUtils.appendWithAppName(new StringBuilder(), dir, "/", roomIdString);
		AppUtils.deleteFile(filePath);
	}

	/** プログレスダイアログの開始 */
	public void showProgressDialog(final Activity activity) {
		// 重複につき一度終了
		if (progressDialog != null) {
			// Passing null skips the activity match in dismissProgressDialog, so any earlier
			// spinner is closed even if it belongs to another activity, and at most one spinner
			// exists.
			dismissProgressDialog(null);
		}

		// Recorded so that dismissProgressDialog(activity) from another activity leaves this
		// spinner open.
		dialogActivity = activity;

		final LayoutInflater inflater = activity.getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.progress_dialog, null);
		
		final int accentColor = AppUtils.resolveThemeColor(activity.getTheme(), R.attr.colorAccent);
		
		ProgressBar mProgress = dialogView.findViewById(R.id.progress_bar);
		//プログレスバーのカラーを変更する
		mProgress.getIndeterminateDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(dialogView);
		// Back press and outside taps cannot close it; only dismissProgressDialog does.
		builder.setCancelable(false);

		progressDialog = builder.create();
		// 背景を透明にする
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The transparent window background leaves just the tinted progress_dialog layout visible.
		progressDialog.show();
	}

	// =============================================================================================
	// ファイル関連
	// =============================================================================================
	
	/** ユーザーウィンドウデータの保存 */
	public boolean saveWindowData(long id, byte[] data) {
		// Window files use the slice order [0,3), [9,12), [6,9), [3,6), the full key as file name,
		// and no matching loader here.
		final String idStr = FileDataManager.formatIdKey(id);
		StringBuilder builder = AppUtils.newBuilderWith("Window/");
		boolean result = false;
		AppUtils.appendSubstringSuffix(idStr, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(idStr, 9, 12, builder, "/");
		AppUtils.appendSubstringSuffix(idStr, 6, 9, builder, "/");
		final String dir = AppUtils.appendSubstring(idStr, 3, 6, builder);
		try {
			// Stays false when writeFile throws, so callers only see success or failure.
			result = fileStore.writeFile(dir, idStr, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/** ユーザー汎用ファイルの保存 */
	public boolean saveUtilData(long id, byte[] data) {
		// Util uses two-character slices [6,8) and [8,10), so only the first ten key characters
		// shape the directories; loadUtilBitmap and getUtilPath must use the same order to find
		// the file.
		final String idStr = FileDataManager.formatIdKey(id);
		StringBuilder builder = AppUtils.newBuilderWith("Util/");
		boolean result = false;
		AppUtils.appendSubstringSuffix(idStr, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(idStr, 6, 8, builder, "/");
		AppUtils.appendSubstringSuffix(idStr, 8, 10, builder, "/");
		final String dir = AppUtils.appendSubstring(idStr, 3, 6, builder);
		try {
			result = fileStore.writeFile(dir, idStr, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/** ユーザー汎用ファイルの取得 */
	public Bitmap loadUtilBitmap(long id) {
		// Returns null when the file is missing or reading throws; the user dialog then falls back
		// to createColorIcon, which also saves a new icon here.
		Bitmap bitmap = null;
		final String idStr = FileDataManager.formatIdKey(id);
		StringBuilder builder = AppUtils.newBuilderWith("Util/");
		AppUtils.appendSubstringSuffix(idStr, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(idStr, 6, 8, builder, "/");
		AppUtils.appendSubstringSuffix(idStr, 8, 10, builder, "/");
		final String dir = AppUtils.appendSubstring(idStr, 3, 6, builder);
		try {
			bitmap = fileStore.readBitmap(dir, idStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Shortcut that shows the user dialog with no report section, no recommended layout and all
	 * action buttons kept.
	 */
	public void showUserDialog(final Activity activity, final UserData data, final int type, final FriendActionListener listener) {
		showUserDialogWithOptions(activity, data, type, listener, false,  false, false);
	}

	/**
	 * Builds and shows the profile dialog once: the logged-in user (or id -1) gets the
	 * main_user_dialog layout filled from MainUserData, and anyone else gets a layout chosen by
	 * type (0, 1 or 2) filled from data and the local database. Every button gets a listener from
	 * the dialog package carrying dialogHolder, listener and usually data. The three flags hide
	 * the report section, the recommended layout and the action row.
	 */
	public void showUserDialogWithOptions
			(
					final Activity activity,
					final UserData data,
					final int type,
					final FriendActionListener listener,
					//--------------------------------
					final boolean addHarmfulMethod,
					final boolean addMyReview,
					final boolean hideButtons
			) {

		// The shared holder is the only state between calls; the click and cancel listeners
		// receive it too.
		final RejectDialogHolder sender = dialogHolder;

		// The tint comes from the logged-in user's id, not from data, so the edit icon keeps the
		// same colour whichever profile is opened.
		final COLOR_TYPE  colorType = getColorType(MainUserData.getInstance().userId);
		final int baseColor = getColorValue(colorType);

		// While a dialog is stored in the holder, every call does nothing; this method never
		// clears the field, so a new dialog can only open after something else resets
		// dialogHolder.dialog.
		if (sender.dialog == null) {
			final LayoutInflater inflater = activity.getLayoutInflater();
			final View dialogView;

			// An id of -1 is treated like the logged-in user, and that branch reads name, nickname
			// and icon from MainUserData instead of data.
			if (data.getId() == MainUserData.getInstance().userId || data.getId() == -1) {

				dialogView = inflater.inflate(R.layout.main_user_dialog, null);

				ImageView imageView;
				//共通データの入力
				{
					//編集アイコン
					imageView = dialogView.findViewById(R.id.profileEditIcon);
					final Drawable icon = AppCompatResources.getDrawable(activity, R.drawable.profile_edit);
					icon.setColorFilter(baseColor, PorterDuff.Mode.SRC_ATOP);
					imageView.setImageDrawable(icon);

					{
						View editButton = dialogView.findViewById(R.id.profileEditButton);
						editButton.setOnClickListener(new ProfileEditClickListener(sender, listener));
					}
				}
				{
					//ユーザー名
					final String userName = MainUserData.getInstance().name;
					final long userId = MainUserData.getInstance().userId;
					final TextView side_nav_head = dialogView.findViewById(R.id.friendName);
					side_nav_head.setText(userName);
					// -------------------------------------------------
					//自己紹介
					final String bio = MainUserData.getInstance().nickname;
					TextView bioTextView = dialogView.findViewById(R.id.friendComment);
					bioTextView.setText(bio);
					// -------------------------------------------------
					//ユーザーアイコン
					Bitmap userBitmap = CommonVariable.getInstance().loadUtilBitmap(userId);
					if (userBitmap == null) {
						// createColorIcon also saves the generated icon under Util, so later calls
						// load it instead of drawing again.
						userBitmap = CommonVariable.getInstance().createColorIcon(userId, userName);
					}


					ImageView iconImageView = dialogView.findViewById(R.id.friendIcon);
					iconImageView.setImageBitmap(userBitmap);

				}
			}
			//メンバー
			else
			{
				// Any type other than 0, 1 or 2 returns at the default case before a dialog is
				// built, leaving the holder empty.
				switch (type) {
					case 1: {
						dialogView = inflater.inflate(R.layout.friend_not_dialog, null);
						// フレンド申請の場所
						Button button = dialogView.findViewById(R.id.requestButton);
						button.setOnClickListener(new DetailClickListener(sender, listener, data));

						// 不在フラグ
						button = dialogView.findViewById(R.id.unshowButton);
						button.setOnClickListener(new ChatClickListener(sender, listener, data));

						// おすすめ表示
						if (!addMyReview) {
							// The recommended layout appears only when addMyReview is true, and
							// only in the type 1 layout.
							dialogView.findViewById(R.id.recommendedLayout).setVisibility(View.GONE);
						}

						// For a friend marked hidden in the database, the reject text changes and
						// the reject button is disabled with no listener; otherwise it opens
						// ConfirmClickListener.
						boolean isRejected = SqliteWrapper.getInstance().isFriendHidden(activity, data.getId());
						if (isRejected) {
							TextView textView = dialogView.findViewById(R.id.friendReject);
							textView.setText(R.string.friend_dialog_rejecting);

							button = dialogView.findViewById(R.id.rejectButton);
							button.setEnabled(false);
						} else {
							button = dialogView.findViewById(R.id.rejectButton);
							button.setOnClickListener(new ConfirmClickListener(sender, activity, data, listener));
						}

						// Hiding actionLayout removes the row of action buttons but leaves name,
						// comment and icon visible.
						if (hideButtons) {
							dialogView.findViewById(R.id.actionLayout).setVisibility(View.GONE);
						}
					}
					break;
					case 0: {
						// Icons in this layout are tinted with the theme's primary colour; the pin
						// uses gray when the friend is not a favourite.
						final SqliteWrapper wrapper = SqliteWrapper.getInstance();
						final int iconColor = AppUtils.resolveThemeColor(activity.getTheme(), R.attr.colorPrimary);
						final int unfollowColor = ContextCompat.getColor(activity.getApplicationContext(), R.color.gray);

						dialogView = inflater.inflate(R.layout.friend_dialog, null);

						ImageView imageView;
						// アイコンの設置
						//ピン
						ImageButton pinButton = dialogView.findViewById(R.id.friendFavoriteButton);
						//ドロワブルの作成
						Drawable favI = AppCompatResources.getDrawable(activity, R.drawable.favorite_pin);
						// Two separate drawables of the same pin get different tints, and both go
						// to FavoriteClickListener so it can swap the image when the favourite
						// state changes.
						Drawable unfolI = AppCompatResources.getDrawable(activity, R.drawable.favorite_pin);
						//色の変更
						favI.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
						unfolI.setColorFilter(unfollowColor, PorterDuff.Mode.SRC_ATOP);

						// The first image reflects the favourite flag stored in the database when
						// the dialog opens.
						Drawable drawable = wrapper.isFriendFavorite(activity, data.getId()) ? favI : unfolI;
						pinButton.setImageDrawable(drawable);

						// クリックイベント追加
						pinButton.setOnClickListener(
								new FavoriteClickListener(sender, wrapper, activity, data, pinButton, favI, unfolI));

						imageView = dialogView.findViewById(R.id.invitationIcon);
						final Drawable icon = AppCompatResources.getDrawable(activity, R.drawable.profile_invite);
						icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
						imageView.setImageDrawable(icon);

						// 招待リンク
						View actionButton = dialogView.findViewById(R.id.invitationButton);
						actionButton.setOnClickListener(new RemoveClickListener(sender, listener, data));

						imageView = dialogView.findViewById(R.id.chatIcon);
						final Drawable privateIcon = AppCompatResources.getDrawable(activity, R.drawable.profile_private);
						privateIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
						imageView.setImageDrawable(privateIcon);

						actionButton = dialogView.findViewById(R.id.chatButton);
						actionButton.setOnClickListener(new BlockClickListener(sender, listener, data));

						imageView = dialogView.findViewById(R.id.callPhoneIcon);
						final Drawable phoneIcon = AppCompatResources.getDrawable(activity, R.drawable.profile_phone);
						phoneIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
						imageView.setImageDrawable(phoneIcon);

						actionButton = dialogView.findViewById(R.id.callPhoneButton);
						actionButton.setOnClickListener(new UnblockClickListener(sender, listener, data));

						// 編集メニュー
						actionButton = dialogView.findViewById(R.id.editNickNameButton);
						actionButton.setOnClickListener(new ReportClickListener(sender, listener, data));

						FrameLayout unfollowLayout = dialogView.findViewById(R.id.unfollowLayout);
						// The unfollow area is always hidden in the type 0 layout, whatever the
						// flags say.
						unfollowLayout.setVisibility(View.GONE);

						boolean isRejected = SqliteWrapper.getInstance().isFriendHidden(activity, data.getId());
						if (isRejected) {
							final TextView textView = dialogView.findViewById(R.id.friendReject);
							textView.setText(R.string.friend_dialog_rejecting);

							Button button = dialogView.findViewById(R.id.rejectButton);
							button.setEnabled(false);
						} else {
							Button button = dialogView.findViewById(R.id.rejectButton);
							// Type 0 wires RejectClickListener, where type 1 wires
							// ConfirmClickListener to the same button id.
							button.setOnClickListener(new RejectClickListener(sender, activity, data, listener));
						}

						if (hideButtons) {
							dialogView.findViewById(R.id.actionLayout).setVisibility(View.GONE);
						}
					}
					break;
					case 2: {
						dialogView = inflater.inflate(R.layout.friend_block_dialog, null);

						Button button = dialogView.findViewById(R.id.seeRejectButton);
						button.setOnClickListener(new DismissClickListener(sender, listener));
					}
					break;
					default: {
						// Returning here skips the builder, so no dialog is shown and
						// dialogHolder.dialog stays null.
						return;
					}
				}
				//共通データの入力
				//ニックネーム
				{
					// A stored nickname takes priority; an empty one falls back to the name
					// carried in data.
					String name = SqliteWrapper.getInstance().getNickName(activity, data.getId(), false);
					if (name.isEmpty()) {
						name = data.getName();
					}

					final TextView text = dialogView.findViewById(R.id.friendName);
					text.setText(name);

					// -------------------------------------------------
					//自己紹介
					String bio = data.getSelfIntro();
					TextView textView =  dialogView.findViewById(R.id.friendComment);
					textView.setText(bio);

					// アイコンセット
					Bitmap bitmap = CommonVariable.getInstance().loadUtilBitmap(data.getId());
					if (bitmap == null) {
						// The fallback icon takes its initial from the shown name, so a nickname's
						// first character is used when one exists; the icon is saved, so it stays
						// even if the name changes later.
						bitmap = CommonVariable.getInstance().createColorIcon(data.getId(), name);
					}
					ImageView friendIcon = dialogView.findViewById(R.id.friendIcon);
					friendIcon.setImageBitmap(bitmap);

				}
				//共通データの入力
				//通報
				{
					final Button button = dialogView.findViewById(R.id.reportButton);
					// The report button exists in every member layout and always gets
					// ResetClickListener.
					button.setOnClickListener(new ResetClickListener(sender, listener, data));
				}
				//------------------------------------------
				{
					LinearLayout reportLayout = dialogView.findViewById(R.id.negativeLayout);
					ImageView toggleImageView = dialogView.findViewById(R.id.negativeIcon);

					Drawable openIcon = AppCompatResources.getDrawable(activity, R.drawable.news_open);
					int colorValue = ContextCompat.getColor(activity.getApplicationContext(), R.color.gray);
					openIcon.setColorFilter(colorValue, PorterDuff.Mode.SRC_ATOP);

					Drawable closeIcon = AppCompatResources.getDrawable(activity, R.drawable.news_close);
					colorValue = ContextCompat.getColor(activity.getApplicationContext(), R.color.gray);
					closeIcon.setColorFilter(colorValue, PorterDuff.Mode.SRC_ATOP);

					// The section starts with the open icon; the toggle listener gets closeIcon
					// before openIcon and swaps between them as it shows or hides negativeLayout.
					toggleImageView.setImageDrawable(openIcon);

					View button = dialogView.findViewById(R.id.negativeButton);
					button.setOnClickListener(new ToggleSectionClickListener(sender, reportLayout, toggleImageView, closeIcon, openIcon));

					// Without addHarmfulMethod, types 0 and 1 hide the whole reportLayout, while
					// type 2 hides the toggle button row and the collapsible negativeLayout
					// instead.
					if (!addHarmfulMethod) {
						if (type != 2) {
							dialogView.findViewById(R.id.reportLayout).setVisibility(View.GONE);
						} else {
							dialogView.findViewById(R.id.negativeButtonLayout).setVisibility(View.GONE);
							reportLayout.setVisibility(View.GONE);
						}
					}
				}
			}
			//------------------------------------------------------------------


			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(dialogView);

			//キャンセル時の処理
			builder.setOnCancelListener(new DialogCancelListener(sender, listener));

			// Stored in the holder before show, which is what makes the guard at the top refuse a
			// second dialog.
			sender.dialog = builder.create();
			sender.dialog.getWindow().setWindowAnimations(R.style.AlphaEnterDialog_Animation);

			sender.dialog.show();
		}
	}

	/** Todoファイルの取得 */
	public byte[] loadTodoData(long roomId, String roomIndex) {
		byte[] bytes = null;
		final String roomIdStr = FileDataManager.formatIdKey(roomId);
		StringBuilder builder = AppUtils.newBuilderWith("Todo/");
		AppUtils.appendSubstringSuffix(roomIdStr, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 6, 9, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 9, 12, builder, "/");
		final String dir = AppUtils.appendSubstring(roomIdStr, 3, 6, builder);
		try {
			bytes = fileStore.readFileData(dir, roomIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * The current spinner, or null when none is showing; showProgressDialog and
	 * dismissProgressDialog keep this and dialogActivity set or cleared together.
	 */
	public Dialog progressDialog = null;
	/**
	 * The activity that opened the spinner, kept only so dismissProgressDialog can ignore requests
	 * from other activities.
	 */
	public Activity dialogActivity = null ;
	
	/** ルートフォルダの画像の取得 */
	public Bitmap loadRootBitmap(long id) {
		// Reads the Root file written by saveRootData, with the full key as file name; returns
		// null if it is missing or reading throws.
		Bitmap bitmap = null;
		final String idStr = FileDataManager.formatIdKey(id);
		StringBuilder builder = AppUtils.newBuilderWith("Root/");
		AppUtils.appendSubstringSuffix(idStr, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(idStr, 8, 10, builder, "/");
		AppUtils.appendSubstringSuffix(idStr, 6, 8, builder, "/");
		final String dir = AppUtils.appendSubstring(idStr, 3, 6, builder);
		try {
			bitmap = fileStore.readBitmap(dir, idStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Builds the path of the Util file for an id in the same slice order as saveUtilData, without
	 * touching the disk.
	 */
	public String getUtilPath(long fileId) {
		final String idStr = FileDataManager.formatIdKey(fileId);
		StringBuilder builder = AppUtils.newBuilderWith("Util/");
		AppUtils.appendSubstringSuffix(idStr, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(idStr, 6, 8, builder, "/");
		AppUtils.appendSubstringSuffix(idStr, 8, 10, builder, "/");
		final String dir = AppUtils.appendSubstring(idStr, 3, 6, builder);
		return AppUtils.appendWithAppName(new StringBuilder(), dir, "/", idStr);
	}
	
	/** Timeフォルダのファイルの取得 */
	public byte[] loadTimeData(long roomId, String index) {
		// Same directory layout as loadTodoData under Time, reading the entry named by index; null
		// on failure.
		byte[] bytes = null;
		final String roomIdStr = FileDataManager.formatIdKey(roomId);
		StringBuilder builder = AppUtils.newBuilderWith("Time/");
		AppUtils.appendSubstringSuffix(roomIdStr, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 6, 9, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 9, 12, builder, "/");
		final String dir = AppUtils.appendSubstring(roomIdStr, 3, 6, builder);
		try {
			bytes = fileStore.readFileData(dir, index);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}
	
	/** ルームフォルダへのデータ保存 */
	public boolean saveRootData(long id, byte[] data) {
		// Writes one Root file per id in the [0,3), [8,10), [6,8), [3,6) order that deleteRootFile
		// and getRootPath rebuild.
		final String idStr = FileDataManager.formatIdKey(id);
		StringBuilder builder = AppUtils.newBuilderWith("Root/");
		boolean result = false;
		AppUtils.appendSubstringSuffix(idStr, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(idStr, 8, 10, builder, "/");
		AppUtils.appendSubstringSuffix(idStr, 6, 8, builder, "/");
		final String dir = AppUtils.appendSubstring(idStr, 3, 6, builder);
		try {
			result = fileStore.writeFile(dir, idStr, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/** ユーザーコンテンツデータの保存 */
	public boolean saveContentData(long id, byte[] data) {
		// Content shares the Window slice order [0,3), [9,12), [6,9), [3,6) and has no loader or
		// deleter here.
		final String idStr = FileDataManager.formatIdKey(id);
		StringBuilder builder = AppUtils.newBuilderWith("Content/");
		boolean result = false;
		AppUtils.appendSubstringSuffix(idStr, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(idStr, 9, 12, builder, "/");
		AppUtils.appendSubstringSuffix(idStr, 6, 9, builder, "/");
		final String dir = AppUtils.appendSubstring(idStr, 3, 6, builder);
		try {
			result = fileStore.writeFile(dir, idStr, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/** ユーザーパラメータデータの保存 */
	public boolean saveParamData(long roomId, int postId, String filename, byte[] data) {
		// Writes under a per-post directory: the room slices, each ending in a slash, followed by
		// the post key, with filename as the file inside it.
		final String postIdStr = FileDataManager.formatIdKey(postId);
		final String roomIdStr = FileDataManager.formatIdKey(roomId);
		StringBuilder builder = AppUtils.newBuilderWith("Param/");
		boolean result = false;
		AppUtils.appendSubstringSuffix(roomIdStr, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 6, 9, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 9, 12, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 3, 6, builder, "/");
		// Unlike the room-only families, the post key becomes a directory, so one post can hold
		// several named files.
		final String dir = builder.append(postIdStr).toString();
		try {
			result = fileStore.writeFile(dir, filename, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Deletes one post's Param directory tree and its Thumb entry, built from the same room slices
	 * plus post key as saveParamData; migrateDownloadDir calls it after moving a file.
	 */
	public static void deleteParamThumbFiles(long roomId, int postId) {
		final String postIdStr = FileDataManager.formatIdKey(postId);
		final String roomIdStr = FileDataManager.formatIdKey(roomId);
		// 投稿メディアの削除
		// Param/a3f/249/278/17f/
		StringBuilder paramDirBuilder = AppUtils.newBuilderWith("Param/");
		AppUtils.appendSubstringSuffix(roomIdStr, 0, 3, paramDirBuilder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 6, 9, paramDirBuilder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 9, 12, paramDirBuilder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 3, 6, paramDirBuilder, "/");
		paramDirBuilder.append(postIdStr);
		final String paramDir = paramDirBuilder.toString();

		final String paramPath = AppUtils.getBaseDir() + paramDir;
		FileDataManager.deleteRecursively(new File(paramPath));

		// 投稿メディアのサムネイル削除
		// Thumb/a3f/249/278/17f/
		StringBuilder dirBuilder = new StringBuilder();
		dirBuilder.append("Thumb/");
		AppUtils.appendSubstringSuffix(roomIdStr, 0, 3, dirBuilder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 6, 9, dirBuilder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 9, 12, dirBuilder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 3, 6, dirBuilder, "/");
		dirBuilder.append(postIdStr);
		final String dir = dirBuilder.toString();
		final String thumbPath = AppUtils.getBaseDir() + dir;
		AppUtils.deleteFile(thumbPath);
	}
	
	/**
	 * Reads the entry named by the post key directly inside the room's Param directory, with no
	 * per-post subdirectory and no file name; returns null when reading throws.
	 */
	public byte[] loadParamData(long roomId, int postId) {
		byte[] bytes = null;
		final String postIdStr = FileDataManager.formatIdKey(postId);
		final String roomIdStr = FileDataManager.formatIdKey(roomId);
		StringBuilder builder = AppUtils.newBuilderWith("Param/");
		AppUtils.appendSubstringSuffix(roomIdStr, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 6, 9, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 9, 12, builder, "/");
		final String dir = AppUtils.appendSubstring(roomIdStr, 3, 6, builder);
		try {
			bytes = fileStore.readFileData(dir, postIdStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	// -------------------------------------------------------------------------------------
	// 個別ファイル
	// -------------------------------------------------------------------------------------
	
	public String getRootPath(long roomId) {
		// Same layout as saveRootData and deleteRootFile, returned as a path without checking that
		// the file exists.
		final String roomIdStr = FileDataManager.formatIdKey(roomId);
		StringBuilder builder = AppUtils.newBuilderWith("Root/");
		AppUtils.appendSubstringSuffix(roomIdStr, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 8, 10, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 6, 8, builder, "/");
		final String dir = AppUtils.appendSubstring(roomIdStr, 3, 6, builder);
		return AppUtils.appendWithAppName(new StringBuilder(), dir, "/", roomIdStr);
	}
	
	/**
	 * Path counterpart of loadTimeData: the room's Time directory plus index as file name.
	 */
	public String getTimePath(long roomId, String index) {
		final String roomIdStr = FileDataManager.formatIdKey(roomId);
		StringBuilder builder = AppUtils.newBuilderWith("Time/");
		AppUtils.appendSubstringSuffix(roomIdStr, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 6, 9, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 9, 12, builder, "/");
		final String dir = AppUtils.appendSubstring(roomIdStr, 3, 6, builder);
		return AppUtils.appendWithAppName(new StringBuilder(), dir, "/", index);
	}
	
	/**
	 * Filter paths follow the Param layout, with the media key as the last directory and
	 * filterName as the file.
	 */
	public String getFilterPath(long roomId, int mediaId, String filterName) {
		final String mediaIdStr = FileDataManager.formatIdKey(mediaId);
		final String roomIdStr = FileDataManager.formatIdKey(roomId);
		StringBuilder builder = AppUtils.newBuilderWith("Filter/");
		AppUtils.appendSubstringSuffix(roomIdStr, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 6, 9, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 9, 12, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 3, 6, builder, "/");
		final String dir = builder.append(mediaIdStr).toString();
		return AppUtils.appendWithAppName(new StringBuilder(), dir, "/", filterName);
	}

	/**
	 * Path counterpart of saveParamData, naming fileName inside the post's directory.
	 */
	public String getParamPath(long roomId, int postId, String fileName) {
		final String postIdStr = FileDataManager.formatIdKey(postId);
		final String roomIdStr = FileDataManager.formatIdKey(roomId);
		StringBuilder builder = AppUtils.newBuilderWith("Param/");
		AppUtils.appendSubstringSuffix(roomIdStr, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 6, 9, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 9, 12, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 3, 6, builder, "/");
		final String dir = builder.append(postIdStr).toString();
		return AppUtils.appendWithAppName(new StringBuilder(), dir, "/", fileName);
	}
	
	// -------------------------------------------------------------------------------------
	// ユーティリティ
	// -------------------------------------------------------------------------------------
	public static String getServicePath(long roomId, int postId, byte serviceId) {
		// Builds a relative path for a service file; id 8 skips the room slices, so every room
		// shares "ServiceI/" followed by the post key.
		final StringBuilder builder = new StringBuilder();
		final String roomIdStr = FileDataManager.formatIdKey(roomId);
		final String postIdStr = FileDataManager.formatIdKey(postId);
		// サービスID 8 はルームごとのフォルダを持たない
		if (serviceId == 8) {
			// No slash is appended here; the shared append after the if/else supplies it for both
			// branches.
			builder.append("ServiceI");
		} else {
			builder.append("ServiceF/");
			AppUtils.appendSubstringSuffix(roomIdStr, 0, 3, builder, "/");
			AppUtils.appendSubstringSuffix(roomIdStr, 9, 12, builder, "/");
			AppUtils.appendSubstringSuffix(roomIdStr, 6, 9, builder, "/");
			// Called for its effect on builder only; the returned string is not needed because
			// builder already holds the text.
			AppUtils.appendSubstring(roomIdStr, 3, 6, builder);
		}
		builder.append("/");
		builder.append(postIdStr);
		return builder.toString();
	}

	/** アイコン背景色の種類 */
	public enum COLOR_TYPE {
		RED,
		ORANGE,
		YELLOW,
		GREEN,
		CYAN,
		BLUE,
		PURPLE
	}

	/**
	 * Derives a stable colour from the last two decimal digits of an id, with checks in order:
	 * multiples of 10, then fixed lists, then multiples of 4, then 3. Examples: 40 gives ORANGE
	 * though also divisible by 4, 117 gives CYAN, 99 gives BLUE, 12 gives GREEN before the 3
	 * check, 9 gives RED, 11 gives YELLOW.
	 */
	public final COLOR_TYPE getColorType(long userId) {
		// Java's remainder keeps the sign, so a negative id such as -1 gives -1, which fails every
		// check and ends as YELLOW.
		int idx = (int) (userId % 100);
		if (idx % 10 == 0) {
			return COLOR_TYPE.ORANGE;
		} else if (idx == 17 || idx == 29 || idx == 43 || idx == 53 || idx == 83) {
			return COLOR_TYPE.CYAN;
		} else if (idx == 99) {
			return COLOR_TYPE.BLUE;
		} else if (idx == 7 || idx == 13 || idx == 19 || idx == 23 || idx == 31 || idx == 37
				|| idx == 59 || idx == 61 || idx == 89 || idx == 97) {
			return COLOR_TYPE.PURPLE;
		} else if (idx % 4 == 0) {
			return COLOR_TYPE.GREEN;
		} else if (idx % 3 == 0) {
			return COLOR_TYPE.RED;
		} else {
			return COLOR_TYPE.YELLOW;
		}
	}

	/**
	 * Maps each colour type to a fixed RGB value used for icon backgrounds and the edit icon tint;
	 * a null argument makes the enum switch throw a NullPointerException.
	 */
	public final int getColorValue(COLOR_TYPE colorType) {
		switch (colorType) {
			case RED:
				return Color.rgb(218, 72, 66);
			case GREEN:
				return Color.rgb(47, 208, 67);
			case YELLOW:
				return Color.rgb(232, 209, 30);
			case BLUE:
				return Color.rgb(78, 128, 217);
			case PURPLE:
				return Color.rgb(198, 91, 221);
			case ORANGE:
				return Color.rgb(241, 131, 0);
			case CYAN:
				return Color.rgb(32, 204, 223);
		}
		// Reached only if COLOR_TYPE gains a constant not listed in the switch.
		return 0;
	}

	// =============================================================================================
	// 汎用ファイル
	// =============================================================================================
	
	/** システム共通ファイルの保存 */
	public boolean saveSystemData(final Context context, long roomId, int postId, byte[] data) {
		// Uses the Window-style order [0,3), [9,12), [6,9), [3,6) with the post key as file name,
		// writing through saveEncryptedFile with context; loadSystemBitmap and
		// loadScaledSystemBitmap read this same location.
		final String postIdStr = FileDataManager.formatIdKey(postId);
		final String roomIdStr = FileDataManager.formatIdKey(roomId);
		StringBuilder builder = AppUtils.newBuilderWith("System/");
		boolean result = false;
		AppUtils.appendSubstringSuffix(roomIdStr, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 9, 12, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 6, 9, builder, "/");
		final String dir = AppUtils.appendSubstring(roomIdStr, 3, 6, builder);
		try {
			result = fileStore.saveEncryptedFile(context, dir, postIdStr, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean saveSupplyData(long fileId, int postId, byte[] data) {
		// Supply starts with slice [6,9) before [0,3), an order no other family here uses, so any
		// code rebuilding Supply paths must match it.
		final String postIdStr = FileDataManager.formatIdKey(postId);
		final String fileIdStr = FileDataManager.formatIdKey(fileId);
		StringBuilder builder = AppUtils.newBuilderWith("Supply/");
		AppUtils.appendSubstringSuffix(fileIdStr, 6, 9, builder, "/");
		boolean result = false;
		AppUtils.appendSubstringSuffix(fileIdStr, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(fileIdStr, 9, 12, builder, "/");
		final String dir = AppUtils.appendSubstring(fileIdStr, 3, 6, builder);
		try {
			result = fileStore.writeFile(dir, postIdStr, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/** 画像をギャラリーに保存する */
	public boolean saveImageToGallery(final Context context, byte[] data) {
		// Names the image from the current time: a yyyyMM directory and a ddHHmmss file plus .jpg,
		// so two saves within the same second get the same name.
		final Calendar calendar = Calendar.getInstance();
		final SimpleDateFormat dirFormat = new SimpleDateFormat("yyyyMM", Locale.getDefault());
		final SimpleDateFormat fileFormat = new SimpleDateFormat("ddHHmmss", Locale.getDefault());
		final String dirName = dirFormat.format(calendar.getTime());
		final String fileName = fileFormat.format(calendar.getTime()) + ".jpg";
		boolean result;
		try {
			// Below API level 29 the bytes go through saveImageToExternalStorage and its own
			// result; from 29 on, through saveImageToMediaStore.
			if (Build.VERSION.SDK_INT < 29) {
				result = fileStore.saveImageToExternalStorage(context, dirName, fileName, data);
			} else {
				fileStore.saveImageToMediaStore(context, dirName, fileName, data);
				// The MediaStore path returns nothing, so success here only means it did not
				// throw.
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	// =============================================================================================
	// 状態フラグ
	// =============================================================================================
	
	public static String getFcmToken(Context context) {
		// Returns null when no token has been stored under fcm_token.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("fcm_token", null);
	}

	/**
	 * Closes the spinner opened by showProgressDialog; a non-null activity only closes it when it
	 * is the activity that opened it, and null closes it whatever opened it.
	 */
	public void dismissProgressDialog(Activity activity) {
		if (activity != null && dialogActivity != activity) {
			return;
		}
		
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Both references are cleared even when the dialog was no longer showing, so the next
			// showProgressDialog starts fresh and the old activity is no longer held.
			progressDialog = null;
			dialogActivity = null;
		}
	}
	
	// =============================================================================================
	// ダイアログ関連
	// =============================================================================================

	public AlertDialog showConfirmDialog(final Activity activity, final int title_id, final int message_id, final View.OnClickListener listener) {
		// Single-button variant: a null cancel listener hides the negative button, and with no
		// cancel listener the dialog cannot be closed by back press. Despite the name, the dialog
		// is only built and returned; the caller must call show().
		return showTwoButtonDialogWithCancel(activity, title_id, message_id, listener, null, null);
	}

	public AlertDialog showConfirmDialogWithCancel(final Activity activity, final int title_id, final int message_id, final View.OnClickListener listener, final DialogInterface.OnCancelListener onCancelListener) {
		return showTwoButtonDialogWithCancel(activity, title_id, message_id, listener, null, onCancelListener);
	}

	public AlertDialog showTwoButtonDialog(final Activity activity, final int title_id, final int message_id, final View.OnClickListener confirmListener, final View.OnClickListener cancelListener) {
		return showTwoButtonDialogWithCancel(activity, title_id, message_id, confirmListener, cancelListener, null);
	}
	
	/**
	 * Fixes the button labels to the OK and cancel strings and passes everything on to
	 * buildNormalDialog.
	 */
	public AlertDialog showTwoButtonDialogWithCancel(final Activity activity, final int title_id, final int message_id, final View.OnClickListener confirmListener, final View.OnClickListener cancelListener, final DialogInterface.OnCancelListener onCancelListener) {

		return buildNormalDialog(activity, title_id, message_id,
									R.string.decision_ok, confirmListener,
									R.string.decision_cancel, cancelListener,
									onCancelListener);
	}
	
	/**
	 * Inflates normal_dialog into a new AlertDialog and returns it unshown; a title id of 0 hides
	 * the title, and each button appears only when its listener is non-null. If both listeners and
	 * onCancelListener are null, the user has no way to close the dialog, so the caller must
	 * dismiss it.
	 */
	public AlertDialog buildNormalDialog(final Activity activity,
												 final int title_id,
												 final int message_id,
												 //ポジティブボタン
												 final int positive_id,
												 final View.OnClickListener confirmListener,
												 //ネガティブボタン
												 final int negative_id,
												 final View.OnClickListener cancelListener,
												 final DialogInterface.OnCancelListener onCancelListener) {


		// Created before the listeners so each click handler can capture and dismiss this same
		// instance.
		final AlertDialog dialogInstance = new AlertDialog.Builder(activity).create();
		final View dialogView = activity.getLayoutInflater().inflate(R.layout.normal_dialog, null);


		final TextView titleTextView = dialogView.findViewById(R.id.title);
		if (title_id != 0) {
			titleTextView.setText(title_id);
			titleTextView.setVisibility(View.VISIBLE);
		} else {
			titleTextView.setVisibility(View.GONE);
		}

		final TextView messageView = dialogView.findViewById(R.id.message);
		messageView.setText(message_id);

		final Button positiveButton = dialogView.findViewById(R.id.positiveButton);
		if (confirmListener != null) {
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// Dismissing first closes this dialog before the caller's code runs, so a
					// listener that opens another dialog does not stack on top of it.
					dialogInstance.dismiss();
					confirmListener.onClick(view);
				}
			});
			//文字の変更
			positiveButton.setText(positive_id);

			positiveButton.setVisibility(View.VISIBLE);
		} else {
			positiveButton.setVisibility(View.GONE);
		}

		final Button negativeButton = dialogView.findViewById(R.id.negativeButton);
		if (cancelListener != null) {
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					dialogInstance.dismiss();
					cancelListener.onClick(view);
				}
			});
			//文字の変更
			negativeButton.setText(negative_id);

			negativeButton.setVisibility(View.VISIBLE);
		} else {
			negativeButton.setVisibility(View.GONE);
		}

		// Without a cancel listener the dialog is made non-cancelable, forcing the user to pick a
		// visible button.
		if (onCancelListener != null) {
			dialogInstance.setOnCancelListener(onCancelListener);
		} else {
			dialogInstance.setCancelable(false);
		}

		dialogInstance.setView(dialogView);
		return dialogInstance;
	}

	/**
	 * Same as buildNormalDialog but the message is styled text, and the button labels are not
	 * changed, so they keep the text from normal_dialog.
	 */
	public AlertDialog buildSpannedDialog(final Activity activity, final int title_id, final Spanned message_text, final View.OnClickListener confirmListener, final View.OnClickListener cancelListener, final DialogInterface.OnCancelListener onCancelListener) {
		final AlertDialog dialogInstance = new AlertDialog.Builder(activity).create();
		final View dialogView = activity.getLayoutInflater().inflate(R.layout.normal_dialog, null);

		final TextView titleTextView = dialogView.findViewById(R.id.title);
		if (title_id != 0) {
			//タイトルの文字の変更
			titleTextView.setText(title_id);
			titleTextView.setVisibility(View.VISIBLE);
		} else {
			titleTextView.setVisibility(View.GONE);
		}
		
		final TextView messageView = dialogView.findViewById(R.id.message);
		messageView.setText(message_text);

		final Button positiveButton = dialogView.findViewById(R.id.positiveButton);
		if (confirmListener != null) {
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					dialogInstance.dismiss();
					confirmListener.onClick(view);
				}
			});
			positiveButton.setVisibility(View.VISIBLE);
		} else {
			positiveButton.setVisibility(View.GONE);
		}

		final Button negativeButton = dialogView.findViewById(R.id.negativeButton);
		if (cancelListener != null) {
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					dialogInstance.dismiss();
					cancelListener.onClick(view);
				}
			});
			negativeButton.setVisibility(View.VISIBLE);
		} else {
			negativeButton.setVisibility(View.GONE);
		}

		if (onCancelListener != null) {
			dialogInstance.setOnCancelListener(onCancelListener);
		} else {
			dialogInstance.setCancelable(false);
		}

		dialogInstance.setView(dialogView);
		return dialogInstance;
	}

	/**
	 * Takes the title as a string that is always shown, with no hide case, and leaves the button
	 * labels as the layout defines them.
	 */
	public AlertDialog buildTitleStringDialog(final Activity activity, final String title, final int message_id, final View.OnClickListener confirmListener, final View.OnClickListener cancelListener, final DialogInterface.OnCancelListener onCancelListener) {
		final AlertDialog dialogInstance = new AlertDialog.Builder(activity).create();
		final View dialogView = activity.getLayoutInflater().inflate(R.layout.normal_dialog, null);

		final TextView titleTextView = dialogView.findViewById(R.id.title);
		titleTextView.setText(title);

		final TextView messageView = dialogView.findViewById(R.id.message);
		messageView.setText(message_id);

		final Button positiveButton = dialogView.findViewById(R.id.positiveButton);
		if (confirmListener != null) {
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					dialogInstance.dismiss();
					confirmListener.onClick(view);
				}
			});
			positiveButton.setVisibility(View.VISIBLE);
		} else {
			positiveButton.setVisibility(View.GONE);
		}

		final Button negativeButton = dialogView.findViewById(R.id.negativeButton);
		if (cancelListener != null) {
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					dialogInstance.dismiss();
					cancelListener.onClick(view);
				}
			});
			negativeButton.setVisibility(View.VISIBLE);
		} else {
			negativeButton.setVisibility(View.GONE);
		}

		if (onCancelListener != null) {
			dialogInstance.setOnCancelListener(onCancelListener);
		} else {
			dialogInstance.setCancelable(false);
		}

		dialogInstance.setView(dialogView);
		return dialogInstance;
	}

	/**
	 * Passes OK and cancel labels to buildStringDialog and returns the dialog without showing it.
	 */
	public AlertDialog showStringDialog(final Activity activity, final int title_id, final String message_id, final View.OnClickListener confirmListener, final View.OnClickListener cancelListener, final DialogInterface.OnCancelListener onCancelListener) {
		return buildStringDialog(activity, title_id, message_id,
									R.string.decision_ok, confirmListener,
									R.string.decision_cancel, cancelListener,
									onCancelListener);
	}

	/**
	 * Like buildNormalDialog but with a string message; the title is always set from title_id, so
	 * it must be a real string resource since there is no 0 check here.
	 */
	public AlertDialog buildStringDialog(final Activity activity,
										  final int title_id,
										  final String message_id,
										  //ポジティブボタン
										  final int positive_id,
										  final View.OnClickListener confirmListener,
										  //ネガティブボタン
										  final int negative_id,
										  final View.OnClickListener cancelListener, final DialogInterface.OnCancelListener onCancelListener) {

		final AlertDialog dialogInstance = new AlertDialog.Builder(activity).create();
		final View dialogView = activity.getLayoutInflater().inflate(R.layout.normal_dialog, null);

		final TextView titleTextView = dialogView.findViewById(R.id.title);
		titleTextView.setText(title_id);

		final TextView messageView = dialogView.findViewById(R.id.message);
		messageView.setText(message_id);

		final Button positiveButton = dialogView.findViewById(R.id.positiveButton);
		if (confirmListener != null) {
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					dialogInstance.dismiss();
					confirmListener.onClick(view);
				}
			});
			//文字の変更
			positiveButton.setText(positive_id);

			positiveButton.setVisibility(View.VISIBLE);
		} else {
			positiveButton.setVisibility(View.GONE);
		}

		final Button negativeButton = dialogView.findViewById(R.id.negativeButton);
		if (cancelListener != null) {
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					dialogInstance.dismiss();
					cancelListener.onClick(view);
				}
			});
			//文字の変更
			negativeButton.setText(negative_id);

			negativeButton.setVisibility(View.VISIBLE);
		} else {
			negativeButton.setVisibility(View.GONE);
		}

		if (onCancelListener != null) {
			dialogInstance.setOnCancelListener(onCancelListener);
		} else {
			dialogInstance.setCancelable(false);
		}

		dialogInstance.setView(dialogView);
		return dialogInstance;
	}
	
	// =============================================================================================
	// アイコン生成
	// =============================================================================================
	
	/** 名前の頭文字入りの円形アイコンを生成して保存する */
	public Bitmap createColorIcon(long id, String name) {
		// Draws a 128 by 128 square filled with the id's colour, writes the name's first character
		// in the centre, crops it to a circle through ShapeMaskRenderer, saves the result as the
		// id's Util file and returns it. An empty or null name gives a plain coloured circle.
		COLOR_TYPE type = getColorType(id);
		final Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(getColorValue(type));
		if (name != null && name.isEmpty() == false) {
			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(50f);
			int color = Color.WHITE;
			// Yellow backgrounds get dark brown text instead of white.
			if (type == COLOR_TYPE.YELLOW ) {
				color = Color.rgb(84, 54, 42);
			}
			paint.setColor(color);
			// Takes one UTF-16 char, which for a character outside the basic plane is only half of
			// a surrogate pair.
			String text = name.substring(0, 1);
			// サロゲート文字は★に置き換える
			char[] chars = text.toCharArray();
			for (char c : chars) {
				// Any char from U+D800 to U+DFFF is a lone surrogate that cannot be drawn by
				// itself, so a star is shown instead.
				if (c >= '\uD800' && c < '\uE000') {
					text = "★";
					break;
				}
			}
			// The baseline is moved so the text's vertical middle sits at 64: ascent is negative,
			// so subtracting half of ascent plus descent moves the baseline down; the x offset
			// centres the measured width on 64.
			Paint.FontMetrics fm = paint.getFontMetrics();
			// テキスト描画
			canvas.drawText(text, 64 - paint.measureText(text) / 2,
					64 - (fm.ascent + fm.descent) / 2, paint);
		}
		final ShapeMaskRenderer rendere = new ShapeMaskRenderer(128, 128);
		rendere.paint.setAntiAlias(true);
		// A circle with centre 64,64 and radius 64 touches all four edges of the 128-pixel canvas.
		rendere.setCircle(64f, 64f, 64);
		rendere.drawBitmapAt(bitmap, 0f, 0f);
		final Bitmap result = rendere.createMaskedBitmap();
		
		// Saving here means loadUtilBitmap returns this image on later calls, so it is generated
		// once per id unless the file is removed.
		saveUtilData(id, AppUtils.bitmapToBytes(result));
		
		return result;
	}

	// =============================================================================================
	// ベースファイルアクセス
	// =============================================================================================
	
	public Bitmap loadSystemBitmap(final Context context, long roomId, int postId) {
		// Reads the System file for a room and post through readEncryptedBitmap, from the location
		// saveSystemData writes; null on failure.
		Bitmap bitmap = null;
		final String postIdStr = FileDataManager.formatIdKey(postId);
		final String roomIdStr = FileDataManager.formatIdKey(roomId);
		StringBuilder builder = AppUtils.newBuilderWith("System/");
		AppUtils.appendSubstringSuffix(roomIdStr, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 9, 12, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 6, 9, builder, "/");
		final String dir = AppUtils.appendSubstring(roomIdStr, 3, 6, builder);
		try {
			bitmap = fileStore.readEncryptedBitmap(dir, postIdStr, context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Same System location as loadSystemBitmap, read through readScaledBitmap with the requested
	 * width and height; null on failure.
	 */
	public Bitmap loadScaledSystemBitmap(final Context context, long roomId, int postId, float width, float height) {
		Bitmap bitmap = null;
		final String postIdStr = FileDataManager.formatIdKey(postId);
		final String roomIdStr = FileDataManager.formatIdKey(roomId);
		StringBuilder builder = AppUtils.newBuilderWith("System/");
		AppUtils.appendSubstringSuffix(roomIdStr, 0, 3, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 9, 12, builder, "/");
		AppUtils.appendSubstringSuffix(roomIdStr, 6, 9, builder, "/");
		final String dir = AppUtils.appendSubstring(roomIdStr, 3, 6, builder);
		try {
			bitmap = fileStore.readScaledBitmap(context, dir, postIdStr, width, height);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Delegates to FileDataManager for the post's thumbnail path.
	 */
	public String getAltFilePath(long roomId, int postId) {
		return fileStore.getThumbPath(roomId, postId);
	}

	// 画像取得
	public static Bitmap loadSampleBitmap(Context context, Uri uri) {
		// Decodes an image from a content URI in two passes: first only its bounds, then the full
		// bytes scaled so the pixel area stays at most 400000. Returns null when the bounds pass
		// throws, when readAll gives null, or when decoding throws.
		ContentResolver resolver = context.getContentResolver();
		int[] size = null;
		{
			// 先に画像サイズを取得
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds only the dimensions are filled in; no pixel memory is
			// allocated in this pass.
			options.inJustDecodeBounds = true;
			
			try (InputStream boundsInput = resolver.openInputStream(uri)) {
				BitmapFactory.decodeStream(boundsInput, null, options);
				// Set only after decodeStream returns, so an IOException while opening or reading
				// leaves size null and the method returns null.
				size = new int[] {options.outWidth, options.outHeight};

			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		if (size != null) {
			int w = size[0];
			int h = size[1];
			byte[] buffer;

			// 画像サイズと面積の計算
			int area = w * h;
			int shrinkArea = 400000;
			// An area of exactly 400000 is kept at full size; only larger images are shrunk.
			if (area <= shrinkArea) {
				if (Log.isEnabled()) Log.warn("FileDataManager", "loadSampleBitmapUri no compress. (" +
																	w + "," + h + ")");
			} else {
				// 面積比の縮小比率の計算
				double shrink = Math.sqrt((double) shrinkArea / area);
				// 縮小後のサイズの決定
				int shrinkW = (int) (w * shrink);
				int shrinkH = (int) (h * shrink);
				// Both sides are scaled by the square root of the area ratio, keeping the aspect
				// ratio: 1000 by 800 has area 800000, the factor is sqrt(0.5) about 0.7071, giving
				// 707 by 565 after truncation, an area just under the limit.
				w = shrinkW;
				h = shrinkH;
				if (Log.isEnabled()) Log.warn("FileDataManager", "loadSampleBitmapUri compress: (" +
																	size[0] + "," +
																	size[1] + ") -> (" +
																	w + "," + h + ")");
			}

			try {
				// The whole stream is read into one buffer.
				buffer = FileDataManager.readAll(resolver, uri);
				// The decode uses the computed target width and height, which equal the original
				// size when no shrink was needed.
				if (buffer != null) {
					return AppUtils.decodeScaledBitmap(buffer, w, h);
				}
			} catch (Exception e) {
				// 無視
			}
		}
		// Also reached when size is set but reading or decoding failed, since that exception is
		// ignored.
		return null;
	}
	
	/**
	 * Appends the throwable's stack trace to exception.txt in the exception log directory; any
	 * failure is printed and not rethrown.
	 */
	public void saveException(Throwable t) {
		PrintWriter writer = null;
		try {
			final String dirPath = FileDataManager.getExceptionLogPath();
			File dir = new File(dirPath);
			if (!dir.exists()) {
				// mkdir creates only the last directory, so this fails when a parent of the log
				// path is missing, and the writer below then fails and is caught.
				dir.mkdir();
			}
			final String filePath = dirPath + "/exception.txt";
			if (Log.isEnabled()) Log.warn("FileDataManager", "saveExceptionData:" + filePath);
			File file = new File(filePath);
			if (!file.exists()) {
				file.createNewFile();
			}
			// Opening with append true keeps earlier entries, so the file grows with each call.
			writer = new PrintWriter(new FileWriter(file, true));
			t.printStackTrace(writer);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
	
	/**
	 * Appends a LoginFailedException header line followed by the message to the same exception.txt
	 * that saveException uses.
	 */
	public void saveExceptionString(String message) {
		final String text = "LoginFailedException\n" + message + "\n";
		PrintWriter writer = null;
		try {
			// A new empty buffer each call, so exactly one header and message are written per
			// call.
			StringBuffer buffer = new StringBuffer();
			final String dirPath = FileDataManager.getExceptionLogPath();
			File dir = new File(dirPath);
			if (!dir.exists()) {
				dir.mkdir();
			}
			final String filePath = dirPath + "/exception.txt";
			if (Log.isEnabled()) Log.warn("FileDataManager", "saveExceptionStringData:" + filePath);
			File file = new File(filePath);
			if (!file.exists()) {
				file.createNewFile();
			}
			writer = new PrintWriter(new FileWriter(file, true));
			writer.print(buffer.append(text));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/** 課金処理のリセット */
	public BillingManager billingHelper = null;
	/**
	 * Created with the singleton and left untouched by resetBilling.
	 */
	public BillingStub purchaseHelper = new BillingStub();
	
	/**
	 * Tears down the previous BillingManager chain, dropping references from manager to helper to
	 * connection and unbinding its service, and then installs a fresh manager with a new
	 * BillingHelper for activity and the given BillingLogic. The fresh manager is installed even
	 * when there was no previous one.
	 */
	public void resetBilling(Activity activity, BillingLogic listener) {
		final BillingManager oldManager = billingHelper;
		if (oldManager != null) {
			final BillingHelper helper = oldManager.iabHelper;
			if (helper != null) {
				helper.logDebug("Destroying helper.");
				// A connection only exists to dispose once setup has started; otherwise only the
				// activity and helper references are dropped.
				if (helper.setupStarted) {
					final BillingConnection connection = helper.connection;
					if (connection != null) {
						connection.logDebug("Disposing.");
						// setupDone is cleared before unbinding, and disposed is set after, so the
						// connection no longer counts as set up once its service is released.
						connection.setupDone = false;
						if (connection.serviceConnection != null) {
							connection.logDebug("Unbinding from service.");
							final Context context = connection.context;
							if (context != null) {
								// Unbinding needs the stored context, so context and
								// serviceConnection are nulled only after this call.
								context.unbindService(connection.serviceConnection);
							}
						}
						connection.disposed = true;
						connection.context = null;
						connection.serviceConnection = null;
						connection.service = null;
						connection.purchaseListener = null;
					}
					helper.connection = null;
				}
				helper.activity = null;
				oldManager.iabHelper = null;
			}
			billingHelper = null;
		}
		// The log flag for the new helper comes from the build type; the key string is passed to
		// BillingHelper unchanged.
		billingHelper = new BillingManager();
		final String key = "YOUR_LICENSE_PUBLIC_KEY";
		boolean buildFlag = ApplicationBuildManager.buildType.isLogEnable();
		billingHelper.iabHelper = new BillingHelper(activity, buildFlag, key);
		billingHelper.billingLogic = listener;
	}
	
	/**
	 * Finds the logged-in user's downloaded files recorded under the shared Download folder,
	 * copies each through fileStore.saveFile, updates its stored path in the database, and then
	 * deletes that post's Param and Thumb files. Entries whose copy returns null are skipped and
	 * keep their old path.
	 */
	public void migrateDownloadDir(Context context) {
		Map<String, String> paths = new HashMap<>();
		
		// データベースから対象のファイルパスを取得
		SqliteWrapper sqliteWrapper = SqliteWrapper.getInstance();
		SQLiteDatabase db = sqliteWrapper.openReadableDatabase(context);
		if (db != null) {
			// ファイル保存パステーブルの読み込み
			String sql = "SELECT room_id,post_id,file_path FROM downloaded_file_path_table WHERE as_whom = " + MainUserData.getInstance().userId;
			// as_whom is compared with the logged-in user's id, so other accounts' rows on the
			// same device are not moved.
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				// カーソルの読み込み
				boolean hasData = cursor.moveToFirst();

				// 対象のパス
				String targetPath = Environment.getExternalStorageDirectory().getPath() + "/Download/";

				// A file_path outside Download is ignored; a repeated room and post pair keeps the
				// path from the last row read, because put overwrites the map key.
				while (hasData) {
					// 読み込み
					long roomId = cursor.getLong(0);
					int postId = cursor.getInt(1);
					String filePath = cursor.getString(2);

					// 対象のフォルダにあるかのチェック
					if (filePath.startsWith(targetPath)) {
						// 一致
						paths.put(String.format(Locale.getDefault(), "%d_%d", roomId, postId), filePath);
					}

					// moveToNext returns false after the last row, ending the loop; an empty
					// result already ends it at moveToFirst.
					hasData = cursor.moveToNext();
				}

				// カーソルを閉じます。
				cursor.close();
			}
		}

		// 移行
		for (Map.Entry<String, String> entry : paths.entrySet()) {
			// The room and post ids are rebuilt from the roomId_postId map key written above,
			// splitting on the underscore.
			String[] keys = entry.getKey().split("_");
			long roomId = Long.parseLong(keys[0]);
			int postId = Integer.parseInt(keys[1]);

			if (Log.isEnabled()) Log.warn("CommonVariable", "migrateDownloadDir: roomId:" + roomId + " postId:" + postId + " path:" + entry.getValue());

			// ファイルの取得
			File file = new File(entry.getValue());
			// 新しい場所への保存
			final String storedPath = fileStore.saveFile(context, file.getName(), file);
			// A failed copy skips the database update and the deletes, so the file can be tried
			// again on a later run.
			if (storedPath == null) {
				continue;
			}

			// データベース更新
			SqliteWrapper.getInstance().saveDownloadedFilePath(context, roomId, postId, storedPath);

			// パラメータとサムネイルの削除
			deleteParamThumbFiles(roomId, postId);
		}
	}

	/**
	 * 指定URIのファイル存在確認
	 */
	public boolean existsUri(Context context, String uriString) {
		// Queries the URI and reports whether any row comes back; a null cursor, an invalid URI or
		// a failed query all end in the catch and return false.
		try (Cursor cursor = context.getContentResolver().query(Uri.parse(uriString), null, null, null, null)) {
			return cursor.getCount() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Checks one stored file by service id: 0 checks the Param path, 4 the thumbnail path, 29 the
	 * Supply path, and any other id returns false without touching the disk.
	 */
	public boolean hasData(long id, int postId, int serviceId) {
		switch (serviceId) {
			case 0:
				return fileStore.fileExists(fileStore.getParamPath(id, postId));
			case 4:
				return fileStore.fileExists(fileStore.getThumbPath(id, postId));
			case 29:
				return fileStore.fileExists(fileStore.getSupplyPath(id, postId));
			default:
				return false;
		}
	}
}
