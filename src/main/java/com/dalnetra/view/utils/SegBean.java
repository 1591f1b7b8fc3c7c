package com.dalnetra.view.utils;

/**
 * One pick: the field's text and the start and end offsets of the picked run.
 */
public class SegBean {
    private String content;
    /**
     * start is inclusive and end exclusive; raiseSegments reads the run with substring(start,
     * end).
     */
    private int start;
    private int end;

    public SegBean(String content, int start, int end) {
        this.content = content;
        this.start = start;
        this.end = end;
    }

    public String getContent() {
        return content;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
