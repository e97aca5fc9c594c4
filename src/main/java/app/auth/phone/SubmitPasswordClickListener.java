/*
 * Handles the submit tap on the password-change screen. When the new and confirm values match, it
 * sends one password-change POST with both passwords hashed. When they differ, it resets the
 * entered values and shows an error dialog. The logic's hasPendingChange flag blocks a second
 * request while one is marked pending. The response is handled by SettingPasswordCallback, which
 * is given the logic and the new password.
 */
package app.auth.phone;

import android.view.View;
import android.widget.EditText;

import app.callback.SettingPasswordListener;
import app.welvorix.callback.SettingPasswordCallback;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.ImageRequest;
import app.net.PostRequest;
import app.net.RequestFactory;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.others.account.password.SettingPasswordActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.SettingPasswordLogic;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitPasswordClickListener
        implements View.OnClickListener {

    public final SettingPasswordActivity activity;
    public final EditText newPasswordField;
    public final EditText currentPasswordField;

    public SubmitPasswordClickListener(
            SettingPasswordActivity activity,
            EditText password,
            EditText newPassword
    ) {
        // Note the naming: the password argument becomes currentPasswordField and newPassword
        // becomes newPasswordField, and the mismatch branch clears those two fields.
        this.activity = activity;
        this.currentPasswordField = password;
        this.newPasswordField = newPassword;
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden on every tap, before either branch runs.
        SettingPasswordActivity.hideKeyboard(activity);
        // Plain string equality: "1234" against "1234" submits, while "1234" against "1243" goes
        // to the reset branch.
        if (activity.newPassword.equals(activity.confirmPassword)) {
            SettingPasswordLogic logic = activity.logic;
            String currentPassword = activity.currentPassword;
            String newPassword = activity.newPassword;
            // ignore repeated taps while a request is already running
            if (!logic.hasPendingChange) {
                // Set before any listener call or network work, so a second tap during the same
                // request is ignored.
                logic.hasPendingChange = true;
                // The screen listener is optional; when it is null, the request is still sent.
                SettingPasswordListener listener = logic.screenListener;
                if (listener != null) {
                    listener.onPasswordDone();
                }
                // The callback gets newPassword as captured here, not as it stands later on the
                // activity.
                PostRequest postRequest = RequestFactory.createPostRequest(
                        new SettingPasswordCallback(logic, newPassword));
                JSONObject bodyObject = new JSONObject();
                try {
                    bodyObject.put("user_id", MainUserData.getInstance().userId);
                    // Both passwords go through SettingPasswordLogic.hashPassword, so the body
                    // carries only the hashed values.
                    bodyObject.put("now_password", SettingPasswordLogic.hashPassword(currentPassword));
                    bodyObject.put("new_password", SettingPasswordLogic.hashPassword(newPassword));
                    bodyObject.put("res_code", 1);
                    // Shared request fields are appended after the screen-specific ones.
                    VersionCheckListenerManager.addCommonParams(bodyObject);
                } catch (JSONException e) {
                    // A JSONException is turned into an unchecked exception, and the request is
                    // then not sent.
                    throw new RuntimeException(e);
                }
                ImageRequest imageRequest = ApiEndpoints.settingPasswordEndpoint;
                // The cast assumes RequestFactory returns an AsyncPostRequest; any other
                // PostRequest type throws ClassCastException here.
                String body = bodyObject.toString();
                ((AsyncPostRequest) postRequest).execute(imageRequest, body);
            }
        } else {
            // Both stored values are cleared so the decision button state no longer reflects the
            // mismatched pair.
            activity.newPassword = "";
            activity.confirmPassword = "";
            currentPasswordField.setText("");
            // confirmPassword was just set to "", so this also empties the field.
            newPasswordField.setText(activity.confirmPassword);
            // The error dialog shows only when the slot is free and the activity is not finishing.
            // onPasswordError is reported only on that same path.
            if (activity.dialog == null) {
                if (!activity.isFinishing()) {
                    activity.onPasswordError();
                    activity.dialog = CommonVariable.getInstance()
                            .showConfirmDialog(activity
                            , R.string.login_password_error_title
                            , R.string.login_password_error_message
                            , new app.auth.phone.ClearPasswordClickListener(activity));
                    activity.dialog.show();
                }
            }
        }
    }
}
