/*
 * Immutable value holding a notice's message text, its timestamp and the CallLogic.NOTIFY_TYPE
 * that classifies it, all fixed at construction.
 */
package com.veldevo.welvorix.core;

import com.veldevo.welvorix.core.logic.CallLogic;

public class CallNotice {

    public final String message;
    public final long timestamp;
    public final CallLogic.NOTIFY_TYPE notifyType;

    public CallNotice(String message, long timestamp, CallLogic.NOTIFY_TYPE notifyType) {
        this.message = message;
        this.timestamp = timestamp;
        this.notifyType = notifyType;
    }

}
