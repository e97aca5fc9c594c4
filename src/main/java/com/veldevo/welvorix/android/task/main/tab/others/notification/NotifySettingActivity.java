/*
 * Runs the notification settings menu. It takes over the MainTabLogic handed over as a
 * LogicManager id and becomes the scene listener of its own NotifySettingLogic. The listener
 * classes report scene choices back through onNextScene, which opens the push settings screen or
 * the delayed-receive screen.
 */
package com.veldevo.welvorix.android.task.main.tab.others.notification;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.TextView;

import app.base.AppBaseActivity;
import app.callback.SceneListener;
import app.db.SqliteWrapper;
import app.welvorix.callback.LogicManager;
import ui.notify.setting.NotifyCheckChangeListener;
import ui.notify.setting.NotifyDelayClickListener;
import ui.notify.setting.NotifyPostClickListener;
import ui.notify.setting.NotifyToggleClickListener;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.others.notification.gcmsetting.SettingGcmActivity;
import com.veldevo.welvorix.android.task.main.tab.others.notification.telrevo.TelreVoActivity;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.logic.NotifySettingLogic;

/**
 * Notification settings menu: the pop-up dialog switch, and the ways to the per-room push
 * settings and to delayed receive. It needs the MainTabLogic handed over under "main_tab_logic".
 */
public class NotifySettingActivity extends AppBaseActivity implements SceneListener {
    public NotifySettingLogic notifyLogic = new NotifySettingLogic();
    /**
     * Stays null when the extra is missing or the id no longer resolves, and onCreate then resets
     * the application.
     */
    public MainTabLogic mainTabLogic = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_setting);

        // The id is claimed once and unregistered right away.
        int logicId = getIntent().getIntExtra("main_tab_logic", -1);
        // -1 is the default for a missing extra, so a launch without it never touches
        // LogicManager.
        if (logicId != -1) {
            mainTabLogic = (MainTabLogic) LogicManager.instance.getLogic(logicId);
            LogicManager.instance.unregisterLogic(logicId);
        }
        if (mainTabLogic == null) {
            // The return leaves the screen without a layout's listeners bound, because nothing
            // further can work without the logic.
            resetApplication();
            return;
        }
        notifyLogic.stateFlag++;
        // onNextScene only receives scene changes once this is set.
        notifyLogic.sceneListener = this;

        setupToolbarWithNavigation(getString(R.string.other_fragment_notification));

        // An unset key is stored as on, so the update from the listeners finds it.
        CheckBox dialogCheck = (CheckBox) findViewById(R.id.notifyDialogCheck);
        dialogCheck.setChecked(SqliteWrapper.getInstance().isSystemSettingEnabled(getApplicationContext(), "NotificationDialog"));
        // The check box and its whole row both get listeners. Each one is handed the same check
        // box so they work on one state.
        dialogCheck.setOnCheckedChangeListener(new NotifyCheckChangeListener(this, dialogCheck));
        findViewById(R.id.notifyDialogLayout).setOnClickListener(new NotifyToggleClickListener(this, dialogCheck));

        ((TextView) findViewById(R.id.notifyPost)).setOnClickListener(new NotifyPostClickListener(this));
        ((TextView) findViewById(R.id.notifyDelay)).setOnClickListener(new NotifyDelayClickListener(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNextScene(NotifySettingLogic.NEXT_SCENE next) {
        switch (next) {
        case POST_NOTIFICATION:
            // The push settings screen needs no handed-over logic.
            startActivity(new Intent(this, SettingGcmActivity.class));
            break;
        case DELAY_RECEIVE: {
            Intent intent = new Intent(this, TelreVoActivity.class);
            // The delayed-receive screen unregisters the id on read, so a fresh one is registered
            // for each launch.
            intent.putExtra("main_tab_logic", LogicManager.instance.registerLogic(mainTabLogic));
            startActivity(intent);
            break;
        }
        }
    }
}
