package com.fennovik.model;

/**
 * The outcome of opening the reader at the start of reading; error_code is the open result.
 */
public class ReportStartReadcardResultEvent {
    /**
     * ReaderTask always passes false.
     */
    private final boolean have_inner_reader;
    /**
     * -1 also when the device type or user_obj does not fit an open.
     */
    private final int error_code;

    public ReportStartReadcardResultEvent(boolean have_inner_reader, int error_code) {
        this.have_inner_reader = have_inner_reader;
        this.error_code = error_code;
    }

    public boolean isHave_inner_reader() {
        return have_inner_reader;
    }

    public int getError_code() {
        return error_code;
    }
}
