package com.fennovik.model;

/**
 * Carries no data; it is posted once the reading loop has ended and the port is closed.
 */
public class ReportReadcardThreadExitEvent {
    /**
     * Posted whether or not the open succeeded.
     */
    public ReportReadcardThreadExitEvent() {
        super();
    }
}
