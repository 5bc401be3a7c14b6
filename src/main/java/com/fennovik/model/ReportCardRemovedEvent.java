/*
 * An event with no data; its arrival alone is the signal, and it is relayed to JavaScript as
 * onCardRemoved.
 */
package com.fennovik.model;

public class ReportCardRemovedEvent {
    public ReportCardRemovedEvent() {
        super();
    }
}
