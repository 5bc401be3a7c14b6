package com.fennovik.model;

/**
 * A log line from the reader task, with the return code of the step it describes.
 */
public class AppendLogEvent {
    private final String log;
    /**
     * The return code of the logged step, e.g. the SDT_OpenPort result.
     */
    private final int code;

    public AppendLogEvent(String log, int code) {
        this.log = log;
        this.code = code;
    }

    public String getLog() {
        return log;
    }

    public int getCode() {
        return code;
    }
}
