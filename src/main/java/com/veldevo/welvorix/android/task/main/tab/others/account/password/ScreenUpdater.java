/*
 * Builds the views for one password-setting screen and is posted to the UI thread by
 * SettingPasswordActivity whenever the shown screen changes. It first records the requested screen
 * on the activity, then switches on the enum ordinal. Ordinal 0 inflates the three-field form. It
 * restores any passwords the activity still holds, attaches length and digit filters plus
 * watchers, refreshes the decision button and turns part of the forget-password text into a link.
 * Ordinal 1 inflates a result layout that shows the activity's currentPassword and an update
 * button. Any other ordinal changes nothing beyond the recorded screen.
 */
package com.veldevo.welvorix.android.task.main.tab.others.account.password;

import android.graphics.PorterDuff;
import android.text.InputFilter;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;


import com.veldevo.welvorix.android.R;
import app.auth.phone.ConfirmPasswordDigitsFilter;
import app.auth.phone.ConfirmPasswordTextWatcher;
import app.auth.phone.NewPasswordDigitsFilter;
import app.auth.phone.NewPasswordTextWatcher;
import app.auth.phone.PasswordDigitsFilter;
import app.auth.phone.PasswordTextWatcher;
import app.auth.phone.SubmitPasswordClickListener;
import app.auth.phone.UpdatePasswordClickListener;
import app.ui.common.CodePointLengthFilter;
import app.ui.common.LinkTouchMethod;
import app.util.AppUtils;
import com.veldevo.welvorix.core.logic.SettingPasswordLogic;
import androidx.core.content.ContextCompat;

/**
 * A Runnable, so one instance holds a single screen switch and can be passed to runOnUiThread.
 */
public class ScreenUpdater implements Runnable {

    /**
     * The activity whose views are rebuilt and whose password strings are read; it is also handed
     * to every listener and filter created here.
     */
    public final SettingPasswordActivity activity;
    /**
     * The screen to show; run() copies it onto the activity before anything else.
     */
    public final SettingPasswordLogic.SCREEN screen;

    public ScreenUpdater(final SettingPasswordActivity activity, final SettingPasswordLogic.SCREEN screen) {
        this.activity = activity;
        this.screen = screen;
    }

