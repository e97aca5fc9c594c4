/*
 * Wraps the report response handler that created it, as the SignalQ passed along when a report
 * image is sent.
 */
package com.veldevo.welvorix.core.logic;

import app.model.SignalQ;

public class MurphyListener implements SignalQ {
    public final ReportResponseHandler handler;

    public MurphyListener(ReportResponseHandler handler) {
        this.handler = handler;
    }
}
