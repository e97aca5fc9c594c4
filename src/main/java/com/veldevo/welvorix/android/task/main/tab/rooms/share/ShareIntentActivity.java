/*
 * Never shows a screen of its own: it copies the shared payload into application state, starts the
 * splash screen again as a fresh task and finishes in the same onCreate. An image goes through
 * SharedPreferences and label names that store, while text goes straight into pendingSubtitle.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import app.friend.invite.dialog.FileDataManager;

import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.task.splash.SplashActivity;

/**
 * 他のアプリからの共有(ACTION_SEND)を受け取る。
 * 文章は BaseApplication.pendingSubtitle、画像は Base64 にして SharedPreferences(名前は BaseApplication.label)の
 * "key" に置き、from_share を付けてスプラッシュから起動し直す(ログイン後に ShareActivity が読む)。
 */
public class ShareIntentActivity extends Activity {
	/** 共有された画像を置く SharedPreferences の名前 */
	public static final String IMAGE_PREFS = "share_image";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		final BaseApplication application = (BaseApplication)getApplication();
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			final String type = intent.getType();
			// A null type or any type other than image falls to the text branch, and a missing
			// EXTRA_TEXT leaves pendingSubtitle null.
			if ((type != null) && type.startsWith("image/")) {
				final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				final byte[] image = FileDataManager.readAll(getContentResolver(), uri);
				// When the stream cannot be read, nothing is stored and label is left as it was.
				if (image != null) {
					// commit writes synchronously, so the image is stored before the splash screen
					// is started.
					getSharedPreferences(IMAGE_PREFS, Context.MODE_PRIVATE).edit()
							.putString("key", Base64.encodeToString(image, Base64.DEFAULT)).commit();
					application.label = IMAGE_PREFS;
				}
			} else {
				application.pendingSubtitle = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
			}
		}
		final Intent start = new Intent(getApplicationContext(), SplashActivity.class);
		// The flag is true when either the text or the image marker is set, and that includes
		// values still left from an earlier share.
		start.putExtra("from_share", (application.pendingSubtitle != null) || (application.label != null));
		// NEW_TASK lets the start come from the application context, and CLEAR_TOP closes
		// activities above an existing splash in that task.
		start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(start);
		finish();
	}
}
