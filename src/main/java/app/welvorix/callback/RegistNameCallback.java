/*
 * Handles the name registration response for LoginLogic. On ret flag 0 it copies the returned
 * user's id, name and self intro into MainUserData and applies the notification setting through
 * the event handler. It stores whether invite codes are enabled, then tells the login view of
 * success and starts the default icon upload. Server errors the version check does not claim map
 * to one of three view failure callbacks, and request failures to a fourth.
 */
package app.welvorix.callback;

import app.chat.ChatEventHandler;
import app.model.VersionCheckListenerManager;
import app.model.ViewListener;
import app.net.ResultCallback;
import app.storage.Log;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class RegistNameCallback implements ResultCallback {

    public final LoginLogic loginLogic;
    public final ViewListener loginView;


    public RegistNameCallback(LoginLogic loginLogic, ViewListener loginView) {
        this.loginLogic = loginLogic;
        this.loginView = loginView;
    }

    @Override
    public void onSuccess(String resultData) throws Exception {
        // No null check, so a null body throws in decode.
        String responseStr = URLDecoder.decode(resultData, "UTF-8");
        if (Log.isEnabled()) {
            Log.debug("LoginLogic", "test:" + responseStr);
        }

        JSONObject jsonReturn = new JSONObject(responseStr);
        // A missing "ret" throws here, so onSuccess propagates the JSONException and none of the
        // view callbacks runs.
        JSONObject jsonRet = jsonReturn.getJSONObject("ret");
        ResultData resultData2 = ResultData.fromJSON(jsonRet);
        int errorFlag = resultData2.getFlag();

        if (errorFlag == 0) {
            JSONObject jsonData = jsonReturn.getJSONObject("data");
            UserData selfData = UserData.fromJSON(jsonData);

            long mainUserId = selfData.getId();
            String name = selfData.getName();
            String selfIntro = selfData.getSelfIntro();
            if (Log.isEnabled()) {
                Log.debug("LoginLogic", "mainUserId:" + mainUserId);
                Log.debug("LoginLogic", "name:" + name);
                Log.debug("LoginLogic", "selfIntro:" + selfIntro);
            }
            //mainUserDataの値を変更
            MainUserData.getInstance().setUserId(mainUserId);
            MainUserData mainUserData = MainUserData.getInstance();
            // A null name keeps the stored name, while the self intro is written even when null.
            if (name != null) {
                mainUserData.name = name;
            }
            MainUserData.getInstance().setNickname(selfIntro);

            //通知許可フラグ
            ChatEventHandler notifyListener = WelvorixLogic.getInstance().eventHandler;
            // Assumes the application has set its event handler.
            notifyListener.setNotificationEnabled(selfData.isNotification());

            JSONObject jsonData2 = jsonReturn.getJSONObject("data2");
            //招待コードの確認
            if (Log.isEnabled()) {
                // invite_code_check is read once for the log and again below; with logging off, a
                // missing key first throws at the assignment.
                Log.debug("LoginLogic", "invite_code_check: " + jsonData2.getInt("invite_code_check"));
            }
            // Any nonzero invite_code_check enables invites; a missing "data2" or key throws
            // before onRegistSuccess.
            loginLogic.inviteEnabled = (jsonData2.getInt("invite_code_check") != 0);

            loginView.onRegistSuccess();

            // The icon upload comes after onRegistSuccess, so the view advances before it starts.
            LoginLogic.uploadDefaultUserIcon(mainUserId, name);

        } else {
            if (Log.isEnabled()) {
                Log.debug("LoginLogic", "error_code:" + resultData2.getError_code() + ", message:" + resultData2.getMessage());
            }

            // Error codes 203 and 204 have their own view reactions; every other code cancels.
            if (!VersionCheckListenerManager.handleVersionResponse(resultData2.getError_code(), jsonReturn)) {
                // Reached only when handleVersionResponse returns false; when it returns true the
                // view receives none of the three failure calls.
                switch (resultData2.getError_code()) {
                    case 203:
                        loginView.onRegistOverlapError();
                        return;
                    case 204:
                        loginView.onRegistPhoneNumberError();
                        return;
                    default:
                        loginView.onRegistFailure();
                        return;
                }
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        if (Log.isEnabled()) {
            Log.error("LoginLogic", e.getMessage());
        }
        e.printStackTrace();
        // Network failures call onRegistThrowable instead of any of the error paths used for server errors.
        loginView.onRegistThrowable();
    }

}
