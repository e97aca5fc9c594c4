/*
 * Handles the button that signs in with a login ID and password and then posts a moving ID. The
 * click shows a progress dialog and calls authPassword with a ConnectionListener. Only
 * onAuthSuccess builds the JSON body for the one-time ID search endpoint, whose reply goes to
 * RoomLoginCallback with a LoginListenerImpl and the moving ID. Maintenance and forced-update
 * callbacks hand control back to the activity.
 */
package app.login.listener;

import android.view.View;
import android.widget.EditText;

import app.welvorix.callback.RoomLoginCallback;
import app.model.ConnectionListener;
import app.model.LoginCallback;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.ImageRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.storage.Log;

import com.veldevo.welvorix.android.task.login.LoginActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.logic.MovingLogic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with ID and password, then on success posts the moving ID to the moving endpoint.
 */
public class MovingIdLoginClickListener implements View.OnClickListener {
    public final LoginActivity activity;
    public final EditText loginIdField;
    public final EditText passwordField;
    public final EditText movingIdField;

    public MovingIdLoginClickListener(LoginActivity activity, EditText movingIdField, EditText loginIdField, EditText passwordField) {
        this.activity = activity;
        this.movingIdField = movingIdField;
        this.loginIdField = loginIdField;
        this.passwordField = passwordField;
    }

    @Override
    public void onClick(View v) {
        // Every callback except onAuthSuccess dismisses this progress dialog.
        CommonVariable.getInstance().showProgressDialog(activity);

        // The three fields are read once here, so the moving ID posted after authentication is the
        // text present at click time, even if the field changes while the login is in flight.
        String movingIdStr = movingIdField.getText().toString();
        String loginIdStr = loginIdField.getText().toString();
        String passwordStr = passwordField.getText().toString();

        if (Log.isEnabled())
            Log.log("LoginActivity", "movingIdStr:" + movingIdStr + " loginIdStr:" + loginIdStr + " passwordStr:" + "***");

        // The false argument is passed unchanged to authPassword, where StoredLoginClickListener
        // passes true; no callback other than onAuthSuccess sends the moving ID.
        activity.loginLogic3.authPassword(loginIdStr, passwordStr, false, new ConnectionListener() {
            @Override
            public void onMaintenance() {
                CommonVariable.getInstance().dismissProgressDialog(activity);
                activity.onMaintenance();
            }

            @Override
            public void onAuthSuccess() {
                MovingLogic movingLogic = activity.movingLogic;
                String movingId = movingIdStr;
                // The callback tells RoomLoginCallback which screen and moving ID the result is for.
                LoginCallback callback = new LoginListenerImpl(MovingIdLoginClickListener.this, movingId);
                PostRequest request = RequestFactory.createPostRequest(new RoomLoginCallback(movingLogic, callback, movingId));
                JSONObject object = new JSONObject();
                try {
                    // Example body: {"onetime_id": movingId, "type": 1, "res_code": 1} plus
                    // whatever addCommonParams adds, which must happen before toString below.
                    object.put("onetime_id", movingId);
                    object.put("type", 1);
                    object.put("res_code", 1);
                    VersionCheckListenerManager.addCommonParams(object);
                } catch (JSONException e) {
                    // A JSONException is rethrown unchecked, so it leaves onAuthSuccess instead of
                    // reaching onError.
                    throw new RuntimeException(e);
                }
                ImageRequest endpoint = ApiEndpoints.ONETIME_ID_SEARCH;
                String body = object.toString();
                ((AsyncPostRequest) request).execute(endpoint, body);
            }

            @Override
            public void onForceVersionUp(String message) {
                CommonVariable.getInstance().dismissProgressDialog(activity);
                activity.onForceVersionUp(message);
            }

            @Override
            public void onText(String text) {
                // onText and onError only dismiss the progress dialog and leave the login screen
                // as it is.
                CommonVariable.getInstance().dismissProgressDialog(activity);
            }

            @Override
            public void onError(Exception e) {
                CommonVariable.getInstance().dismissProgressDialog(activity);
            }
        });
    }
}
