/*
 * Handles the server reply to a report post. The reply is URL-decoded and parsed, and a zero flag
 * counts as success. If image bytes were captured and the reply carries both a report id and an
 * image id, the bytes go to WelvorixLogic.sendReport for the reported room; otherwise the listener
 * is told to retry and reset. A non-zero flag or a failed request ends through
 * ReportLogic.finishReport, except where the version check returns true.
 */
package com.veldevo.welvorix.core.logic;

import app.model.VersionCheckListenerManager;
import app.storage.Log;
import app.callback.ReportListener;
import app.net.ResultCallback;
import app.welvorix.callback.WelvorixLogic;
import app.welvorix.callback.ReportSendCallback;
import app.util.AppUtils;

import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class ReportResponseHandler implements ResultCallback
{
    public final ReportLogic reportLogic;
    /**
     * Null when the report was about a user only; then the image step is skipped.
     */
    public final byte[] murphyBytes;

    public ReportResponseHandler(ReportLogic logic, byte[] bytes)
    {
        reportLogic = logic;
        murphyBytes = bytes;
    }

    @Override
    public void onSuccess(String result) throws Exception
    {
        result = URLDecoder.decode(result, "UTF-8");

        JSONObject json = new JSONObject(result);
        JSONObject jsonRet = json.getJSONObject("ret");
        ResultData retData = ResultData.fromJSON(jsonRet);
        int flag = retData.getFlag();
        if (flag == 0) {
            JSONObject jsonData = json.getJSONObject("data");
            // Both ids must be present. A success reply without them takes the reset branch even
            // when bytes were captured.
            if (murphyBytes != null && jsonData.has("report_id") &&
                jsonData.has("murphy_id")) {
                long reportId = jsonData.getLong("report_id");
                long murphyId = jsonData.getLong("murphy_id");
                WelvorixLogic logic = WelvorixLogic.getInstance();
                // reportedRoom is read when the reply arrives, not when the report was posted.
                long roomId = reportLogic.reportedRoom.getId();
                byte[] murphyData = murphyBytes;
                MurphyListener listener = new MurphyListener(this);
                logic.sendReport(murphyId, reportId, roomId, -1, murphyData,
                    new ReportSendCallback(logic, roomId, murphyId, listener));
            } else {
                final ReportLogic logic = reportLogic;
                final ReportListener listener = logic.listener;
                if (listener != null) {
                    listener.onReportRetry();
                    logic.listener.onReportReset();
                }
            }
        } else {
            if (Log.isEnabled()) {
                AppUtils.logResult(retData, AppUtils.newBuilderWith("error_code:"), ", message:", "ReportLogic");
            }
            // When handleVersionResponse returns true, finishReport is skipped.
            if (!VersionCheckListenerManager.handleVersionResponse(retData.getError_code(), json)) {
                ReportLogic.finishReport(reportLogic);
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        // A failed request ends the report the same way as a server error, then logs the trace.
        ReportLogic.finishReport(reportLogic);
        e.printStackTrace();
    }
}
