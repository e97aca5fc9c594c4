/*
 * Lets the user pick a room icon from a grid of built-in drawables, or from a camera shot or
 * gallery image that then goes through TrimActivity. A grid tap decodes the drawable into
 * BaseApplication.pendingBitmap and finishes with RESULT_OK. The decision button runs pickImage.
 * On its first call without camera permission it shows a request dialog instead; otherwise it
 * opens a chooser that also offers the camera when permission is granted. The chosen image goes to
 * TrimActivity with 128 by 128, 1:1 and oval extras, and an OK from there finishes this screen
 * with RESULT_OK.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.presetIcon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import app.storage.Log;
import app.base.AppBaseActivity;
import app.room.presetIcon.PresetIconAdapter;
import app.room.presetIcon.PresetIconClickListener;
import app.util.AppUtils;


import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.permission.PermissionManager;
import com.veldevo.welvorix.android.task.main.trim.TrimActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import androidx.appcompat.app.AlertDialog;

/**
 * プリセットアイコン選択画面
 *
 */
public class SelectIconActivity extends AppBaseActivity {
	/** カメラ/ライブラリから画像を選ぶ画面のリクエストコード */
	private static final int MANAGER_REQUEST_TRIM_IMAGE = 0;
	/** トリム画面のリクエストコード */
	private static final int FLOW_REQUEST_SELECT_ICON_PRESET = 1;
	/**プリセットアイコンリスト*/
	public static final Integer[] presetIcons = new Integer[]{
		R.drawable.presetimage01, R.drawable.presetimage02, R.drawable.presetimage03, R.drawable.presetimage04, R.drawable.presetimage05,
		R.drawable.presetimage06, R.drawable.presetimage07, R.drawable.presetimage08, R.drawable.presetimage09, R.drawable.presetimage10,
		R.drawable.presetimage11, R.drawable.presetimage12, R.drawable.presetimage13, R.drawable.presetimage14, R.drawable.presetimage15,
		R.drawable.presetimage16, R.drawable.presetimage17, R.drawable.presetimage18, R.drawable.presetimage19, R.drawable.presetimage20,
		R.drawable.presetimage21, R.drawable.presetimage22, R.drawable.presetimage23, R.drawable.presetimage24, R.drawable.presetimage25,
		R.drawable.presetimage26, R.drawable.presetimage27
	};
	/**プリセットアイコンからランダムに一つ選ぶ*/
	public static int randomPresetIcon(){
		// Math.random() lies in [0,1), so the index runs from 0 to 26: for example 0.999 * 27 =
		// 26.97 truncates to 26, the last icon.
		return presetIcons[(int)(Math.random()*presetIcons.length)];
	}

	/**プリセットアイコンアダプター*/
	public PresetIconAdapter presetAdapter = null;

	/**カメラ権限要請ダイアログ*/
	public AlertDialog permissionDialog = null;

	/**カメラで撮影した写真のURI*/
	public Uri cameraImageUri=null;
	/**
	 * Static entry point used by the decision button; it only forwards to pickImage.
	 */
	public static void launchPicker(SelectIconActivity activity){
		activity.pickImage();
	}

	//--------------------------------------------------------------------------
	// 選択画面を start するサブロジック

