/*
 * Supplies SegBean segments in a SparseArray, a name for a radio id, and select, reset and release
 * calls.
 */
package com.dalnetra.segment;

import android.util.SparseArray;

import com.dalnetra.view.utils.SegBean;

public interface SegmentSource {
    SparseArray<SegBean> getSegments();

    String getSegmentName(int radioId);

    void release();

    void reset();

    void select(int pageId);
}
