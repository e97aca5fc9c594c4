/*
 * Text watcher for the login ID field. It copies each edit into the activity and updates a
 * code-point counter. Once the ID has at least four characters, it asks the server to check the
 * first four. The activity's inputText field holds the last prefix handled, so a request is sent
 * only when the prefix changes; LoginIdCheckHandler gets the reply along with the activity's
 * LoginLogic.
 */
package app.login.listener;

import android.text.Editable;
import android.widget.TextView;

import com.veldevo.welvorix.android.task.login.LoginActivity;
import com.veldevo.welvorix.core.logic.LoginLogic;

import app.welvorix.callback.LoginIdCheckHandler;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.ui.common.SimpleTextWatcher;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginIdCounterWatcher  extends SimpleTextWatcher {

    private final LoginActivity activity;
    private final TextView counterView;

    public LoginIdCounterWatcher(LoginActivity activity, TextView counterView){
        this.activity = activity;
        this.counterView = counterView;
    }

    public void afterTextChanged(Editable s) {
        activity.registLoginId = s.toString();
        activity.updateLoginInputState();

        int count = s.toString().codePointCount(0, s.length());
        String counterText = count + "/20";
        counterView.setText(counterText);
        // Uses the UTF-16 length. The counter above uses code points, so with surrogate pairs the
        // two can disagree.
        if (activity.registLoginId.length() >= 4) {
            String check = activity.registLoginId.substring(0, 4);
            // Editing after the fourth character keeps the prefix the same: typing "abcde" after
            // "abcd" sends nothing, while changing it to "abxd" sends "abxd".
            boolean changed = !check.equals(activity.inputText);
            if (changed) {
                LoginLogic logic = activity.loginLogic3;
                // ask the server about the first four characters of the login id
                if (!check.isEmpty() && LoginLogic.isValidLoginId(check)) {
                    // The handler gets the LoginLogic instance, so the server reply can act on the
                    // login flow.
                    PostRequest request = RequestFactory.createPostRequest(new LoginIdCheckHandler(logic));
                    JSONObject object = new JSONObject();
                    try {
                        object.put("login_id", check);
                        object.put("res_code", 1);
                        // Adds the shared common parameters after login_id and res_code, in the
                        // same object that is sent.
                        VersionCheckListenerManager.addCommonParams(object);
                    } catch (JSONException e) {
                        // A JSON error is rethrown unchecked, which ends this text change with an
                        // exception and skips both the request and the inputText update.
                        throw new RuntimeException(e);
                    }
                    ((AsyncPostRequest) request).execute(ApiEndpoints.CHECK_LOGIN_ID, object.toString());
                }
                // Set even when the prefix fails isValidLoginId, so that invalid prefix is not
                // checked again until it changes.
                activity.inputText = check;
            }
        }
    }

}
