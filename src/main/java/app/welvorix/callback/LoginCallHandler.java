/*
 * Passes the result of a call-me request to a CallMeListener, which gets one of onCallSuccess,
 * onCallFailure or onCallThrowable for a numeric reply or a failure.
 */
package app.welvorix.callback;

import app.storage.Log;
import app.model.CallMeListener;
import app.net.ResultCallback;

import com.veldevo.welvorix.core.logic.LoginLogic;

/**
 * 전화 인증 요청 응답 처리.
 * 서버 응답 코드: 1=전화 걸기 성공, 2=코드 오류, 기타=에러.
 * 로그인 로직의 콜백을 통해 UI에 결과를 전달.
 */
public class LoginCallHandler implements ResultCallback {
    public final CallMeListener callback;

    public LoginCallHandler(LoginLogic owner, CallMeListener callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        // The reply is a bare integer rather than URL-encoded JSON. Text that is not a number
        // makes parseInt throw out of onSuccess before any listener call.
        int resultCode = Integer.parseInt(response);
        if (resultCode == 1) {
            if (Log.isEnabled()) {
                Log.warn("LoginLogic", "Call me Success.");
            }
            this.callback.onCallSuccess();
        } else if (resultCode == 2) {
            if (Log.isEnabled()) {
                Log.error("LoginLogic", "Call me Code Failure.");
            }
            this.callback.onCallFailure();
        } else {
            if (Log.isEnabled()) {
                Log.error("LoginLogic", "Call me ERROR.");
            }
            this.callback.onCallThrowable();
        }
    }

    @Override
    public void onFailure(Exception error) {
        error.printStackTrace();
        // A network failure takes the same listener path as an unknown result code.
        this.callback.onCallThrowable();
    }
}
