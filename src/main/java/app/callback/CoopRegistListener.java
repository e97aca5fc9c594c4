/*
 * Callbacks for coop registration: completion, a REGIST_RESULT_TYPE result, and a free-text
 * message to show.
 */
package app.callback;

import com.veldevo.welvorix.core.logic.CoopRegistLogic;

public interface CoopRegistListener {
    void onCoopRegistDone();
    void showCoopRegistResult(CoopRegistLogic.REGIST_RESULT_TYPE result);
    void showCoopRegistMessage(String message);
}
