/*
 * Forwards the raw server reply of a report request to the ReportLogic's listener through
 * showReportError, and a network failure sends an empty string instead.
 */
package app.welvorix.callback;

import app.net.ResultCallback;

import com.veldevo.welvorix.core.logic.ReportLogic;

public class ReportResponseHandler implements ResultCallback {
    public final ReportLogic logic;

    public ReportResponseHandler(ReportLogic logic) {
        this.logic = logic;
    }

    @Override
    public void onSuccess(String result) throws Exception {
        this.logic.listener.showReportError(result);
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        this.logic.listener.showReportError("");
    }
}
