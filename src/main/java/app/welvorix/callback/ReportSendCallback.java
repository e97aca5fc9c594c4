/*
 * When report text is submitted, sends it for a post in a room through WelvorixLogic.sendReport.
 * After the send finishes, the ReportLogic reached through the MurphyListener handler gets
 * onReportRetry and then onReportReset. A cancel instead closes the report through
 * ReportLogic.finishReport. Both paths do nothing further when reportCallback is null.
 */
package app.welvorix.callback;

import app.welvorix.callback.WelvorixLogic;
import app.model.FinishListener;
import app.model.SignalQ;
import app.model.SubmitListener;
import com.veldevo.welvorix.core.logic.ReportLogic;
import com.veldevo.welvorix.core.logic.MurphyListener;

public class ReportSendCallback implements SubmitListener {

  public final WelvorixLogic welvorixLogic;

  public final long roomId;

  public final long postId;

  public final SignalQ reportCallback;

  public ReportSendCallback(WelvorixLogic welvorixLogic, long roomId, long postId,
      SignalQ reportCallback) {
    this.welvorixLogic = welvorixLogic;
    this.roomId = roomId;
    this.postId = postId;
    this.reportCallback = reportCallback;
  }

  @Override public void onSubmit(String text) {
    welvorixLogic.sendReport(roomId, -1, postId, text, new FinishListener() {
      @Override public void onFinish() {

        if (reportCallback != null) {
          // Assumes every non-null reportCallback is a MurphyListener; any other type throws
          // ClassCastException.
          ReportLogic reportLogic =
              ((MurphyListener) reportCallback).handler.reportLogic;
          // Both listener calls are skipped together when ReportLogic has no listener.
          if (reportLogic.listener != null) {
            reportLogic.listener.onReportRetry();
            reportLogic.listener.onReportReset();
          }
        }
      }
    });
  }

  @Override public void onCancelled() {

    if (reportCallback != null) {
      ReportLogic.finishReport(((MurphyListener) reportCallback).handler.reportLogic);
    }
  }
}
