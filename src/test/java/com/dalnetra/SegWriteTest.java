package com.dalnetra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnetra.fragment.MainFragment;
import com.dalnetra.fragment.SegWriteFragment;
import com.dalnetra.lorvovo.R;
import com.dalnetra.view.utils.SegBean;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The segment-write page, opened from main's menu. */
public class SegWriteTest extends AppTest {
    EditText edit;

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    void open(String track1) {
        ((EditText) activity.findViewById(R.id.mainTrack1Id)).setText(track1);
        click(R.id.mainMenuId);
        RecyclerView menu = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popupRecyclerId);
        menu.measure(0, 0);
        menu.layout(0, 0, 500, 1000);
        menu.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        edit = activity.findViewById(R.id.selectEditId);
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        edit.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Holds a finger at the line's left or right end until the long press fires (Robolectric's
     * legacy graphics give text no widths, so only the ends of a line map to known offsets).
     */
    void longPress(boolean right) {
        float x = right ? edit.getWidth() - 1 : 0;
        touch(MotionEvent.ACTION_DOWN, x, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_UP, x, 0);
        idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Where TextSelector shows its selection, as "start-end". */
    String shown() {
        BackgroundColorSpan[] b = edit.getText().getSpans(0, edit.length(), BackgroundColorSpan.class);
        assertEquals(activity.getResources().getColor(R.color.selected_blue), b[0].getBackgroundColor());
        return edit.getText().getSpanStart(b[0]) + "-" + edit.getText().getSpanEnd(b[0]);
    }

    /** The one red span in the field, as "start-end". */
    String red() {
        ForegroundColorSpan[] r = edit.getText().getSpans(0, edit.length(), ForegroundColorSpan.class);
        assertEquals(1, r.length);
        assertEquals(Color.RED, r[0].getForegroundColor());
        return edit.getText().getSpanStart(r[0]) + "-" + edit.getText().getSpanEnd(r[0]);
    }

    @Test
    public void picksReachMainOnlyThroughOk() {
        start();
        ((EditText) activity.findViewById(R.id.mainTrack3Id)).setText("12345678");
        open("1234567 AB");
        edit.setText("55");
        longPress(false);
        assertEquals(activity.getString(R.string.please_select_orbit), ShadowToast.getTextOfLatestToast());
        click(R.id.segOkId);
        assertEquals(activity.getString(R.string.no_orbit_data), ShadowToast.getTextOfLatestToast());
        assertTrue(page(SegWriteFragment.class).isVisible());

        click(R.id.segRadio1);
        assertEquals("1234567 AB", text(R.id.selectEditId));
        assertEquals("10", text(R.id.segRecordTextId));
        longPress(false);
        assertEquals("0-7", red());
        longPress(true);
        assertEquals("8-10", shown());
        click(R.id.segRadio3);
        longPress(false);
        assertEquals("0-8", shown());
        assertEquals(0, edit.getText().getSpans(0, 8, ForegroundColorSpan.class).length);
        click(R.id.segRadio1);
        assertEquals("0-7", red());
        click(R.id.segClearImageId);
        assertEquals("", text(R.id.selectEditId));
        assertEquals("0", text(R.id.segRecordTextId));

        click(R.id.segOkId);
        assertTrue(page(MainFragment.class).isVisible());
        assertNull(page(SegWriteFragment.class));
        assertEquals(1, activity.getSegments().size());
        SegBean pick = activity.getSegments().get(R.id.segRadio1);
        assertEquals("1234567 AB", pick.getContent());
        assertEquals(0, pick.getStart());
        assertEquals(7, pick.getEnd());

        open("1");
        click(R.id.segBackId);
        assertTrue(page(MainFragment.class).isVisible());
        assertNull(activity.getSegments());
    }

    @Test
    public void longPressSelectsRunAndHandleMovesEnd() {
        start();
        open("12-34");
        click(R.id.segRadio1);
        longPress(false);
        assertEquals("0-2", red());
        // The end handle is centred at the pick's end, on its line's bottom.
        Layout l = edit.getLayout();
        float y = l.getLineBottom(0) + edit.getTotalPaddingTop();
        touch(MotionEvent.ACTION_DOWN, l.getPrimaryHorizontal(2) + edit.getTotalPaddingLeft(), y);
        touch(MotionEvent.ACTION_MOVE, edit.getWidth() - 1, y);
        touch(MotionEvent.ACTION_UP, edit.getWidth() - 1, y);
        assertEquals("0-5", shown());
        assertEquals("0-2", red());
    }
}
