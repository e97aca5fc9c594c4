/*
 * Callbacks for reporting: the implementer loads an image by friend id, shows ReportLogic screens,
 * errors and messages, and receives send, cancel, reset, back, retry, close and finish events.
 */
package app.callback;

import com.veldevo.welvorix.core.logic.ReportLogic;

public interface ReportListener {
    void onReportSent();
    byte[] loadReportImage(long friendId);
    void showReportScreen(ReportLogic.SCREEN_TYPE screen);
    void showReportError(String message);
    void onReportCancel();
    void showReportMessage(String message);
    void onReportReset();
    void onReportBack();
    void onReportRetry();
    void onReportClose();
    void showReportFinish();
}
