/*
 * Holds the received and sent stamp lists for a history screen and posts the requests that fetch
 * them. A screen attaches through setListener, which counts registrations so the listener stays
 * until each one is undone. The two static request methods hand the owner to their callbacks, and
 * showHistory pushes the chosen list to the listener. showHistory passes a list as it stands, so
 * calling it before a reply has arrived shows whatever the list held before.
 */
package com.veldevo.welvorix.core.logic;

import app.model.VersionCheckListenerManager;
import app.callback.PresentHistoryListener;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import app.welvorix.callback.PresentHistoryCallback;
import app.welvorix.callback.PresentHistoryHandler;
import app.welvorix.callback.RefCountedHolder;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.StampData;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PresentHistoryLogic implements RefCountedHolder
{
    public PresentHistoryListener listener = null;
    /**
     * Registrations minus removals; the listener is dropped only when this comes back to zero.
     */
    public byte listenerRefs = 0;

    public ArrayList<StampData> receivedStamps = new ArrayList<>();
    public ArrayList<StampData> sentStamps = new ArrayList<>();

    static {
        // Reads the endpoint base so the endpoint class is initialised with this one.
        String baseUrl = ApiEndpoints.IMAGE_BASE_URL;
    }

    /**
     * A null argument undoes one registration and clears the listener only at zero. For example,
     * two screens register and one leaves: the count goes 2 to 1 and the listener is kept. A
     * non-null argument counts up and replaces the listener, so the last one registered wins.
     */
    public void setListener(PresentHistoryListener listener) {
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
     * Asks the current listener to close its screen; the listener field and the count are left as
     * they are.
     */
    public void release() {
        PresentHistoryListener listener = this.listener;
        if (listener != null) {
            listener.closeScreen();
        }
    }

    /**
     * Posts the received-history request with the signed-in user's id, user type 1 and locale
     * index; the reply goes to a PresentHistoryCallback holding the owner.
     */
    public static void requestReceivedHistory(PresentHistoryLogic owner)
    {
        ResultCallback receivedHandler = new PresentHistoryCallback(
            owner);

        PostRequest postRequest = RequestFactory.createPostRequest(receivedHandler);

        JSONObject json2 = new JSONObject();
        try {
            json2.put("user_id",
                MainUserData.getInstance().userId);
            json2.put("user_type", 1);
            json2.put("locale",
                MainUserData.getInstance().locale.getIndex());
            json2.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(json2);
        } catch (JSONException e) {
            // org.json's put throws JSONException only on bad input such as a null key or a
            // non-finite number; it is rethrown unchecked, so no request is sent.
            throw new RuntimeException(e);
        }

        ((AsyncPostRequest) postRequest).execute(ApiEndpoints.PRESENT_HISTORY, json2.toString());
    }

    /**
     * Unlike the received request, the user id comes from the caller and no type or locale is
     * sent; the reply goes to a PresentHistoryHandler holding the owner.
     */
    public static void requestSentHistory(PresentHistoryLogic owner, long userId)
    {
        ResultCallback sentHandler = new PresentHistoryHandler(owner);

        PostRequest postRequest = RequestFactory.createPostRequest(sentHandler);

        JSONObject json3 = new JSONObject();
        try {
            json3.put("user_id", userId);
            json3.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(json3);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        ((AsyncPostRequest) postRequest).execute(ApiEndpoints.userInfo, json3.toString());
    }

    public enum HISTORY_TYPE {
        RECEIVED, SENT
    }

    /**
     * Does nothing without a listener. It hands over the list object itself, not a copy, so later
     * changes to the list are visible to the listener.
     */
    public void showHistory(HISTORY_TYPE kind)
    {
        if (listener == null) return;

        switch (kind)
        {

        case RECEIVED:
            listener.setStamps(receivedStamps);

            break;

        case SENT:
            listener.setStamps(sentStamps);

            break;
        }
    }
}
