/*
 * Lets the user pick one of five themes, each pairing a row LinearLayout with its CheckBox and a
 * colour-specific click listener built with this activity. On create it takes LoginLogic from
 * LogicManager by the "login_logic" id and resets the application if it is absent. It then checks
 * the box for the current theme index and backgrounds a sample image with the theme colour. The
 * sample is hidden in landscape, and the orientation field lets onConfigurationChanged change its
 * visibility only when the orientation actually flips. The static applyTheme reloads the theme and
 * recolours the status bar, toolbar and sample.
 */
package com.veldevo.welvorix.android.task.main.tab.others.paint.theme;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import app.welvorix.callback.LogicManager;
import app.storage.Log;
import app.base.AppBaseActivity;
import app.settings.theme.ThemeBlackClickListener;
import app.settings.theme.ThemeBlueClickListener;
import app.settings.theme.ThemeDefaultClickListener;
import app.settings.theme.ThemePinkClickListener;
import app.settings.theme.ThemeYellowClickListener;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.gcm.NotificationActivity;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.logic.SettingThemeLogic;

public class SettingThemeActivity extends AppBaseActivity {

	public SettingThemeLogic logic	= new SettingThemeLogic();
	public Toolbar toolbar = null;
	public ImageView sampleImage				=	null;
	/**
	 * Orientation last seen, set in onCreate and updated on every configuration change.
	 */
	public int orientation;
	/**
	 * Box of the theme active when the screen was created. It stays null when the theme index is
	 * outside 0 to 4.
	 */
	public	CheckBox selectedCheckBox = null;
	////////////////////////////////////////////////////////////////////////
	//Lifecycle
	////////////////////////////////////////////////////////////////////////
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting_theme);
		int login_logic = getIntent().getIntExtra("login_logic", -1);
		// Unlike PaintSettingActivity, lookup and unregister run even for the -1 default. Whatever
		// that returns, a null result leads to resetApplication below.
		LoginLogic loginLogic = (LoginLogic) LogicManager.instance.getLogic(login_logic);
		LogicManager.instance.unregisterLogic(login_logic);
		if (loginLogic == null) {
			resetApplication();
			return;
		}
		logic.loginLogic = loginLogic;
		orientation = getResources().getConfiguration().orientation;
		toolbar = setupToolbarWithNavigation(getString(R.string.theme_setting_title));

		CheckBox theme1cb = findViewById(R.id.theme1_check_box);
		LinearLayout theme1b = findViewById(R.id.theme1_button);
		theme1b.setOnClickListener(new ThemeDefaultClickListener(SettingThemeActivity.this, theme1cb));
		CheckBox theme2cb = findViewById(R.id.theme2_check_box);
		LinearLayout theme2b = findViewById(R.id.theme2_button);
		theme2b.setOnClickListener(new ThemeYellowClickListener(SettingThemeActivity.this, theme2cb));
		CheckBox theme3cb = findViewById(R.id.theme3_check_box);
		LinearLayout theme3b = findViewById(R.id.theme3_button);
		theme3b.setOnClickListener(new ThemeBlueClickListener(SettingThemeActivity.this, theme3cb));
		CheckBox theme4cb = findViewById(R.id.theme4_check_box);
		LinearLayout theme4b = findViewById(R.id.theme4_button);
		theme4b.setOnClickListener(new ThemePinkClickListener(SettingThemeActivity.this, theme4cb));
		CheckBox theme5cb = findViewById(R.id.theme5_check_box);
		LinearLayout theme5b = findViewById(R.id.theme5_button);
		theme5b.setOnClickListener(new ThemeBlackClickListener(SettingThemeActivity.this, theme5cb));
		// 現在のテーマのチェックボックスを選択します
		switch (getThemeIndex()){
		case 0:
			selectedCheckBox = theme1cb;
			break;
		case 1:
			selectedCheckBox = theme2cb;
			break;
		case 2:
			selectedCheckBox = theme3cb;
			break;
		case 3:
			selectedCheckBox = theme4cb;
			break;
		case 4:
			selectedCheckBox = theme5cb;
			break;
		}
		if(selectedCheckBox != null) selectedCheckBox.setChecked(true);
		// テーマのサンプル画像
		sampleImage					= findViewById(R.id.sampleImage);
		if(sampleImage != null) sampleImage.setBackgroundResource(getThemeColor());
		// 横向きではサンプル画像を隠します
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) sampleImage.setVisibility(View.GONE);
		else sampleImage.setVisibility(View.VISIBLE);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		if(Log.isEnabled())Log.log("AccountSettingActivity", "onConfigurationChanged");
		// newOrientation keeps the value from before this change. For example, going from portrait
		// to landscape makes the two values differ and hides the sample, while a change that keeps
		// the orientation leaves visibility alone.
		int newOrientation = orientation;
		orientation = newConfig.orientation;
		if((sampleImage != null)&&(newOrientation != orientation)){
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) sampleImage.setVisibility(View.GONE);
			else sampleImage.setVisibility(View.VISIBLE);
		}
	}

	////////////////////////////////////////////////////////////////////////
	//メソッド
	////////////////////////////////////////////////////////////////////////
	public static void applyTheme(SettingThemeActivity activity){
		// The stored theme is reloaded before any colour is read below. Toolbar and sample are
		// skipped when null, as they are if onCreate returned early.
		activity.loadThemeSetting();
		NotificationActivity.loadTheme();
		activity.applyStatusBarColor();
		if(activity.toolbar != null) activity.toolbar.setBackgroundResource(activity.getThemeColor());
		if (activity.sampleImage != null) activity.sampleImage.setBackgroundResource(activity.getThemeColor());
	}
}
