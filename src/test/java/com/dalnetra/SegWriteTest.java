package com.dalnetra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextView;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 8: the segment-write page, opened from main's menu. */
@Config(shadows = SegWriteTest.ShadowTextWidths.class)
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

    /** Robolectric's legacy graphics give text no widths: here each character is 10 px wide. */
    @Implements(TextView.class)
    public static class ShadowTextWidths extends ShadowTextView {
        @Implementation
        protected int getOffsetForPosition(float x, float y) {
            return (int) x / 10;
        }
    }

    void touch(int action, float x, float y) {
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Holds a finger on the character at offset i until the long press fires. */
    void longPress(int i) {
        touch(MotionEvent.ACTION_DOWN, 10 * i + 5, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_UP, 10 * i + 5, 0);
        idle();
    }

    void assertRed(int start, int end) {
        ForegroundColorSpan[] red = edit.getText().getSpans(0, edit.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        assertEquals(Color.RED, red[0].getForegroundColor());
        assertEquals(start, edit.getText().getSpanStart(red[0]));
        assertEquals(end, edit.getText().getSpanEnd(red[0]));
    }

    @Test
    public void picksReachMainOnlyThroughOk() {
        start();
        open("AB 1234567 12345678");
        edit.setText("55");
        longPress(0);
        assertEquals(activity.getString(R.string.please_select_orbit), ShadowToast.getTextOfLatestToast());
        click(R.id.segOkId);
        assertEquals(activity.getString(R.string.no_orbit_data), ShadowToast.getTextOfLatestToast());
        assertTrue(page(SegWriteFragment.class).isVisible());

        click(R.id.segRadio1);
        assertEquals("AB 1234567 12345678", edit.getText().toString());
        assertEquals("19", ((TextView) activity.findViewById(R.id.segRecordTextId)).getText().toString());
        longPress(5);
        assertRed(3, 10);
        longPress(0);
        longPress(14);
        click(R.id.segRadio2);
        assertEquals("", edit.getText().toString());
        click(R.id.segRadio1);
        assertRed(3, 10);
        click(R.id.segClearImageId);
        assertEquals("", edit.getText().toString());
        assertEquals("0", ((TextView) activity.findViewById(R.id.segRecordTextId)).getText().toString());

        click(R.id.segOkId);
        assertTrue(page(MainFragment.class).isVisible());
        assertNull(page(SegWriteFragment.class));
        assertEquals(1, activity.getSegments().size());
        SegBean pick = activity.getSegments().get(R.id.segRadio1);
        assertEquals("AB 1234567 12345678", pick.getContent());
        assertEquals(3, pick.getStart());
        assertEquals(10, pick.getEnd());

        open("1");
        click(R.id.segBackId);
        assertTrue(page(MainFragment.class).isVisible());
        assertNull(activity.getSegments());
    }

    @Test
    public void longPressSelectsRunAndHandleMovesEnd() {
        start();
        open("A 12-3456 7");
        click(R.id.segRadio1);
        longPress(0);
        BackgroundColorSpan[] shown = edit.getText().getSpans(0, edit.length(), BackgroundColorSpan.class);
        assertEquals(1, edit.getText().getSpanEnd(shown[0]));
        assertEquals(activity.getResources().getColor(R.color.selected_blue), shown[0].getBackgroundColor());
        longPress(6);
        assertRed(5, 9);
        // The end handle is centred at the pick's end, on its line's bottom.
        Layout l = edit.getLayout();
        float x = l.getPrimaryHorizontal(9) + edit.getTotalPaddingLeft();
        float y = l.getLineBottom(0) + edit.getTotalPaddingTop() + 5;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, 75, y);
        touch(MotionEvent.ACTION_UP, 75, y);
        idle();
        assertRed(5, 7);
    }
}