	/**選択画面の重複起動を防止する*/
	public boolean busy = false;
	/**カメラ権限の要請を一度行ったか*/
	public boolean permissionRequested = false;
	/**カメラ/ギャラリーの画像選択*/
	public final void pickImage(){
		//重複起動防止
		if(busy) return;
		// busy stays true until the chooser result reaches onActivityResult, or until the
		// permission branch below returns.
		busy = true;

		//カメラ許可の読み取り
		final boolean granted = PermissionManager.hasPermission((Context) this, PermissionManager.PERMISSION.CAMERA);
		// Permission is checked only on the first call. Without it, a dialog is shown and the call
		// ends. Later calls go on to the chooser even if permission was refused, just without the
		// camera option.
		if(permissionRequested==false){
			permissionRequested = true;
			if(granted==false){
				//権限がない場合は権限要請ダイアログを出す
				final PermissionManager.PERMISSION permission = PermissionManager.PERMISSION.CAMERA;
				// Skips a second dialog while one is still showing or when the activity is
				// finishing.
				if(permissionDialog == null || !permissionDialog.isShowing())
					if(isFinishing() == false) {
						permissionDialog = CommonVariable.getInstance().showConfirmDialog(this,
								R.string.request_permission_title,
								R.string.request_permission_camera,
								new PresetIconClickListener(this, permission));
						permissionDialog.show();
					}
				busy = false;
				return;
			}
		}

		// The chooser is built and started on a new thread; granted is final so that the Runnable
		// can read it.
		new Thread(new Runnable(){
			@Override
			public void run() {
				final Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				final Intent chooser = Intent.createChooser(intent, "Pick Image");
				// With camera permission, the chooser also offers a capture intent that writes to
				// a jpg named from currentTimeMillis in the camera directory.
				if(granted){
					//カメラから取り込み
					String fileName=System.currentTimeMillis()+".jpg";
					File filePath = AppUtils.getCameraDir(SelectIconActivity.this);
					File takePhotoFile=new File(filePath,fileName);
					// The output Uri is kept in a field because the camera returns no data Intent;
					// onActivityResult falls back to it. It is the file's own Uri, as only the
					// app's trim screen reads it.
					cameraImageUri=Uri.fromFile(takePhotoFile);

					final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// EXTRA_OUTPUT takes the Uri built by AppUtils.getCameraOutputUri for the same
					// file, which is separate from cameraImageUri.
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, AppUtils.getCameraOutputUri(SelectIconActivity.this, takePhotoFile));

					//☆インテント作成
					chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS , new Intent[] {	cameraIntent });
				}
				startActivityForResult(chooser, MANAGER_REQUEST_TRIM_IMAGE);
			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
		case MANAGER_REQUEST_TRIM_IMAGE://画像選択画面から戻った場合
			// Cleared on every outcome so that the button works again.
			busy = false;
			if (resultCode == RESULT_OK) {
				//画像をトリムする
				Uri imageUri = null;
				// A gallery pick carries its Uri in data; when data or its Uri is missing, the
				// camera file is used instead.
				if (data != null && data.getData() != null) {
					imageUri = data.getData();//アルバムから画像選んだ
				} else {
					imageUri = cameraImageUri;//カメラで撮影した
				}

				// When both are null there is nothing to trim: only a log line is written, and the
				// screen stays open.
				if (imageUri == null) {
					if (Log.isEnabled()) Log.log("SelectIconActivity", "getdata null");
				} else {
					Intent intent = new Intent(this.getApplicationContext(), TrimActivity.class);
					intent.setData(imageUri);
					// The trim screen is asked for a square 128 x 128 result with an oval drawn.
					intent.putExtra("outputX", 128);
					intent.putExtra("outputY", 128);
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("drawOval", true);
					intent.putExtra("scale", true);
					intent.putExtra("return-data", true);
					intent.putExtra("savepath", "");
					startActivityForResult(intent, FLOW_REQUEST_SELECT_ICON_PRESET);
				}
			}else{//キャンセルされた場合
				// A cancelled pick drops the stored file Uri so it is not used later as the
				// fallback.
				if(cameraImageUri != null){
					cameraImageUri = null;
				}
			}
			break;
		case FLOW_REQUEST_SELECT_ICON_PRESET:
			// A cancelled trim leaves the user on the grid.
			if(resultCode != RESULT_OK) return;
			Intent intent = new Intent();
			// The result Intent is empty; no image is passed in it.
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}

	//--------------------------------------------------------------------------

	/**
	 * パーミッション要請に対する結果ハンドラ<br>
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		// Request code 4 retries pickImage. If pickImage has run before, permissionRequested is
		// already true, so this call goes straight to the chooser.
		if(requestCode==4){
			//要請結果を受けて画像選択をやり直す
			pickImage();
		}else{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	//-------------------------------------------------------------------------------------
	// Android Activity LifeCycle
	//---------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_preset_icon);

		setupToolbarWithNavigation(getString(R.string.select_preset_title)).inflateMenu(R.menu.menu_stamp_shop);

		// GridView のアイテム追加
		GridView gridView = (GridView) findViewById(R.id.presetList);
		// A new ArrayList copy of presetIcons backs the adapter rather than the static array
		// itself.
		presetAdapter = new PresetIconAdapter(getApplicationContext(), 0, new ArrayList<Integer>(Arrays.asList(presetIcons)));
		gridView.setAdapter(presetAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
				// which is the tapped grid position. The drawable id at that position is decoded
				// and handed over through BaseApplication.pendingBitmap, not through the result
				// Intent.
				final Bitmap pendingBitmap = BitmapFactory.decodeResource(getResources(), presetAdapter.getItem(which).intValue());
				BaseApplication application = (BaseApplication) getApplication();
				application.pendingBitmap = pendingBitmap;
				setResult(RESULT_OK, new Intent());
				finish();
			}
		});

		Button button = (Button) findViewById(R.id.decisionButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectIconActivity.launchPicker(SelectIconActivity.this);
			}
		});
	}

	@Override
	public void onDestroy() {
		// Empties and drops the adapter before the activity is torn down.
		if (presetAdapter != null) {
			presetAdapter.clear();
			presetAdapter = null;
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
		// Dismissed on pause so the dialog does not outlive the window; nulling the field lets
		// pickImage create a fresh one.
		if (permissionDialog != null) {
			permissionDialog.dismiss();
			permissionDialog = null;
		}
	}
}
