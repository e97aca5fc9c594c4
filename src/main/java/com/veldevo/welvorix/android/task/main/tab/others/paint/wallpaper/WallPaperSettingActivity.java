/*
 * Offers camera, gallery and delete actions for the wallpaper, each wired to a listener built with
 * this activity. A picked image returns under request code 13 and is sent to TrimActivity sized to
 * the root view. The trimmed bitmap comes back under code 14 through BaseApplication's pending
 * bitmap. It is encoded as JPEG and saved through CommonVariable under the current user id.
 * imageUri is the fallback source when the pick result carries no data, and any open dialog is
 * dismissed on pause.
 */
package com.veldevo.welvorix.android.task.main.tab.others.paint.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.storage.Log;
import app.base.AppBaseActivity;
import app.settings.wallpaper.WallPaperCameraPickClickListener;
import app.settings.wallpaper.WallPaperDeleteClickListener;
import app.settings.wallpaper.WallPaperGalleryPickClickListener;


import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.trim.TrimActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;

import java.io.ByteArrayOutputStream;
import androidx.appcompat.app.AlertDialog;

public class WallPaperSettingActivity extends AppBaseActivity {
	/**
	 * Cleared whenever a request 13 result arrives, whatever its result code.
	 */
	public boolean	pendingPick	=	false;
	public Uri imageUri;
	/**
	 * Dismissed and set to null in onPause so it is not kept across a pause.
	 */
	public AlertDialog dialog = null;

	////////////////////////////////////////////////////////////////////////
	//Lifecycle
	////////////////////////////////////////////////////////////////////////
	@Override public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wall_paper_setting);
		setupToolbarWithNavigation(getString(R.string.wall_paper_setting_title));
		((TextView)findViewById(R.id.camera)).setOnClickListener(new WallPaperCameraPickClickListener(this));

		((TextView)findViewById(R.id.library)).setOnClickListener(new WallPaperGalleryPickClickListener(this));

		((TextView)findViewById(R.id.delete)).setOnClickListener(new WallPaperDeleteClickListener(this));

	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override public void onPause(){
		super.onPause();
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(Log.isEnabled())Log.warn("RoomSettingSelectActivity", "onActivityResult requestCode:"+requestCode+" resultCode:"+resultCode);
		Bundle ex = null;
		switch(requestCode){
		case	13:
			pendingPick	=	false;
			// A cancelled or failed pick clears imageUri so it cannot serve as the fallback for a
			// later result.
			if(resultCode != Activity.RESULT_OK){
				if (imageUri != null) {
					imageUri = null;
					if(Log.isEnabled())Log.log("RoomSettingSelectActivity", "uri null");
				}
				return;
			}
			Uri uri = null;
			// A uri in the result intent wins. imageUri is used only when the intent or its data
			// is null.
			if ((data == null)||(data.getData() == null)) {
				uri = imageUri;
			}else{
				uri = data.getData();
			}

			if (uri == null) {
				if(Log.isEnabled())Log.log("RoomSettingSelectActivity", "getdata null");
				return;
			}
			View backgroundView = findViewById(R.id.root);
			if(backgroundView == null){
				if(Log.isEnabled())Log.log("RoomSettingSelectActivity", "backgroundView null");
				return;
			}
			// In landscape width and height are swapped, so the target is given in portrait order.
			// For example, a 1920x1080 root in landscape gives p = (1080, 1920).
			Point p = new Point(0, 0);
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				p.set(backgroundView.getHeight(), backgroundView.getWidth());
			}
			else{
				p.set(backgroundView.getWidth(), backgroundView.getHeight());
			}
			Intent ii = new Intent(getApplicationContext(), TrimActivity.class);
			ii.setData(uri);
			ii.putExtra("outputX"		, p.x);
			ii.putExtra("outputY", p.y);
			// The aspect ratio is set to the output size itself, so the crop keeps the root view's
			// proportions.
			ii.putExtra("aspectX"		, p.x);
			ii.putExtra("aspectY", p.y);
			ii.putExtra("scale", true);
			ii.putExtra("return-data",true);
			ii.putExtra("savepath", "");
			// The trimmed result comes back through this activity's case 14.
			startActivityForResult(ii, 14);
			break;
		case	14:
			// The extras are only logged. The image itself is not read from the intent.
			if(data != null){ ex = data.getExtras(); }
			if(Log.isEnabled())Log.debug("ex = ", ""+ex);
			try{
				//保留している画像を取り出す
				BaseApplication app = (BaseApplication) getApplication();
				// The trimmed image is taken from BaseApplication rather than from the result. A
				// null value ends handling with a log only.
				Bitmap returnedImage = app.takePendingBitmap();
				if(returnedImage == null) {
					if(Log.isEnabled())Log.log("getTrimmingBitmap", "null");
					return;
				}
				ByteArrayOutputStream bStream = new ByteArrayOutputStream();
				// Encoded at full JPEG quality, and the bytes are stored for the current userId.
				returnedImage.compress(Bitmap.CompressFormat.JPEG, 100, bStream);
				byte[] avatar = bStream.toByteArray();
				CommonVariable.getInstance().saveWindowData(MainUserData.getInstance().userId, avatar);
			}catch(Exception ee){
				// Any exception during encoding or saving is swallowed. The stack trace is printed
				// only when logging is enabled.
				if(Log.isEnabled())ee.printStackTrace();
			}
			break;
		}
	}
}
