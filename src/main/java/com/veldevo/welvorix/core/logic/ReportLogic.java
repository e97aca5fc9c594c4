/*
 * Drives the report screen. It holds what is reported (a user, a room or both), the chosen reasons
 * as a bit mask, and whether the report or privacy view is up, and it talks to a screen through a
 * counted listener. clickedOK leads to submitReport, which posts the report and leaves the reply
 * to ReportResponseHandler; that handler comes back through finishReport on errors. toggleScreen
 * and goBack move between the two views, and updateTermsOfUseAndPrivacyPolicy fetches the two
 * legal texts in the user's language.
 */
package com.veldevo.welvorix.core.logic;

import app.model.VersionCheckListenerManager;
import app.callback.ReportListener;
import app.net.ApiEndpoints;
import app.net.AsyncTextGetRequest;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import app.net.TextRequest;
import app.welvorix.callback.RefCountedHolder;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.UserData;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportLogic implements RefCountedHolder
{
    public ReportListener listener = null;
    /**
     * Registrations minus removals; the listener is cleared only when this returns to zero.
     */
    public byte listenerRefs = 0;

    public UserData reportedUser = null;
    public RoomData reportedRoom = null;
    /**
     * Zero means no reason is chosen; clickedOK then closes instead of sending.
     */
    public int reportType = 0;

    /**
     * Starts on REPORT; only toggleScreen changes it.
     */
    public SCREEN_TYPE screenType = SCREEN_TYPE.REPORT;

    public void setListener(ReportListener listener) {
        if (listener == null) {
            listenerRefs--;
            if (listenerRefs == 0) {
                this.listener = null;
            }
        } else {
            listenerRefs++;
            this.listener = listener;
        }
    }

    /**
     * Flips between the two views and tells the listener which one to show. Without a listener the
     * view state is not flipped at all, not just left unannounced.
     */
    public void toggleScreen() {
        if (listener != null) {
            if (screenType == SCREEN_TYPE.PRIVACY) {
                screenType = SCREEN_TYPE.REPORT;
            } else {
                screenType = SCREEN_TYPE.PRIVACY;
            }

            listener.showReportScreen(screenType);
        }
    }

    public enum SCREEN_TYPE {
        REPORT, PRIVACY
    }


    /**
     * Builds the report body from whichever targets are set; an absent user or room just leaves
     * its key out. with_murphy tells the server whether bytes were captured. The bytes travel only
     * inside the handler, which sends them after the server answers.
     */
    public final void submitReport(final byte[] murphyBytes)
    {
        ResultCallback resultHandler = new ReportResponseHandler(this,
            murphyBytes);

        PostRequest postRequest = RequestFactory.createPostRequest(resultHandler);

        JSONObject json = new JSONObject();
        try {
            json.put("user_id",
                MainUserData.getInstance().userId);

            if (reportedUser != null) {
                json.put("reported_user_id",
                    reportedUser.getId());
            }

            if (reportedRoom != null) {
                json.put("reported_room_id",
                    reportedRoom.getId());
            }

            json.put("with_murphy", murphyBytes != null);
            json.put("report_type", reportType);

            json.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        ((AsyncPostRequest) postRequest).execute(ApiEndpoints.REPORT, json.toString());
    }

    public void setReportedUser(UserData user) {
        reportedUser = user;
    }

    public void setReportedRoom(RoomData room) {
        reportedRoom = room;
    }

    public RoomData getReportedRoom() {
        return reportedRoom;
    }

    /**
     * The reasons as a bit mask, one bit per row of the report list.
     */
    public void setReportType(int type) {
        reportType = type;
    }

    /**
     * A report needs a user or a room to be about.
     */
    public boolean isReportPossible() {
        return reportedUser != null || reportedRoom != null;
    }

    /**
     * The report button: without a reason the listener is told so; otherwise the progress shows
     * and the report goes out, for a room together with the image the room left for it.
     */
    public void clickedOK() {
        ReportListener listener = this.listener;
        if (listener == null) {
            return;
        }
        // No reason bits set: for example, after setReportType(0) the listener is told to close
        // and nothing is posted.
        if (reportType == 0) {
            listener.onReportClose();
            return;
        }
        listener.onReportBack();
        // Only a room report asks the listener for image bytes. A user-only report passes null, so
        // with_murphy goes out as false.
        byte[] murphyBytes = reportedRoom != null ? listener.loadReportImage(reportedRoom.getId()) : null;
        submitReport(murphyBytes);
    }

    /**
     * Loads the terms of use and the privacy policy in the user's language for the terms screen.
     */
    public void updateTermsOfUseAndPrivacyPolicy(ResultCallback termsCallback, ResultCallback privacyCallback) {
        // The locale picks the pair of endpoints: ja_JP takes the _JA texts and every other locale
        // the default ones. The two requests run independently with their own callbacks, so they
        // can finish in either order.
        boolean japanese = MainUserData.getInstance().locale == MainUserData.Locale.ja_JP;
        TextRequest termsRequest = RequestFactory.createTextRequest(termsCallback);
        ((AsyncTextGetRequest) termsRequest).execute(japanese ? ApiEndpoints.FIRST_TEXT_JA : ApiEndpoints.FIRST_TEXT_DEFAULT);
        TextRequest privacyRequest = RequestFactory.createTextRequest(privacyCallback);
        ((AsyncTextGetRequest) privacyRequest).execute(japanese ? ApiEndpoints.SECOND_TEXT_JA : ApiEndpoints.SECOND_TEXT_DEFAULT);
    }

    /**
     * Static so the response handler can call it; it calls onReportRetry and then onReportCancel,
     * in that order, only when a listener is set.
     */
    public static void finishReport(ReportLogic logic)
    {
        ReportListener listener = logic.listener;
        if (listener != null) {
            listener.onReportRetry();
            logic.listener.onReportCancel();
        }
    }

    /**
     * From the privacy view this returns to the report view; from the report view it calls
     * onReportSent on the listener instead.
     */
    public void goBack()
    {
        if (screenType == SCREEN_TYPE.PRIVACY) {
            toggleScreen();
        } else {
            ReportListener listener = this.listener;
            if (listener != null) {
                listener.onReportSent();
            }
        }
    }
}
