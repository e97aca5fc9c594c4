package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import b.x.t;

import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.av.video.AndroidVpxVideoView;
import app.db.SqliteWrapper;
import app.media.capture.CameraAudioCapture;
import app.session.video.VideoLayoutUpdater;
import com.veldevo.welvorix.android.permission.PermissionManager;
import app.chatlog.viewholder.ChatLogMenuListener;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.image.ShowPostedImageActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.task.main.util.FileCopyUtil;
import com.veldevo.welvorix.android.ui.layout.TVFrameLayout;
import com.veldevo.welvorix.android.util.ImageType;
import app.storage.Log;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.service.WelvorixLogic;
import app.welvorix.callback.LogicManager;
import com.veldevo.welvorix.core.session.CastSession;
import app.stream.window.VideoWindowManager;
import app.stream.window.WindowListener;

import crypto.text.c_2;
import java.io.File;
import java.util.List;

public class RoomActivity extends KeyboardAwareActivity implements
        SwipeRefreshLayout.h,
        EmojiSelectionListener, ChatLogMenuListener, RoomView, WindowListener {
    public View overlayView;
    public Handler handler;
    public TextView headerText;
    public ImageView roomIconImage;
    public TextView elapsedTimeView;
    public Toolbar toolbar;
    public ViewPager viewPager;
    public Button secondButton;
    public Button cameraButton;
    public ImageView imageView;
    public final RoomLogic roomLogic = new RoomLogic(false);
    public CastSession castSession = null;
    public AndroidVpxVideoView videoView = null;
    public VideoLayoutUpdater videoRenderer = null;
    public Dialog secondaryDialog = null;
    public Dialog currentDialog = null;
    public FrameLayout castContainer = null;
    public TVFrameLayout tvFrame = null;
    public ImageView backgroundImage = null;
    public boolean startCamera = false;
    public EditText inputText = null;
    public CaroteneBarState barState = CaroteneBarState.HIDE;
    public long lastUpdateTime = 0L;
    // ステッカーメニュー
    public View stampMenuView = null;
    public String cameraImagePath = null;
    public Uri cameraImageUri = null;
    public boolean cameraButtonRunning = false;
    public boolean isLaunchingPostedImages = false;

    public enum CaroteneBarState {
        HIDE,
        EXTEND_MENU_SHOW,
    }

    // 撮影・選択した画像の送信確認ダイアログ
    public final void showSendImageDialog() {
        Uri uri = this.cameraImageUri;
        String path = this.cameraImagePath;
        boolean hasPath;
        // A non-null cameraImagePath means the camera wrote to a known file (API 24 and up).
        // Otherwise only the URI is known and the real path must be resolved below.
        if (path != null) {
            hasPath = true;
        } else {
            path = uri.getPath();
            hasPath = false;
        }
        // Registers the file with the media scanner so a photo just taken shows up in the gallery.
        // For a content URI this receives uri.getPath(), not a file path.
        MediaScannerConnection.scanFile(this, new String[]{path}, new String[]{"image/jpeg"}, null);
        int height = t.h(path);
        int width = t.i(path);
        if (!hasPath) {
            // コンテンツURIから実ファイルパスを取得
            try {
                Cursor cursor = null;
                try {
                    final String[] projection = {"_data"};
                    cursor = getContentResolver().query(uri, projection, null, null, null);
                    final int columnIndex = cursor.getColumnIndexOrThrow("_data");
                    cursor.moveToFirst();
                    path = cursor.getString(columnIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                if (path == null) {
                    Cursor documentCursor = null;
                    try {
                        final String[] projection = {"_data"};
                        // Document IDs for media look like "image:42"; the part after the colon is
                        // used as the MediaStore _id. An ID without a colon throws, which is
                        // caught and leaves path null.
                        final String id = DocumentsContract.getDocumentId(uri).split(":")[1];
                        documentCursor = getContentResolver()
                                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                                        "_id=?", new String[]{id}, null);
                        final int columnIndex = documentCursor.getColumnIndex(projection[0]);
                        if (documentCursor.moveToFirst()) {
                            path = documentCursor.getString(columnIndex);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (documentCursor != null) {
                            documentCursor.close();
                        }
                    }
                }
                // Last lookup before copying: take everything after the first "file:" in the URI
                // text as the path.
                if (path == null && uri.toString().contains("file:")) {
                    final String uriString = uri.toString();
                    path = uriString.substring(uriString.indexOf("file:") + 5, uriString.length());
                }
                // If no lookup yielded a path, copy the content into a new local file so the image
                // can still be read from disk.
                if (path == null) {
                    // 取得できない場合はファイルにコピーする
                    final String copyPath = createImageFilePath();
                    if (FileCopyUtil.copyUriToFile(this, uri, copyPath)) {
                        path = copyPath;
                    }
                }
                // Size is read again because the first reading at the top used uri.getPath(),
                // which for a content URI is not a real file path.
                height = t.h(path);
                width = t.i(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            final File file = new File(path);
            final ImageType.Format format = t.a(file);
            final View view = getLayoutInflater().inflate(R.layout.send_image_dialog, null);
            final ImageView postImage = (ImageView) view.findViewById(R.id.postImage);
            // GIFs are loaded from the file, keeping them whole. Other formats are loaded from the
            // URI, scaled by the width and height measured above.
            final byte[] imageData = format == ImageType.Format.GIF
                    ? loadGifImage(file, postImage)
                    : loadScaledImage(uri, width, height, postImage);
            // Any open dialog is closed before the new one is built, so currentDialog only ever
            // holds one dialog. A finishing activity must not show a dialog.
            dismissCurrentDialog();
            if (isFinishing()) {
                return;
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.room_send_image_check);
            builder.setView(view);
            builder.setPositiveButton(getString(R.string.decision_ok),
                    new DialogInterface.OnClickListener() {
                // Guards against a double tap sending the same image twice; only the first click
                // starts the upload.
                public boolean clicked = false;

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!clicked) {
                        clicked = true;
                        CommonVariable.getInstance().showProgressDialog(RoomActivity.this);
                        final RoomActivity activity = RoomActivity.this;
                        final long roomId = activity.roomLogic.getRoomId();
                        final long sendPostId = activity.getSendPostId(roomId);
                        final int sendPostType = activity.getSendPostType(roomId);
                        WelvorixLogic.getInstance().sendImagePost(roomId, imageData,
                                activity.roomLogic.getNetworkRoomId(), new ImageSendFailureCallback(activity),
                                -1L, sendPostId, sendPostType);
                    }
                    RoomActivity.this.dismissCurrentDialog();
                }
            });
            builder.setNegativeButton(getString(R.string.decision_cancel),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RoomActivity.this.dismissCurrentDialog();
                }
            });
            builder.setCancelable(false);
            (currentDialog = builder.create()).show();
        } catch (Exception e) {
            // Any failure while loading the image ends up here, including a path left null. The
            // progress dialog is hidden and an error dialog replaces whatever was open.
            if (Log.isEnabled()) {
                e.printStackTrace();
            }
            CommonVariable.getInstance().hideProgressDialog(this);
            dismissCurrentDialog();
            if (isFinishing()) {
                return;
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.room_send_image_error_title);
            builder.setMessage(R.string.room_send_image_error_message);
            builder.setPositiveButton(getString(R.string.decision_ok),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RoomActivity.this.dismissCurrentDialog();
                }
            });
            builder.setCancelable(false);
            (currentDialog = builder.create()).show();
        }
    }

    public final void startCameraInBackground() {
        final Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                CameraAudioCapture.instance.startCamera();
            }
        });
        thread.start();
    }

    @Override
    public void resumeRoom() {
        // 背景画像リスト
        if(this.isLaunchingPostedImages) {
            return;
        }else{
            this.isLaunchingPostedImages = true;
            final Intent foreIntent = new Intent(RoomActivity.this.getApplicationContext(), ShowPostedImageActivity.class);
            // The logic object itself is not put in the intent; it is registered and the handle
            // returned by registerLogic is passed.
            foreIntent.putExtra("room_logic", LogicManager.Registry.registerLogic(this.roomLogic));
            startActivityForResult(foreIntent, 7);
        }
    }

    @Override
    public void showKeyboard() {
        final AndroidVpxVideoView video = this.videoView;
        if (video != null) {
            video.hide();
        }
    }

    @Override
    public void hideKeyboard2() {
        // Re-entry guard shared with the camera button: a second tap while a picker is opening is
        // ignored.
        if (cameraButtonRunning) {return;}
        cameraButtonRunning = true;

        // 動画選択
        final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // From API 23, MATCH_ALL also counts apps that have no default category, so the chooser
        // decision sees every handler.
        final List<ResolveInfo> activities = this.getPackageManager().queryIntentActivities(intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : PackageManager.MATCH_DEFAULT_ONLY);
        if(Log.isEnabled()) Log.warn("RoomActivity", "launchMovieChooser size:" + activities.size());
        BaseApplication.instance.skipPauseWork = true;
        // Request code 15 is a direct launch and 16 a chooser launch. The core is stopped only for
        // the chooser path. With no handler nothing is launched and the guard is never cleared.
        if(activities.size() == 1){
            startActivityForResult(intent, 15);
        }else if(activities.size() > 1){
            stopCore();
            startActivityForResult(Intent.createChooser(intent, null), 16);
        }
    }

    @Override
    public void showMicError() {
        // Input is processed by c_2.h before the length check. If the result is empty but the raw
        // field text is not, the field is simply cleared.
        final String inputString = c_2.h(this.inputText.getText().toString());
        if (this.roomLogic.handleNeedsRegistration()) return;

        if (inputString.length() > 0) {
            this.roomLogic.checkGuideState();
            sendText(inputString);
        }else if (this.inputText.getText().toString().length() > 0) {     // 空白のみの場合は入力をクリア
            this.inputText.setText("");
            this.clearInputField();
        }else if(!this.roomLogic.canPostMessage()){
            Toast.makeText(this.getApplicationContext(), getString(R.string.room_cast_denial_guest), Toast.LENGTH_SHORT).show();
        }else{
            final RoomLogic logic = this.roomLogic;
            // Casting starts only when neither hero nor video casting is already active.
            if((!logic.heroCasting) && (!logic.videoCasting)){
                logic.pushCastState(true);
            }
        }
    }

    @Override
    public void hideMicError() {
        // The explanation is shown only when the "MaskMode" setting flag is on. Its checkbox
        // writes that flag back, so unchecking it stops the explanation from appearing again.
        if(!SqliteWrapper.getInstance().ensureSystemSettingFlag(this.getApplicationContext(), "MaskMode")){
            return;
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isFinishing()) return;
                // ダイアログ削除
                final Dialog dialog = currentDialog;
                if(dialog != null){
                    dialog.dismiss();
                    currentDialog = null;
                }

                final View view = getLayoutInflater().inflate(R.layout.explanation_dialog, null);
                final TextView text = (TextView)view.findViewById(R.id.explanation);
                text.setText(R.string.room_mask_mode_explanation_message);
                final CheckBox reshowCheck = (CheckBox)view.findViewById(R.id.reshowCheck);
                reshowCheck.setChecked(true);

                view.findViewById(R.id.reshowButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        reshowCheck.setChecked(!reshowCheck.isChecked());
                    }
                });

                final AlertDialog.Builder builder = new AlertDialog.Builder(RoomActivity.this);
                builder.setTitle(R.string.room_mask_mode_explanation_title).setView(view);
                builder.setNegativeButton(R.string.decision_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final boolean isChecked = reshowCheck.isChecked();
                        SqliteWrapper.getInstance().setSystemSettingFlag(getApplicationContext(), "MaskMode", isChecked);
                        dismissCurrentDialog();
                    }
                });
                builder.setCancelable(false);
                currentDialog = builder.create();
                // The window must exist before show() so the fade animation style can be applied.
                currentDialog.getWindow().setWindowAnimations(R.style.AlphaEnterDialog_Animation);
                currentDialog.show();
            }
        });
    }

    // 共有画面解除
    @Override
    public void showHeadline() {

        // The session is closed and the local video hidden on the calling thread. Only the view
        // changes and pauseRoom run on the UI thread.
        this.closeCastSession();

        final VideoWindowManager videoManager = this.videoRenderer;
        if (videoManager != null) {
            videoManager.hideLocal();
        }

        this.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (RoomActivity.this.overlayView != null) {
                    RoomActivity.this.roomIconImage.setVisibility(View.GONE);
                    RoomActivity.this.elapsedTimeView.setVisibility(View.GONE);
                }

                pauseRoom();
            }
        });
    }

    @Override
    public void hideMenu() {
        if (cameraButtonRunning) {return;}
        cameraButtonRunning = true;

        // カメラ起動
        final PermissionManager.PERMISSION perm = PermissionManager.PERMISSION.CAMERA2;
        // Without camera permission the request flow starts and the re-entry guard is released, so
        // the button works again once permission is granted.
        if(!t.a((Context) this, perm)) {
            onPermissionResult(perm);
            cameraButtonRunning = false;
            return;
        }
        // The current time in milliseconds serves as a unique file name for each capture.
        final String	fileName	= "" + System.currentTimeMillis() + ".jpg";

        // From API 24 the camera app needs a FileProvider content URI, so the file goes in
        // app-private storage and its absolute path is kept. Older versions pass a plain file URI
        // in DCIM, and cameraImagePath stays null so the send dialog resolves the path from the
        // URI.
        if (android.os.Build.VERSION.SDK_INT >= 24)
        {
        	final File		filePath	= getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        	final File		file	= new File(filePath, fileName);

        	final Context		context	= this.getApplicationContext();
        	this.cameraImageUri	= FileProvider.getUriForFile(this, context.getPackageName() + ".fileprovider", file);
        	this.cameraImagePath = file.getAbsolutePath();
        }
        else
        {
        	File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        	this.cameraImageUri	= Uri.fromFile(new File(path, fileName));
            this.cameraImagePath = null;
        }

        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, this.cameraImageUri);
        final List<ResolveInfo> activities = this.getPackageManager().queryIntentActivities(intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : PackageManager.MATCH_DEFAULT_ONLY);
        if(Log.isEnabled()) Log.warn("RoomActivity", "launchCameraChooser size:" + activities.size());
        // Set before launching the external app, so the pause that follows is not treated as the
        // user leaving the room.
        BaseApplication.instance.skipPauseWork = true;
        // The camera app is started directly when only one handles the intent, through a chooser
        // when several do, and not at all when none does. In that last case cameraButtonRunning
        // stays true.
        if(activities.size() == 1){
            startActivityForResult(intent, 1);
        }else if(activities.size() > 1){
            startActivityForResult(Intent.createChooser(intent, null), 1);
        }
    }

    @Override
    public void showProgress() {
        // カロテンバーの出現状態が異なる場合はアニメーション
        if (barState == CaroteneBarState.HIDE) {
            final CaroteneBarState state = CaroteneBarState.EXTEND_MENU_SHOW;
            if(Log.isEnabled()) Log.warn("RoomActivity", "caroteneBarIn inAnimation");
            this.runOnUiThread(new CaroteneBarInRunnable(this, state));
            lastUpdateTime = System.currentTimeMillis();
        } else {
            this.animateCaroteneBar((CaroteneBarState) null);
        }
    }

    @Override
    public Bitmap getCaptureBitmap(){

        // Composing the capture needs all four views. If any is missing, or the video frame is
        // unavailable, null is returned.
        if(null == this.castContainer || null == this.backgroundImage || null == this.tvFrame || null == this.videoView){
            return null;
        }

		Bitmap indicator = null;
        Bitmap overlayIndicator = null;

		if(this.castContainer.getVisibility() == View.VISIBLE){
			// 前回のキャッシュ削除
			if(this.backgroundImage.getVisibility() == View.VISIBLE){
				// Turning the drawing cache off and on again drops the old cached bitmap, so a
				// fresh one is rendered.
				this.backgroundImage.setDrawingCacheEnabled(false);
				this.backgroundImage.setDrawingCacheEnabled(true);
				indicator = this.backgroundImage.getDrawingCache();
			}
			if(this.tvFrame.getVisibility() == View.VISIBLE){
				this.tvFrame.setDrawingCacheEnabled(false);
				this.tvFrame.setDrawingCacheEnabled(true);
				overlayIndicator = this.tvFrame.getDrawingCache();
			}
		}

        // 動画のビットマップを取得
        final Bitmap videoBitmap = this.videoView.getBitmap();
		if (videoBitmap == null)
		{
			return null;
		}

		Bitmap overlayIndicatorCopy = null;
		if(overlayIndicator != null)
		{
			// The cached bitmaps are copied because the views own their drawing caches and may
			// recycle or redraw them.
			overlayIndicatorCopy = Bitmap.createBitmap(overlayIndicator);
		}
		Bitmap indicatorCopy = null;
		if(indicator != null)
		{
			indicatorCopy = Bitmap.createBitmap(indicator);
		}

		// Canvas生成
        final Bitmap bitmap = Bitmap.createBitmap(this.videoView.getWidth(), this.videoView.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
		if(indicatorCopy == null)
		{
			canvas.drawColor(this.getIndicatorColor());
		}
		else
		{
			canvas.drawBitmap(indicatorCopy, 0f, 0f, null);
		}
		if(overlayIndicatorCopy != null){
		    	canvas.drawBitmap(overlayIndicatorCopy, 0f, 0f, null);
        }
        canvas.drawBitmap(videoBitmap, 0f, 0f, null);

        return bitmap;
    }
}
