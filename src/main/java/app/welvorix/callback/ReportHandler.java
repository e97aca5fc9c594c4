/*
 * Passes the raw server reply straight to the report logic listener as the message to show; a
 * transport failure shows an empty string instead.
 */
package app.welvorix.callback;

import app.net.ResultCallback;

import com.veldevo.welvorix.core.logic.ReportLogic;

public class ReportHandler implements ResultCallback {
    public final ReportLogic logic;

    public ReportHandler(ReportLogic logic) {
        this.logic = logic;
    }

    @Override
    public void onSuccess(String rsp) throws Exception {
        // Requires logic.listener to be set, and the reply is shown without any decoding or
        // parsing.
        logic.listener.showReportMessage(rsp);
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        logic.listener.showReportMessage("");
    }
}
