/*
 * Account settings screen that opens the profile, password, moving and FAQ screens. A LoginLogic
 * arrives as a LogicManager id under the "login_logic" extra and is released at once. Without it
 * the app is reset and setup stops. Clicks reach moveToScene through AccountSettingLogic's
 * listener, which is this activity. The profile, password and moving screens each get a fresh
 * registration of the same LoginLogic. Home calls onAccountSettingDone through the same listener,
 * which finishes the activity.
 */
package com.veldevo.welvorix.android.task.main.tab.others.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import app.base.AppBaseActivity;
import app.callback.AccountSettingListener;
import app.welvorix.callback.LogicManager;
import app.others.account.EditProfileClickListener;
import app.others.account.PasswordClickListener;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.profile.EditProfileActivity;
import com.veldevo.welvorix.android.task.main.tab.others.account.moving.MovingActivity;
import com.veldevo.welvorix.android.task.main.tab.others.account.password.SettingPasswordActivity;
import com.veldevo.welvorix.android.task.main.tab.others.help.FAQActivity;
import com.veldevo.welvorix.core.logic.AccountSettingLogic;
import com.veldevo.welvorix.core.logic.LoginLogic;

public class AccountSettingActivity extends AppBaseActivity implements AccountSettingListener {
    /**
     * Its listener field is how the click handlers and the home button reach this activity, so
     * they do nothing while it is null.
     */
    public AccountSettingLogic logic = new AccountSettingLogic();
    public LoginLogic loginLogic = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(com.veldevo.welvorix.android.R.layout.activity_account_setting);

        Intent intent = getIntent();
        // -1 means no id was passed, and then no lookup or unregister happens.
        int loginLogicId = intent.getIntExtra("login_logic", -1);
        if(loginLogicId != -1) {
            this.loginLogic = (LoginLogic) LogicManager.instance.getLogic(loginLogicId);
            LogicManager.instance.unregisterLogic(loginLogicId);
        }

        // Returning here skips the toolbar and every click handler, because resetApplication is
        // expected to leave this screen.
        if(this.loginLogic == null) {
            resetApplication();
            return;
        }

        AccountSettingLogic logic = this.logic;
        // Registers this activity as the listener and bumps the logic's listenerCount before any
        // click handler can fire.
        logic.listenerCount++;
        logic.listener = this;

        this.setupToolbarWithNavigation(getString(R.string.account_setting_title));

        // click event for profile
        TextView view = findViewById(com.veldevo.welvorix.android.R.id.profile);
        view.setOnClickListener(new EditProfileClickListener(this));

        // click event for password
        view = findViewById(com.veldevo.welvorix.android.R.id.password);
        view.setOnClickListener(new PasswordClickListener(this));

        // click event for moving and FAQ
        findViewById(R.id.moving).setOnClickListener(v -> {
            // Routing through logic.listener instead of calling moveToScene directly means clicks
            // are ignored once the listener is cleared.
            if (logic.listener != null) logic.listener.moveToScene(AccountSettingLogic.NEXT_SCENE.MOVING);
        });
        findViewById(R.id.faq).setOnClickListener(v -> {
            if (logic.listener != null) logic.listener.moveToScene(AccountSettingLogic.NEXT_SCENE.FAQ);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Finishing goes through the listener as well, so home has no effect without one.
            AccountSettingListener listener = logic.listener;
            if(listener != null) listener.onAccountSettingDone();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void moveToScene(AccountSettingLogic.NEXT_SCENE nextScene) {
        Intent intent = null;
        // 0: profile, 1: password, 2: moving, 3: FAQ
        switch(nextScene.ordinal()) {
        case 0:
            intent = new Intent(this, EditProfileActivity.class);
            intent.putExtra("login_logic", LogicManager.instance.registerLogic(this.loginLogic));

            this.startActivity(intent);
            break;
        case 1:
            intent = new Intent(this, SettingPasswordActivity.class);
            intent.putExtra("login_logic", LogicManager.instance.registerLogic(this.loginLogic));

            this.startActivity(intent);
            break;
        case 2:
            intent = new Intent(this, MovingActivity.class);
            intent.putExtra("login_logic", LogicManager.instance.registerLogic(this.loginLogic));

            this.startActivity(intent);
            break;
        case 3:
            this.startActivity(new Intent(this, FAQActivity.class));
            break;
        }
    }

    @Override
    public void onAccountSettingDone() {
        this.finish();
    }
}
