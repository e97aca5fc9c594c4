/*
 * Shows a menu with two entries, wallpaper and theme, whose taps go through the NavigationListener
 * stored on its PaintSettingLogic back into this activity's navigate. On create it takes the
 * LoginLogic passed by integer id in the "login_logic" extra out of LogicManager, and resets the
 * application when none is found. Choosing theme registers that LoginLogic again under a new id
 * for the next screen. On resume the layout is rebuilt when the theme index differs from
 * lastState.
 */
package com.veldevo.welvorix.android.task.main.tab.others.paint;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.callback.NavigationListener;
import app.welvorix.callback.LogicManager;
import app.base.AppBaseActivity;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.others.paint.theme.SettingThemeActivity;
import com.veldevo.welvorix.android.task.main.tab.others.paint.wallpaper.WallPaperSettingActivity;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.logic.PaintSettingLogic;

public class PaintSettingActivity extends AppBaseActivity implements NavigationListener
{
	public LoginLogic loginLogic 			= null;
	public PaintSettingLogic logic = new PaintSettingLogic();
	/**
	 * Theme index the views were last rebuilt for. onCreate never sets it, so it starts at 0 and
	 * the first onResume rebuilds whenever the current theme index is not 0.
	 */
	public int lastState;

	////////////////////////////////////////////////////////////////////////
	//Lifecycle
	////////////////////////////////////////////////////////////////////////
	@Override public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paint_setting);
		int login_logic= getIntent().getIntExtra("login_logic", -1);
		if(login_logic != -1){
			loginLogic = (LoginLogic) LogicManager.instance.getLogic(login_logic);
			// The registry entry is dropped as soon as it is read, so the object lives on only
			// through loginLogic. navigate registers it again when handing it to the theme screen.
			LogicManager.instance.unregisterLogic(login_logic);
		}
		// Reached both when the extra is absent (-1) and when the id yields no logic. Returning
		// here skips the listener and view setup.
		if(loginLogic == null) {
			resetApplication();
			return;
		}
		logic.stateFlag++;
		// The click handlers and onOptionsItemSelected call through logic.listener and do nothing
		// while it is null, so this must be set before any tap.
		logic.listener = this;
		setupViews();
	}

	@Override public void onBack() {
		finish();
	}

	@Override public void onResume(){
		super.onResume();
		int state = getThemeIndex();
		// Re-inflating replaces every view, so setupViews must run again to attach the toolbar and
		// click handlers to the new views.
		if(lastState != state){
			setContentView(R.layout.activity_paint_setting);
			applyStatusBarColor();
			setupViews();
			lastState = state;
		}
	}

	public final void setupViews(){
		setupToolbarWithNavigation(getString(R.string.paint_setting_title));
		((TextView)findViewById(R.id.wall_paper)).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (logic.listener != null) logic.listener.navigate(PaintSettingLogic.NEXT_SCENE.WALL_PAPER);
			}
		});

		((TextView)findViewById(R.id.theme)).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (logic.listener != null) logic.listener.navigate(PaintSettingLogic.NEXT_SCENE.THEME);
			}
		});
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			if (logic.listener != null)logic.listener.onBack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	////////////////////////////////////////////////////////////////////////
	//NavigationListener
	////////////////////////////////////////////////////////////////////////
	@Override public void navigate(PaintSettingLogic.NEXT_SCENE next) {
		// Only THEME passes the login logic, because SettingThemeActivity resets the application
		// without it. WALL_PAPER starts with no extras.
		switch (next){
		case WALL_PAPER:
			startActivity(new Intent(PaintSettingActivity.this, WallPaperSettingActivity.class));
			break;
		case THEME:{
			Intent i = new Intent(PaintSettingActivity.this, SettingThemeActivity.class);
			i.putExtra("login_logic", LogicManager.instance.registerLogic(loginLogic));
			startActivity(i);
			break;
		}
		}
	}
}
