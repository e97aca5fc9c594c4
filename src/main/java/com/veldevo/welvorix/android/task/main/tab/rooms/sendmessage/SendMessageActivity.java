/*
 * Lets the user tick rooms from a list and send one text, image or stamp message to all of them,
 * with emoji that can be typed into the text. onCreate takes a MainTabLogic handed over through
 * LogicManager by an integer id, copies its rooms into sendLogic and registers this activity as
 * the logic's listener. From then on, the SendMessageListener and EmojiSelectionListener callbacks
 * drive the screen, wrapping UI work in runOnUiThread. The dialog field holds at most one open
 * dialog: the dialog-showing callbacks return early while it is set, and the click handlers here
 * and onPause set it back to null.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.sendmessage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;


import app.analytics.EventLogger;
import app.db.SqliteWrapper;
import app.base.AppBaseActivity;
import app.room.handlers.EmojiPagerAdapter;
import app.room.handlers.EmojiSelectionListener;
import app.room.handlers.StampPagerAdapter;
import welvorix.sendmessage.ui.ActivityClickListener;
import welvorix.sendmessage.ui.ActivityPageListener;
import welvorix.sendmessage.ui.ActivityTapListener;
import welvorix.sendmessage.ui.CheckAllLabelListener;
import welvorix.sendmessage.ui.CheckBoxToggleListener;
import welvorix.sendmessage.ui.DialogConfirmListener;
import welvorix.sendmessage.ui.EnterKeyListener;
import welvorix.sendmessage.ui.FocusHideListener;
import app.client.linkcast.android.task.main.tab.rooms.sendmessage.ImageChooserTask;
import welvorix.sendmessage.ui.OneShotDrawListener;
import welvorix.sendmessage.ui.PageSelectedListener;
import welvorix.sendmessage.ui.ResetClickListener;
import welvorix.sendmessage.ui.RoomListAdapter;
import welvorix.sendmessage.ui.SelectAllClickListener;
import welvorix.sendmessage.ui.SendActionClickListener;
import welvorix.sendmessage.ui.SendButtonClickListener;
import welvorix.sendmessage.ui.SendErrorDialogTask;
import welvorix.sendmessage.ui.StampIconCallback;
import app.ui.common.CodePointLengthFilter;
import app.callback.SendMessageListener;
import app.storage.Log;
import app.welvorix.callback.ImageManager;
import core.net.LinkcastLogic;
import app.welvorix.callback.LogicManager;
import app.util.AppUtils;
import crypto.text.TextUtils2;

import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.analytics.FACustomEvent;
import com.veldevo.welvorix.android.data.AndroidStampData;
import com.veldevo.welvorix.android.task.main.tab.others.stamp.StampShopActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.ui.view.MarqueeView;
import com.veldevo.welvorix.android.util.ImageType;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.logic.SendMessageLogic;
import com.google.android.material.tabs.TabLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import androidx.appcompat.app.AlertDialog;

public class SendMessageActivity
		extends AppBaseActivity
		implements SendMessageListener, EmojiSelectionListener
{
	/**
	 * Tag passed to every Log call in this class.
	 */
	private static final String TAG = "SendMessageActivity";

	/**
	 * ビジネスロジック
	 */
	public final SendMessageLogic sendLogic = new SendMessageLogic();

	/**
	 * メイン画面ロジック
	 */
	public MainTabLogic mainTabLogic = null;

	/**
	 * 表示領域の高さ
	 */
	public int displayHeight = 0;


	/**
	 * ルーム選択リストのアダプタ
	 */
	public RoomListAdapter roomAdapter;

	/**
	 * スタンプメニュー
	 */
	public View stampMenu = null;

	/**
	 * 絵文字メニュー
	 */
	public View emojiMenu = null;
	/**
	 * 絵文字 Adapter
	 */
	public EmojiPagerAdapter emojiAdapter;
	/**
	 * 絵文字表示用ViewPager
	 */
	public ViewPager emojiViewPager;
	/**
	 * 絵文字表示用Tab
	 */
	public TabLayout emojiTabs;
	/**
	 * メッセージテキスト
	 */
	public EditText messageInput = null;
	/**
	 * スタンプ Adapter
	 */
	public StampPagerAdapter stampAdapter;
	/**
	 * スタンプ表示用ViewPager
	 */
	public ViewPager stampViewPager;
	/**
	 * スタンプ表示用Tab
	 */
	public TabLayout stampTabs;
	/**
	 * 画像選択中フラグ.
	 */
	public boolean imageChooserOpen = false;
	/**
	 * ダイアログ.
	 */
	public AlertDialog dialog = null;


	/**
	 * キーボードを非表示にする
	 */
	public static void closeKeyboard(SendMessageActivity activity)
	{
		// closeKeyboard, hideKeyboardForStampMenu and dismissKeyboard all make this same single
		// call to the inherited hideKeyboard, so they behave identically.
		activity.hideKeyboard();
	}

	/**
	 * キーボードを非表示にする（スタンプメニュー切替時）
	 */
	public static void hideKeyboardForStampMenu(SendMessageActivity activity)
	{
		activity.hideKeyboard();
	}

	/**
	 * キーボードを非表示にする
	 */
	public static void dismissKeyboard(SendMessageActivity activity)
	{
		activity.hideKeyboard();
	}

	/**
	 * 進捗を非表示にする.
	 */
	public static void dismissProgress(SendMessageActivity activity)
	{
		// Closes the progress dialog that onMessageSent opens; onMessageSending calls this before
		// showing the completion dialog.
		CommonVariable.getInstance().dismissProgressDialog(activity);
	}

	/**
	 * テクストを送信
	 */
	public static void sendText(SendMessageActivity activity)
	{
		// The logic is asked whether it can send before the rooms are collected; setSelectedRooms
		// below clears what a previous send left behind.
		activity.sendLogic.isSendable();

		// Builds the target list by scanning every adapter position for a tick. roomAdapter is
		// only created in showMessageRooms, so this must not run before the room list is shown.
		ArrayList<RoomData> selectedRooms = new ArrayList<RoomData>();
		for (int i = 0; i < activity.roomAdapter.getCount(); ++i) {
			if (activity.roomAdapter.isChecked(i)) {
				selectedRooms.add(activity.roomAdapter.getItem(i));
			}
		}
		// Stores the ticked rooms on the logic, where the image confirmation dialog later reads
		// them without re-scanning the list.
		activity.sendLogic.setSelectedRooms(selectedRooms);

		// If the normalized text is empty, the whole block is skipped: nothing is sent, no error
		// dialog appears and the input is left as it was.
		String text = TextUtils2.normalizeText(activity.messageInput.getText().toString());
		if (text.length() > 0) {
			SendMessageLogic logic = activity.sendLogic;
			if (logic.listener != null) {
				if (text.isEmpty()) {
					logic.listener.showMessageError(SendMessageLogic.ERROR_TYPE.NO_TEXT);
				} else if (logic.selectedRooms.isEmpty()) {
					logic.listener.showMessageError(SendMessageLogic.ERROR_TYPE.NOT_SELECT_ROOM);
				} else {
					// onMessageSent opens the progress dialog. sendTextMessage takes no arguments,
					// so the index, the large-text flag and the text are all assigned on the logic
					// before it is invoked.
					logic.listener.onMessageSent();
					logic.currentIndex = 0;
					logic.largeText = TextUtils2.isStopWord(text);
					logic.text = text;
					logic.sendTextMessage();
				}
			}

			// The event is logged for any non-empty text, even when a room error was shown or no
			// listener was set.
			EventLogger.logEvent(FACustomEvent.SEND_MESSAGE_TEXT);

			// 入力クリア
			activity.messageInput.getText().clear();

			// The input is cleared and the keyboard hidden even if sending was refused for lack of
			// rooms.
			activity.hideKeyboard();
			boolean needToStart = false;
			if (activity.stampMenu != null) {
				if (activity.stampMenu.getVisibility() == View.VISIBLE) {
					needToStart = true;
				}
			}
			if (activity.emojiMenu != null) {
				if (activity.emojiMenu.getVisibility() == View.VISIBLE) {
					needToStart = true;
				}
			}
			// retrySending is invoked only when the stamp or emoji panel was still open at the
			// time of sending.
			if (needToStart) {
				activity.sendLogic.retrySending();
			}
		}
	}

	/**
	 * スタンプメニューと絵文字メニューの表示を切り替える.
	 */
	public static void toggleMenus(SendMessageActivity activity)
	{
		// Does nothing unless both panels exist and one of them is visible. If the stamp panel is
		// visible, the emoji panel replaces it; otherwise the stamp panel replaces the emoji
		// panel. If both are visible, the stamp branch wins and only the emoji panel stays. Focus
		// moves to the panel being shown before visibilities change.
		if ((activity.stampMenu != null) && (activity.emojiMenu != null)) {
			boolean showStamp = activity.stampMenu.getVisibility() == View.VISIBLE;
			boolean showEmoji = activity.emojiMenu.getVisibility() == View.VISIBLE;
			if (showStamp || showEmoji) {
				// 表示切替
				if (showStamp) {
					activity.emojiMenu.requestFocus();
					activity.stampMenu.setVisibility(View.GONE);
					activity.emojiMenu.setVisibility(View.VISIBLE);
				}
				else {
					activity.stampMenu.requestFocus();
					activity.emojiMenu.setVisibility(View.GONE);
					activity.stampMenu.setVisibility(View.VISIBLE);
				}
			}
		}
	}


	@Override
	public void onMessageSent()
	{
		// Posted to the UI thread; nothing is shown once the activity is finishing.
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (isFinishing()) {
					return;
				}
				CommonVariable.getInstance().showProgressDialog(SendMessageActivity.this);
			}
		});
	}

	@Override
	public void onMessageSending()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// The progress dialog is dismissed before the finishing and open-dialog checks, so
				// it closes even when no completion dialog follows.
				dismissProgress(SendMessageActivity.this);
				if (isFinishing()) {
					return;
				}
				if (dialog != null) {
					return;
				}
				dialog = CommonVariable.getInstance().showConfirmDialog(SendMessageActivity.this,
						R.string.room_send_message_send_complete_title,
						R.string.room_send_message_send_complete_message,
						new View.OnClickListener() {
							@Override
							public void onClick(View arg0)
							{
								// On OK, the dialog field is cleared. With zero failed rooms the
								// activity finishes. Otherwise the failure count is passed to
								// SendErrorDialogTask; for example, 2 failed rooms gives a task
								// built with 2, posted to the UI thread.
								dialog = null;
								// 送信に失敗したルームがなければ終了
								int numRooms = sendLogic.failedRooms.size();
								if (numRooms == 0) {
									finish();
									return;
								}
								SendErrorDialogTask task = new SendErrorDialogTask(SendMessageActivity.this, numRooms);
								runOnUiThread(task);
							}
						});
				dialog.show();
			}
		});
	}

	/**
	 * 下端に達した
	 */
	@Override
	public void onReachBottom()
	{
		// Only the emoji panel reacts here; the stamp panel keeps its visibility.
		if (emojiMenu != null) {
			if (emojiMenu.getVisibility() == View.VISIBLE) {
				emojiMenu.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * チャットログを表示.
	 * 
	 * @param data チャットログ
	 */
	@Override
	public void showChatLog(ChatLogData data)
	{
		// Each chat log the logic reports is written to the local SQLite store through the
		// application context.
		SqliteWrapper.getInstance().addChatData(getApplicationContext(), data);
	}


	@Override
	public void onMessageRetry()
	{
		// Logged under the name onToggleStampMenuVisibility; this callback toggles the stamp
		// panel.
		if (Log.isEnabled()) {
			Log.log(TAG,
					"onToggleStampMenuVisibility"
					);
		}
		// SOFT_INPUT_ADJUST_NOTHING keeps the window from resizing while the keyboard is hidden
		// and the panel is swapped in. Every exit path below sets ADJUST_RESIZE back.
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// キーボード消す
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
				hideKeyboardForStampMenu(SendMessageActivity.this);
				messageInput.clearFocus();
				stampMenu.requestFocus();
				// If either panel is open, this call acts as a close: the stamp panel is hidden
				// here and the emoji panel after the branch.
				boolean showStampMenu = stampMenu.getVisibility() == View.VISIBLE;
				showStampMenu = showStampMenu ||(emojiMenu.getVisibility() == View.VISIBLE);
				if (showStampMenu) {
					stampMenu.setVisibility(View.GONE);
				} else {
					ArrayList<RoomData> selectedRooms = new ArrayList<RoomData>();
					for (int i = 0; i < roomAdapter.getCount(); ++i) {
						if (roomAdapter.isChecked(i)) {
							selectedRooms.add(roomAdapter.getItem(i));
						}
					}
					// With no room ticked, the stamp panel is not opened, resize mode is restored
					// and the NOT_SELECT_ROOM error is shown.
					if (selectedRooms.isEmpty()) {
						// ルームが選択されていない
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
						showMessageError(SendMessageLogic.ERROR_TYPE.NOT_SELECT_ROOM);
						return;
					}

					// 少し待機
					try {
						// Blocks the UI thread for 50 ms before rebuilding the pager; an interrupt
						// just skips the rest of the wait.
						Thread.sleep(50);
					}
					catch (InterruptedException e) {
						; // ignore
					}
					// The stamp adapter is re-sorted by last use and set on the pager again, so
					// the tabs are rebuilt in the new order. setupWithViewPager recreates the
					// tabs, which is why applyTabIcons must run after it.
					sendLogic.setSelectedRooms(selectedRooms);
					stampAdapter.sortByLastUsed(getApplicationContext());
					stampViewPager.setAdapter(stampAdapter);
					stampTabs.setupWithViewPager(stampViewPager);

					// アイコンの変更
					stampAdapter.applyTabIcons(
							getApplicationContext(), getLayoutInflater());

					// スタンプのフォーカスタブを取得
					int position = stampAdapter.findLastFocusedPosition(getApplicationContext());
					// The remembered tab position is handed to a draw listener on the tab strip,
					// so it runs once the tabs have been drawn, not while they are still being
					// built.
					ViewTreeObserver observer
							= stampTabs.getViewTreeObserver();
					observer.addOnDrawListener(new OneShotDrawListener(SendMessageActivity.this, position));

					stampMenu.setVisibility(View.VISIBLE);
				}
				emojiMenu.setVisibility(View.GONE);

				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
		});
	}

	/**
	 * 指定ルームの受信メッセージ数を取得.
	 *
	 * @param roomId ルームID
	 * @return 受信メッセージ数
	 */
	@Override
	public int getMessageCount(long roomId)
	{
		// Answers the logic's per-room count by reading SqliteWrapper.getDeleteType for that room
		// ID.
		return SqliteWrapper.getInstance().getDeleteType(getApplicationContext(), roomId);
	}

	/**
	 * アクティビティ結果通知.
	 * 
	 * @param requestCode リクエストコード
	 * @param resultCode 結果コード
	 * @param data データ
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (Log.isEnabled()) {
			Log.warn(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
		}
		// Cleared on every result, whatever the request code.
		BaseApplication.instance.skipPauseWork = false;

		// Request code 0 is the photo pick; any other code is ignored apart from the flag reset
		// above.
		if (requestCode == 0)
		{	// 写真
			// Cleared for any result, including cancel, so onMessageUpdate can launch the chooser
			// again.
			imageChooserOpen = false;
			if (resultCode == Activity.RESULT_OK)
			{	// 画像選択OK
				Uri _uri = null;
				if ((data != null) && (data.getData() != null))
				{
					_uri = data.getData();
				}
				// A missing URI closes the progress dialog and stops without showing a preview.
				if (_uri == null)
				{
					CommonVariable.getInstance().dismissProgressDialog(SendMessageActivity.this);
					return;
				}
				// Asks the media scanner to index the URI's path as a JPEG.
				MediaScannerConnection.scanFile(this, new String[] { _uri.getPath() },
						new String[] { "image/jpeg" }, null);

				// These first values come from the raw URI path; they are replaced below once a
				// file-system path is found.
				int rotate = AppUtils.getImageRotation(_uri.getPath());
				int imageSize = AppUtils.getImageFileSize(_uri.getPath());
				String path = _uri.getPath();
				try
				{
					// First attempt: read the DATA column for the URI itself. A failure is only
					// printed, and getString can also leave path null.
					Cursor cursor = null;
					try
					{
						String[] proj = { MediaStore.Images.Media.DATA };
						cursor = getContentResolver().query(_uri, proj, null, null, null);
						int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						path = cursor.getString(columnIndex);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						if (cursor != null)
						{
							cursor.close();
							cursor = null;
						}
					}

					// ドキュメントIDから検索
					if (path == null)
					{
						try
						{
							String[] proj = { MediaStore.Images.Media.DATA };
							String id = DocumentsContract.getDocumentId(_uri).split(":")[1];
							cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Media._ID + "=?", new String[]
									{ id }, null);

							int colIdx = cursor.getColumnIndex(proj[0]);
							if (cursor.moveToFirst())
							{
								path = cursor.getString(colIdx);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
							if (cursor != null)
							{
								cursor.close();
								cursor = null;
							}
						}
					}
					if ((path == null) && (_uri.toString().contains("file:")))
					{
						String uriString = _uri.toString();
						path = Uri.decode(uriString.substring(uriString.indexOf("file:") + 5, uriString.length()));
					}
					// If anything in this block throws, the rotation and size from the raw URI
					// path are kept.
					rotate = AppUtils.getImageRotation(path);
					imageSize = AppUtils.getImageFileSize(path);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					// GIF is detected only when the path names an existing file. GIF bytes are
					// sent as read. Every other case, including an unresolved path, is decoded,
					// rotated and re-encoded as JPEG from the URI.
					File imageFile = (path != null) ? new File(path) : null;
					ImageType.Format imageType = (imageFile != null && imageFile.isFile()) ? AppUtils.getImageFormat(imageFile) : null;

					// リサイズして登録.
					View layout = getLayoutInflater().inflate(R.layout.send_image_dialog, null);
					ImageView imageView = (ImageView) layout.findViewById(R.id.postImage);
					byte[] uploadData;
					if (imageType == ImageType.Format.GIF)
					{
						uploadData = readImageFile(imageFile, imageView);
					}
					else
					{
						uploadData = compressImageFromUri(_uri, imageSize, rotate, imageView);
					}

					// An open dialog is closed first, so the confirmation dialog becomes the one
					// held in the field.
					if (dialog != null)
					{
						dialog.dismiss();
						dialog = null;
					}

					// Checked after the image work, since the activity may have started finishing
					// meanwhile.
					if (isFinishing())
					{
						return;
					}

					// 確認ダイアログ表示
					byte[] capturedBytes = uploadData;
					AlertDialog.Builder builder
							= new AlertDialog.Builder(this);
					builder.setTitle(R.string.room_send_image_check);
					builder.setView(layout);
					builder.setPositiveButton(getString(R.string.decision_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface di, int which)
								{
									// 送信
									SendMessageLogic logic = sendLogic;
									// The target rooms are the ones last stored by sendText or
									// onMessageRetry; the list is not re-read here. With none
									// stored, the room error is shown instead.
									if (logic.listener != null) {
										if (logic.selectedRooms.isEmpty()) {
											logic.listener.showMessageError(SendMessageLogic.ERROR_TYPE.NOT_SELECT_ROOM);
										} else {
											// The same steps as a text send: show progress, reset
											// the index, store the bytes, then call
											// sendImageMessage.
											logic.listener.onMessageSent();
											logic.currentIndex = 0;
											logic.imageData = capturedBytes;
											logic.sendImageMessage();
										}
									}

									// Logged whether or not the send went ahead.
									EventLogger.logEvent(FACustomEvent.SEND_MESSAGE_IMG);

									dialog = null;
								}
							});
					builder.setNegativeButton(getString(R.string.decision_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// The parameter named dialog hides the field, so the field is
									// reached through SendMessageActivity.this.
									SendMessageActivity.this.dialog = null;
								}
							});
					// Not cancelable, so only the two buttons or onPause close it.
					builder.setCancelable(false);
					dialog = builder.create();
					dialog.show();
				}
				catch (Exception e)
				{
					// A failure while preparing the preview shows no dialog; the trace is printed
					// only when logging is enabled.
					if (Log.isEnabled()) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 画像ファイル読み込み.
	 * 
	 * @param file 対象イメージファイル
	 * @param view 確認ダイアログ上のイメージビュー
	 * @return　画像ファイルデータ
	 */
	public final byte[] readImageFile(File file, ImageView view)
	{
		// The buffer is sized from the file length cast to int. If reading fails, the trace is
		// printed and the zero-filled or partly filled buffer is still returned.
		byte[] buf = new byte[(int) file.length()];
		RandomAccessFile strm = null;
		try {
			strm = new RandomAccessFile(file, "r");
			strm.readFully(buf);
			strm.close();
			// The stream is set to null after a normal close, so the finally block closes it only
			// when readFully threw.
			strm = null;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (strm != null) {
				try {
					strm.close();
				}
				catch (IOException e) {
				}
			}
		}

		// 画像ファイル表示
		Context context = getApplicationContext();
		// Glide loads the preview into the dialog's view on its own; the returned bytes do not
		// depend on it.
		Glide.with(context)
				.load(file)
				.into(new DrawableImageViewTarget(view));


		return buf;
	}

	/**
	 * 画像データ圧縮.
	 *
	 * @param uri 対象イメージURI
	 * @param imageSize 画像サイズ
	 * @param rotate 回転角度
	 * @param imageView 確認ダイアログ上のイメージビュー
	 * @return 画像ファイルデータ
	 */
	public final byte[] compressImageFromUri(Uri uri, int imageSize, int rotate, ImageView imageView)
	{
		if (Log.isEnabled())
		{
			Log.log(TAG, "getImageSizeUri size: " + imageSize + " bytes");
		}
		// The sampled bitmap is rotated through a filtered matrix. For example, a 1000x750 sample
		// with a rotation of 90 becomes 750x1000.
		Bitmap temp = CommonVariable.loadSampleBitmap(this, uri);
		Matrix matrix = new Matrix();
		matrix.postRotate(rotate);
		Bitmap _temp = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), matrix, true);

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// Re-encoded as JPEG at quality 85, whatever the source format.
		_temp.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream);
		byte[] byteArray = byteArrayOutputStream.toByteArray();

		if (Log.isEnabled())
		{
			// Logs the sample's dimensions before rotation, alongside the encoded byte count.
			Log.log(TAG, temp.getWidth() + " * " + temp.getHeight() + " , byteArray: " + byteArray.length + " bytes");
		}
		// The preview shows the rotated bitmap, matching the bytes that will be sent.
		imageView.setImageDrawable(null);

		imageView.setImageBitmap(_temp);
		return byteArray;
	}

	@Override
	public void onBackPressed()
	{
        // Back first closes any open panel and keeps the screen. Only with both panels hidden does
        // it stop sending and leave. Both panel fields must already be set by onCreate.
        if ((stampMenu.getVisibility() == View.VISIBLE) || (emojiMenu.getVisibility() == View.VISIBLE)) {
            stampMenu.setVisibility(View.GONE);
            emojiMenu.setVisibility(View.GONE);
        } else {
            sendLogic.stopSending();
            super.onBackPressed();
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (Log.isEnabled())
		{
			Log.log(TAG, "onCreate");
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_message);

		/**
		 * 初期化
		 */
		// intent情報からLogicManagerが持つロジックを取得
		Intent intent = getIntent();
		// -1 means no logic was handed over.
		int logicId = intent.getIntExtra("main_tab_logic", -1);
		if (logicId != -1)
		{
			// The logic is unregistered right after lookup, so each handed-over ID is used once.
			mainTabLogic = (MainTabLogic) LogicManager.instance.getLogic(logicId);
			LogicManager.instance.unregisterLogic(logicId);
		}
		// MainTabLogicが取得できなかったら異常発生
		if (mainTabLogic == null)
		{
			// Without a MainTabLogic, onCreate returns before any view or listener is set up.
			resetApplication();
			return;
		}

		// ロジックに対してルームデータを登録
		sendLogic.allRooms = new ArrayList<RoomData>(mainTabLogic.rooms);

		setupToolbarWithNavigation(getString(R.string.room_send_message_title));

		// ロジック側にリスナ設定
		LinkcastLogic.getInstance().sendMessageLogic = sendLogic;
		// LinkcastLogic is pointed at this sendLogic, and this activity becomes its listener until
		// onDestroy clears it. onResume finishes the activity when no listener is set.
		sendLogic.setListener(this);

		Button allCheckButton = (Button)findViewById(R.id.allCheckButton);
		CheckBox allCheckBox = (CheckBox)findViewById(R.id.allCheckBox);
		TextView allCheckText = (TextView)findViewById(R.id.allCheckText);

		allCheckButton.setOnClickListener(new SelectAllClickListener(SendMessageActivity.this, allCheckBox));

		allCheckBox.setOnCheckedChangeListener(new CheckAllLabelListener(SendMessageActivity.this, allCheckText));

		// The header checkbox starts unticked.
		allCheckBox.setChecked(false);

		stampMenu = findViewById(R.id.stamp_menu);
		emojiMenu = findViewById(R.id.emoji_menu);

		// アイコン（メニュー）
		Drawable imageDrawable = getDrawable(R.drawable.room_img);
		ImageButton menuButton = (ImageButton)findViewById(R.id.menu);
		// The image icon button is wired to SendButtonClickListener; its drawable is assigned
		// further down.
		menuButton.setOnClickListener(new SendButtonClickListener(SendMessageActivity.this));

		// メッセージテキスト
		messageInput = (EditText) findViewById(R.id.sendPacketContent);
		// Input is capped at 500, as counted by CodePointLengthFilter.
		CodePointLengthFilter lengthFilter = new CodePointLengthFilter(
				500,
				true);
		messageInput.setFilters(new InputFilter[] { lengthFilter });
		// フォーカスが外れたらキーボードを隠す
		messageInput.setOnFocusChangeListener(new FocusHideListener(SendMessageActivity.this));

		// アイコン（送信）
		Drawable sendDrawable = getDrawable(R.drawable.room_send);
		ImageButton pumpkinButton = (ImageButton)findViewById(R.id.pumpkin_button);
		// The send icon and the Enter key each get their own listener class.
		pumpkinButton.setOnClickListener(new SendActionClickListener(SendMessageActivity.this));
		messageInput.setOnKeyListener(new EnterKeyListener(SendMessageActivity.this));
		// アイコン（スタンプ）
		Drawable stampDrawable = getDrawable(R.drawable.room_stamp);
		ImageButton stampButton = (ImageButton)findViewById(R.id.stamp);
		// The stamp icon is wired to ResetClickListener.
		stampButton.setOnClickListener(new ResetClickListener(SendMessageActivity.this));

		// アイコン（画像）
		menuButton.setImageDrawable(imageDrawable);
		// アイコン（送信）
		pumpkinButton.setImageDrawable(sendDrawable);
		// アイコン（スタンプ）
		stampButton.setImageDrawable(stampDrawable);

		// Only the height is kept, to size both pagers.
		Point displaySize = new Point();
		getWindowManager().getDefaultDisplay().getSize(displaySize);
		// yだけでいいんだけどね
		displayHeight = displaySize.y;

		/* スタンプ初期化 */
		if (Log.isEnabled()) {
			Log.warn(TAG, "initStampTabs");
		}
		stampViewPager = (ViewPager) findViewById(R.id.viewPager);
		// スタンプ表示領域の大きさを設定
		ViewGroup.LayoutParams params = stampViewPager.getLayoutParams();
		// The stamp pager takes a third of the display height; for example, a height of 1920 gives
		// 640 px.
		params.height = displayHeight / 3;
		stampTabs = (TabLayout) findViewById(R.id.tabs);
		stampTabs.setTabGravity(TabLayout.GRAVITY_FILL);

		stampAdapter = new StampPagerAdapter(getSupportFragmentManager(), null, sendLogic, stampTabs);
		// Each released stamp is wrapped as AndroidStampData. A shop entry is appended after them,
		// so the shop tab comes last.
		List<StampData> stamps = MainUserData.getInstance().getReleasedStamps();
		List<AndroidStampData> stampDataList = new ArrayList<AndroidStampData>();
		for (StampData stamp : stamps)
		{
			stampDataList.add(new AndroidStampData(stamp));
		}
		// to_shop を追加
		stampDataList.add(new AndroidStampData(R.drawable.tab_stamp_shop));
		// The cast holds because stampDataList was created as an ArrayList.
		stampAdapter.stamps = (ArrayList<AndroidStampData>) stampDataList;
		stampViewPager.setAdapter(stampAdapter);
		stampAdapter.notifyDataSetChanged();

		if (stampDataList.isEmpty() != true)
		{
			// タブの紐づけ
			stampTabs.setupWithViewPager(stampViewPager);
		}
		// Each tab gets a custom view inflated from stamp_tab. The shop tab uses a scaled
		// drawable, stamp tabs use a cached or downloaded icon, and a stamp entry without
		// StampData keeps the default tab.
		for (int i = 0; i < stampTabs.getTabCount(); i++) {
			TabLayout.Tab stampTab = stampTabs.getTabAt(i);
			if (stampTab != null)
			{
				View customView = getLayoutInflater().inflate(R.layout.stamp_tab, null);
				AndroidStampData data = stampAdapter.getStampAt(i);
				if (data.isToShopData() == true)
				{
					Drawable drawable = getDrawable(data.getTabResourceId());
					if (drawable != null)
					{
						// タブのサイズは 36dp × 1.2972972972972974
						DisplayMetrics metrics = getResources().getDisplayMetrics();
						// The shop icon is scaled to a fixed pixel size. At density 3.0, height is
						// 108 and width is about 140.1, truncated to 140 px. The cast to
						// BitmapDrawable requires the resource to be a bitmap.
						double height = metrics.density * 36.0;
						double width = height * 1.2972972972972974;
						Bitmap bm = ((BitmapDrawable)drawable).getBitmap();
						Bitmap temp = Bitmap.createScaledBitmap(bm, (int)width, (int)height, false);
						BitmapDrawable tempDrawable = new BitmapDrawable(getResources(), temp);
						customView.findViewById(R.id.icon).setBackground(tempDrawable);
						stampTab.setCustomView(customView);
					}
					continue;
				}
				StampData stampData = data.getStampData();
				if (stampData == null) {
					continue;
				}

				// キャッシュの確認
				Bitmap cache = CommonVariable.getInstance().loadScaledSystemBitmap(
						this,
						stampData.getId(),
						0,
						48.0f,
						36.0f);
				// A cached icon is applied at once. Otherwise it is fetched through ImageManager,
				// and StampIconCallback receives the tab and view to fill in later.
				if (cache != null) {
					// 読み込み成功
					BitmapDrawable drawable = new BitmapDrawable(getResources(), cache);
					stampData.getId();
					customView.findViewById(R.id.icon).setBackground(drawable);
					stampTab.setCustomView(customView);

					continue;
				}

				// キャッシュがなければ読み込む
				ImageManager.getInstance().loadStampTabImage(
						stampData.getId(),
						new StampIconCallback(SendMessageActivity.this, stampData, customView, stampTab));
			}
		}
		// Page changes on the stamp pager are reported to PageSelectedListener.
		stampViewPager.addOnPageChangeListener(new PageSelectedListener(SendMessageActivity.this));

		/* スタンプ初期化ここまで */

		// ページ遷移（スタンプ ＞ 絵文字）
		findViewById(R.id.to_emoji).setOnClickListener(new ActivityClickListener(SendMessageActivity.this));

		/* 絵文字初期化 */
		if (Log.isEnabled()) {
			Log.warn(TAG, "initEmojiTabs");
		}
		// The emoji pager also takes a third of the display height.
		emojiViewPager = (ViewPager) findViewById(R.id.emojiViewPager);
		// 絵文字表示領域の大きさを設定
		params = emojiViewPager.getLayoutParams();
		params.height = displayHeight / 3;
		// The adapter gets this activity as its selection listener, so picked emoji arrive in
		// onEmojiSelected.
		emojiAdapter = new EmojiPagerAdapter(getSupportFragmentManager(), this);

		int resourceId =
				getResources()
						.getIdentifier("emoji", "raw", getPackageName());
		// The raw "emoji" resource is only checked for presence. When it is absent, emojiTabs
		// stays null and the to_stamp button gets no listener. The emoji data itself comes from
		// TextUtils2's static lists.
		if (resourceId == 0) {
			if (Log.isEnabled()) {
				Log.warn(TAG, "file read error");
			}
		}
		else {
			ArrayList<String> tabLabels = TextUtils2.cachedList;
			ArrayList emojis = TextUtils2.wordGroups;
			emojiTabs = (TabLayout) findViewById(R.id.emoji_tabs);
			// アダプタ設定
			emojiAdapter.emojiData = emojis;
			emojiViewPager.setAdapter(emojiAdapter);
			emojiAdapter.notifyDataSetChanged();
			emojiTabs.setupWithViewPager(emojiViewPager);
			emojiTabs.setTabGravity(TabLayout.GRAVITY_FILL);
			// Tab labels are matched by index, so cachedList must hold at least as many entries as
			// there are tabs.
			for (int i = 0; i < emojiTabs.getTabCount(); ++i) {
				TabLayout.Tab emojiTab = emojiTabs.getTabAt(i);
				if (emojiTab != null) {
					emojiTab.setText(tabLabels.get(i));
				}
			}
			emojiViewPager.addOnPageChangeListener(new ActivityPageListener(SendMessageActivity.this));
			// 絵文字 > スタンプ
			((ImageButton) findViewById(R.id.to_stamp)).setOnClickListener(new ActivityTapListener(SendMessageActivity.this));
		}
		/* ここまで */

		if (sendLogic.listener != null) {
			// showMessageRooms builds the room list. With no rooms, onMessageClose shows the
			// no-data dialog, whose OK calls stopSending.
			if ((sendLogic.allRooms != null) && !sendLogic.allRooms.isEmpty()) {
				// ルーム一覧を表示
				sendLogic.listener.showMessageRooms(sendLogic.allRooms);
			} else {
				// ルームリストが空のときは終了
				sendLogic.listener.onMessageClose();
			}
		}
	}


	@Override
	public void onDestroy()
	{
		if (Log.isEnabled()) {
			Log.log(TAG, "onDestroy");
		}
		// The listener is detached before super.onDestroy, so later logic callbacks do not reach
		// this destroyed activity.
		sendLogic.setListener(null);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toolbar's home arrow only calls stopSending; it does not call finish here.
		int itemId = item.getItemId();
		if (itemId == android.R.id.home)
		{
			sendLogic.stopSending();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// MarqueeView.running is a static flag; onResume sets it back to true.
		MarqueeView.running = false;

		// 進捗
		CommonVariable.getInstance().dismissProgressDialog(this);

		// ダイアログ
		if (dialog != null)
		{
			// Dismissing the dialog and clearing the field lets callbacks show a new dialog after
			// resume.
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onResume()
	{
		if (Log.isEnabled())
		{
			Log.log(TAG, "onResume");
		}
		super.onResume();

		MarqueeView.running = true;

		// Finishes when the logic has no listener, for example when onCreate stopped before
		// registering one.
		if (sendLogic.listener == null) {
			finish();
		}
	}

	/**
	 * 画像選択を起動.
	 */
	@Override
	public void onMessageUpdate() {
		if (Log.isEnabled()) {
			Log.warn(TAG, "onLaunchImageChooser");
		}
		// The flag stops a second chooser from launching while one is open; onActivityResult
		// clears it. The chooser is started from a new thread by ImageChooserTask.
		if (imageChooserOpen == false) {
			imageChooserOpen = true;
			new Thread(new ImageChooserTask(this)).start();
		}
	}

	/**
	 * 送信データなしダイアログを表示.
	 */
	@Override
	public void onMessageClose() {
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// Skipped when finishing or when another dialog already holds the field.
				if (isFinishing()) {
					return;
				}
				if (dialog != null) {
					return;
				}
				dialog = CommonVariable.getInstance().showConfirmDialog(SendMessageActivity.this,
						R.string.room_send_message_no_data_error_title,
						R.string.room_send_message_no_data_error_message,
						new View.OnClickListener() {
							@Override
							public void onClick(View v)
							{
								dialog = null;
								// OK closes the dialog and stops sending.
								sendLogic.stopSending();
							}
						});
				dialog.show();
			}
		});
	}

	/**
	 * 送信メッセージ終了.
	 */
	@Override
	public void onMessageBack() {
		finish();
	}

	/**
	 * スタンプショップ表示
	 */
	@Override
	public void onMessageCancel() {
		// The stamp detail logic is handed over the same way onCreate receives its own: it is
		// registered with LogicManager and its ID is passed as an extra.
		Intent intent = new Intent(SendMessageActivity.this, StampShopActivity.class);
		intent.putExtra("stamp_detail_logic", LogicManager.instance.registerLogic(mainTabLogic.stampDetailLogic));
		startActivity(intent);
	}


	@Override
	public void showMessageRooms(final ArrayList<RoomData> rooms)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// The explanation dialog appears while the "SendMessage" system setting is
				// enabled. Its checkbox is passed to DialogConfirmListener.
				boolean needOpenDialog = SqliteWrapper.getInstance().isSystemSettingEnabled(getApplicationContext(), "SendMessage");
				if (needOpenDialog == true)
				{
					showExplanationDialog(SendMessageActivity.this);
				}
				// リストビューにルームを反映
				final ListView roomList = (ListView) findViewById(R.id.sendRoomList);
				// A new adapter replaces any earlier one, so the tick state starts fresh on each
				// call.
				roomAdapter = new RoomListAdapter(SendMessageActivity.this, 0, rooms );
				roomList.setAdapter( roomAdapter );

				// タップでアクションを定義
				roomList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick( AdapterView<?> adapterView, View itemView, int position, long id) {
						// ルームにチェック
						CheckBox roomCheck = (CheckBox) itemView.findViewById( R.id.checkBox );
						// Toggles the checkbox inside the tapped row's view.
						roomCheck.setChecked( !roomCheck.isChecked() );

						// 全体チェック状態の更新
						if (roomAdapter != null) {
							// Any row tap clears allSelected. Only when it had been set is the
							// header checkbox re-synced, to whether selectedCount equals the
							// number of rooms.
							boolean oldAllChecked = roomAdapter.allSelected;
							// 全体チェックは常に外れる
							{
								roomAdapter.allSelected = false;
							}
							if (oldAllChecked) {
								CheckBox allCheck = (CheckBox) findViewById(R.id.allCheckBox);
								boolean allChecked = roomAdapter.selectedCount == roomAdapter.checkedStates.length;
								allCheck.setChecked(allChecked);
							}
						}
					}
				} );
			}
		});
	}

	/**
	 * エラーダイアログを表示.
	 *
	 * @param type エラータイプ
	 */
	@Override
	public void showMessageError(final SendMessageLogic.ERROR_TYPE type) {
		// UIスレッド
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// An error that arrives while another dialog is open, or while the activity is
				// finishing, is dropped without being shown.
				if (isFinishing()) {
					return;
				}
				if (dialog != null) {
					return;
				}
				int resId = 0;
				View.OnClickListener listener = null;
				// Both error types only clear the field on OK. Any other type falls through with
				// message ID 0 and a null listener.
				switch (type) {
					case NO_TEXT:
						resId = R.string.room_send_message_no_text_error;
						listener = new View.OnClickListener() {
							@Override
							public void onClick(View v)
							{
								dialog = null;
							}
						};
						break;
					case NOT_SELECT_ROOM:
						resId = R.string.room_send_message_not_select_error;
						listener = new View.OnClickListener() {
							@Override
							public void onClick(View v)
							{
								dialog = null;
							}
						};
						break;
					default:
						break;
				}
				dialog = CommonVariable.getInstance().showConfirmDialog(SendMessageActivity.this,
						R.string.room_send_message_error_title,
						resId,
						listener);
				dialog.show();
			}
		});
	}

	/**
	 * 説明ダイアログを表示.
	 * 
	 * @param activity 送信Activity
	 */
	public static void showExplanationDialog(SendMessageActivity activity) {
		// Skipped when finishing or when another dialog is already open.
		if (activity.isFinishing())
		{
			return;
		}
		if (activity.dialog != null)
		{
			return;
		}

		View layout = activity.getLayoutInflater().inflate(R.layout.explanation_dialog, null);
		((TextView)layout.findViewById(R.id.explanation)).setText(R.string.room_send_message_explanation_message);
		CheckBox reshowCheck = (CheckBox)layout.findViewById(R.id.reshowCheck);
		// The don't-show-again box starts ticked; the button next to it toggles it through
		// CheckBoxToggleListener.
		reshowCheck.setChecked(true);

		// チェック表示トグル
		Button reshowButton = (Button)layout.findViewById(R.id.reshowButton);
		reshowButton.setOnClickListener(new CheckBoxToggleListener(activity, reshowCheck));

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.room_send_message_explanation_title);
		builder.setView(layout);
		builder.setPositiveButton(R.string.decision_ok,
				new DialogConfirmListener(activity, reshowCheck));
		builder.setCancelable(false);
		activity.dialog = builder.create();
		// The window exists once create has run, so the fade-in animation is set between create
		// and show.
		activity.dialog.getWindow().setWindowAnimations(R.style.AlphaEnterDialog_Animation);
		activity.dialog.show();
	}


	@Override
	public void onEmojiSelected(String string)
	{
		// The emoji is appended at the end of the text, not at the cursor. The append still passes
		// through the 500 limit filter.
		if (messageInput != null) {
			messageInput.append(string);
		}
	}

	/**
	 * 送信済みのルームかを判定.
	 *
	 * @param roomId ルームID
	 * @return true:送信済み/false:未送信
	 */
	@Override
	public boolean isMessageSent(long roomId) {
		// Answers with the room's masked flag from SqliteWrapper.
		return SqliteWrapper.getInstance().isRoomMasked(getApplicationContext(), roomId);
	}

	/**
	 * 指定ルームの送信済みメッセージIDを取得.
	 *
	 * @param roomId ルームID
	 * @return 送信済みメッセージID
	 */
	@Override
	public long getMessageId(long roomId) {
		// Answers with SqliteWrapper.getDeleteTimer for the room.
		return SqliteWrapper.getInstance().getDeleteTimer(getApplicationContext(), roomId);
	}
}