    @Override
    public void run() {
        // The screen is stored first, so SettingPasswordActivity.onPasswordBack sees the new
        // screen even if it is called while the layout is being built.
        activity.screen = screen;
        // Dispatch is by ordinal, not by constant name, so reordering the SCREEN enum changes
        // which branch runs.
        switch (screen.ordinal()) {
            case 0:
            {
                // setContentView replaces every view, so each run must attach its listeners,
                // filters and watchers again; nothing from an earlier layout survives.
                activity.setContentView(R.layout.activity_setting_password);
                activity.setupToolbarWithNavigation(activity.getString(R.string.setting_password_title));

                ImageButton id1 = activity.findViewById(R.id.nowPasswordErrorButton);
                ImageButton id2 = activity.findViewById(R.id.newPasswordErrorButton);
                ImageButton id3 = activity.findViewById(R.id.newSecondPasswordErrorButton);
                // The three error buttons are tinted the same black with SRC_ATOP, which recolours
                // their drawable while keeping its transparency.
                int color = ContextCompat.getColor(activity.getApplicationContext(), R.color.black);
                id1.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                id2.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                id3.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

                final EditText nowPasswordEdit = activity.findViewById(R.id.nowPasswordEdit);
                final TextView nowPasswordCount = activity.findViewById(R.id.nowPasswordCount);
                nowPasswordEdit.addTextChangedListener(new PasswordTextWatcher(activity,nowPasswordCount));
                // Both filters run on every edit. CodePointLengthFilter(20) caps the input size
                // and the second filter receives the activity.
                nowPasswordEdit.setFilters(new InputFilter[] {
                        new CodePointLengthFilter(20),
                        new PasswordDigitsFilter(activity)
                });
                // The filters and watcher are attached before the saved text is restored, so the
                // restored text passes through both. An empty string is skipped, which leaves the
                // field untouched.
                if(!activity.currentPassword.isEmpty()) {
                    nowPasswordEdit.setText(activity.currentPassword);
                }

                // The counter is built straight from the stored string, for example a saved
                // "12345678" gives "8/20". An empty one gives "0/20" even though setText was
                // skipped above.
                final StringBuilder nowSb = new StringBuilder();
                nowSb.append(activity.currentPassword.length());
                nowSb.append("/");
                nowSb.append(20);
                nowPasswordCount.setText(nowSb.toString());

                final EditText newPasswordEdit = (EditText) activity.findViewById(R.id.newPasswordEdit);
                final TextView newPasswordCount = (TextView) activity.findViewById(R.id.newPasswordCount);
                // Same pattern as the current-password field, with its own watcher and filter
                // types, so each field updates its own activity string and counter.
                newPasswordEdit.addTextChangedListener(new NewPasswordTextWatcher(activity,newPasswordCount));
                newPasswordEdit.setFilters(new InputFilter[] {
                        new CodePointLengthFilter(20),
                        new NewPasswordDigitsFilter(activity)
                });
                if(!activity.newPassword.isEmpty()) {
                    newPasswordEdit.setText(activity.newPassword);
                }

                final StringBuilder newSb = new StringBuilder();
                newSb.append(activity.newPassword.length());
                newSb.append("/");
                newSb.append(20);
                newPasswordCount.setText(newSb.toString());

                // The confirmation field uses the newSecondPassword ids, which match the third
                // error button tinted above.
                final EditText confirmPasswordEdit = (EditText) activity.findViewById(R.id.newSecondPasswordEdit);
                final TextView confirmPasswordCount = (TextView) activity.findViewById(R.id.newSecondPasswordCount);
                confirmPasswordEdit.addTextChangedListener(new ConfirmPasswordTextWatcher(activity,confirmPasswordCount));
                confirmPasswordEdit.setFilters(new InputFilter[] {
                        new CodePointLengthFilter(20),
                        new ConfirmPasswordDigitsFilter(activity)
                });
                if(!activity.confirmPassword.isEmpty()) {
                    confirmPasswordEdit.setText(activity.confirmPassword);
                }

                final StringBuilder confirmSb = new StringBuilder();
                confirmSb.append(activity.confirmPassword.length());
                confirmSb.append("/");
                confirmSb.append(20);
                confirmPasswordCount.setText(confirmSb.toString());

                // Called only after all three fields are restored, so the enabled state and error
                // icons reflect the saved strings instead of the defaults.
                activity.updateDecisionButton();

                Button decisionButton = (Button) activity.findViewById(R.id.decisionButton);
                // The submit listener receives the new and confirmation EditText views themselves,
                // not their current text.
                SubmitPasswordClickListener submitPasswordClickListener = new SubmitPasswordClickListener(this.activity, newPasswordEdit, confirmPasswordEdit);
                decisionButton.setOnClickListener(submitPasswordClickListener);

                // Key 0 maps to the login_here string, which AppUtils.createLinkText uses together
                // with the original text to place the clickable part. PhoneAuthStarter handles the
                // click.
                final SparseArray<String> formatList = new SparseArray<>();
                formatList.append(0, activity.getString(R.string.login_here));
                final PhoneAuthStarter clickableListener = new PhoneAuthStarter(activity);

                final TextView forgetPasswordView = (TextView) activity.findViewById(R.id.forgetPassword);
                // Link colours: the accent colour is resolved from the theme attribute, and it is
                // used both as the normal colour and as the focus colour.
                final int blueColor = AppUtils.resolveThemeColor(activity.getTheme(), R.attr.colorAccent);
                final int whiteColor = ContextCompat.getColor(activity.getApplicationContext(), R.color.white);
                final int grayColor = ContextCompat.getColor(activity.getApplicationContext(), R.color.normal_bg);
                final int focusColor = blueColor;

                // The layout's existing text is read back, so the link is built around whatever
                // the layout defines.
                final String originalText = forgetPasswordView.getText().toString();

                final CharSequence formatText = AppUtils.createLinkText(
                        originalText,
                        formatList,
                        clickableListener,
                        blueColor,
                        whiteColor,
                        grayColor,
                        focusColor);

                forgetPasswordView.setText(formatText);
                // Without LinkTouchMethod as the movement method, the spans in the text would not
                // receive touches.
                forgetPasswordView.setMovementMethod(new LinkTouchMethod());
            }
            break;
            case 1:
            {
                // The second screen only displays a value and offers one button, so it installs no
                // filters or watchers.
                activity.setContentView(R.layout.activity_setting_password_new_password);
                activity.setupToolbarWithNavigation(activity.getString(R.string.setting_password_new_password_title));

                final TextView textView = (TextView) activity.findViewById(R.id.newPassword);
                // Shows activity.currentPassword in the view with id newPassword.
                textView.setText(activity.currentPassword);

                final Button updateButton = (Button) activity.findViewById(R.id.backUpdate);
                updateButton.setOnClickListener(new UpdatePasswordClickListener(this.activity));
            }
            break;
            // Unhandled screens still update activity.screen above but keep the current layout.
            default:
                break;
        }
    }
}
