/*
 * Loads two information texts for the info screen and hands them to a reference-counted listener,
 * which also receives the go-back signal. In setListener, each non-null call adds one to the count
 * and replaces the listener. Each null call subtracts one and clears the listener when the count
 * reaches zero.
 */
package com.veldevo.welvorix.core.logic;

import app.callback.InfoSelectionListener;
import app.welvorix.callback.RefCountedHolder;
import app.net.ApiEndpoints;
import app.net.AsyncTextGetRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import app.net.TextRequest;

import com.veldevo.welvorix.core.MainUserData;

public class InformationLogic implements RefCountedHolder {

    public enum SCREEN {
        MAIN,
        TERMS_OF_USE_AND_PRIVACY_POLICY,
        SPECIFIC_COMMERCIAL_TRANSACTIONS,
        OPEN_SOURCE_LICENSE,
        NONE
    }

    public InfoSelectionListener listener = null;
    public byte listenerRefCount = 0;

    // nullを渡すと参照カウントを減らし、0になったらリスナーを外す
    public void setListener(InfoSelectionListener l) {
        if (l == null) {
            if(--listenerRefCount == 0) listener = null;
        }
        else {
            ++listenerRefCount;
            listener = l;
        }
    }

    public void notifyListener() {
        if(listener != null) listener.goBack();
    }
    
    /**
     * Starts two independent GET requests, the terms-of-use text first and the privacy-policy text
     * second. Each request uses the Japanese endpoint when the user's locale is ja_JP and the
     * default endpoint otherwise.
     */
    public void fetchInformation() {
        // With no listener attached, no request is started.
        if(listener == null) return;
        TextRequest request = RequestFactory.createTextRequest(new ResultCallback() {
            @Override
            public void onSuccess(String data) throws Exception {
                // The listener is checked again here because setListener(null) may have detached
                // it while the request was running.
                if (listener != null) listener.setTermsOfUse(data);
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                // On failure an empty string is delivered instead, so an attached listener always receives
                // a callback for each text.
                if (listener != null) listener.setTermsOfUse("");
            }
        });
        ((AsyncTextGetRequest) request).execute(MainUserData.getInstance().locale == MainUserData.Locale.ja_JP ? ApiEndpoints.FIRST_TEXT_JA : ApiEndpoints.FIRST_TEXT_DEFAULT);

        // The request variable is reused here because the first request has already been started,
        // so only the second one is built.
        request = RequestFactory.createTextRequest(new ResultCallback() {
            @Override
            public void onSuccess(String data) throws Exception {
                if (listener != null) listener.setPrivacyPolicy(data);
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                if (listener != null) listener.setPrivacyPolicy("");
            }
        });
        ((AsyncTextGetRequest) request).execute(MainUserData.getInstance().locale == MainUserData.Locale.ja_JP ? ApiEndpoints.SECOND_TEXT_JA : ApiEndpoints.SECOND_TEXT_DEFAULT);
    }

}
