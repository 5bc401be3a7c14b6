package com.fennovik.model;

/**
 * The result of reading an A card's serial number.
 */
public class ReportReadACardEvent {
    private final boolean success;
    /**
     * Exactly the bytes the card returned, or null when the read failed.
     */
    private final byte[] card_sn;

    public ReportReadACardEvent(boolean success, byte[] card_sn) {
        this.success = success;
        this.card_sn = card_sn;
    }

    public boolean isSuccess() {
        return success;
    }

    public byte[] getCard_sn() {
        return card_sn;
    }
}
