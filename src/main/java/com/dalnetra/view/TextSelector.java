package com.dalnetra.view;

import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.widget.EditText;

import com.dalnetra.segment.TextChangeListener;
import com.dalnetra.view.utils.ScreenUtils;

/**
 * Picks text in an EditText: a long press selects the run of letters or digits under the finger,
 * and two round handles drawn at its ends move its start and end when dragged. Each change of the
 * selection goes to the listener as (selected text, start, end).
 */
public class TextSelector {
    private final EditText editText;
    private final BackgroundColorSpan span;
    private final GradientDrawable startHandle, endHandle;
    private final int handleSize;
    private TextChangeListener listener;
    /** The field's text when the selection was made; null while nothing is selected. */
    private String text;
    /**
     * Offsets into text; the drags keep start at or before end.
     */
    private int start, end;
    private float downX, downY;
    private GradientDrawable dragged;

    private TextSelector(SelectorBuilder builder) {
        editText = builder.editText;
        span = new BackgroundColorSpan(builder.selectedColor);
        handleSize = ScreenUtils.dpToPx(editText.getContext(), builder.handleSize);
        startHandle = createHandle(builder.handleColor);
        endHandle = createHandle(builder.handleColor);
        editText.setOnTouchListener((v, event) -> {
            float x = event.getX(), y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = x;
                    downY = y;
                    // A touch on a handle is a drag and is kept from the EditText. The end
                    // handle comes first, so an empty selection can grow to the right.
                    dragged = null;
                    if (text != null && endHandle.getBounds().contains((int) x, (int) y)) {
                        dragged = endHandle;
                    } else if (text != null && startHandle.getBounds().contains((int) x, (int) y)) {
                        dragged = startHandle;
                    }
                    return dragged != null;
                case MotionEvent.ACTION_MOVE:
                    if (dragged != null) {
                        // The finger is on the handle, centred on the bottom of the line it marks.
                        int offset = editText.getOffsetForPosition(x, y - handleSize / 2);
                        if (dragged == startHandle) {
                            // With end 5, dragging start to 8 gives an empty selection at 5; the
                            // end handle is held the same way at start.
                            select(Math.min(offset, end), end);
                        } else {
                            select(start, Math.max(offset, start));
                        }
                    }
                    return dragged != null;
                default:
                    // Up, cancel and any other action end a drag; returning true on the one that
                    // ends it keeps the EditText from taking it as a click.
                    boolean wasDragging = dragged != null;
                    dragged = null;
                    return wasDragging;
            }
        });
        // Handled here, so the system does not select a word of its own.
        editText.setOnLongClickListener(v -> {
            // The long-click listener gets no position, so the last ACTION_DOWN's is used.
            selectRunAt(editText.getOffsetForPosition(downX, downY));
            return true;
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Other text (cleared, another track) ends the selection; the same text set again
                // keeps it.
                if (text != null && !text.contentEquals(s)) {
                    text = null;
                    s.removeSpan(span);
                    editText.getOverlay().remove(startHandle);
                    editText.getOverlay().remove(endHandle);
                }
            }
        });
    }

    public void setSelectListener(TextChangeListener listener) {
        this.listener = listener;
    }

    private GradientDrawable createHandle(int color) {
        GradientDrawable handle = new GradientDrawable();
        handle.setShape(GradientDrawable.OVAL);
        handle.setColor(color);
        return handle;
    }

    private void selectRunAt(int offset) {
        CharSequence t = editText.getText();
        int s = offset, e = offset;
        // Example: in "ab12-cd" an offset of 2 gives 0..4, "ab12". Between two non-letters the run
        // is empty, start equal to end.
        while (s > 0 && Character.isLetterOrDigit(t.charAt(s - 1))) {
            s--;
        }
        while (e < t.length() && Character.isLetterOrDigit(t.charAt(e))) {
            e++;
        }
        select(s, e);
    }

    private void select(int s, int e) {
        // The same range again is not sent to the listener a second time; the first selection
        // always goes through.
        if (text != null && s == start && e == end) {
            return;
        }
        Editable t = editText.getText();
        // Kept so afterTextChanged can tell the same text set again from other text.
        text = t.toString();
        start = s;
        end = e;
        // Setting the same span object again moves it, so there is only ever one highlight.
        t.setSpan(span, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        placeHandle(startHandle, s);
        placeHandle(endHandle, e);
        editText.invalidate();
        if (listener != null) {
            listener.onTextChanged(text.substring(s, e), s, e);
        }
    }

    /**
     * Centres the handle on the bottom of the line at the given offset, in the EditText's own
     * coordinates, so the EditText's bottom padding shows all of it.
     */
    private void placeHandle(GradientDrawable handle, int offset) {
        Layout layout = editText.getLayout();
        // Example: handle 24 px, offset drawn at x 100, left padding 16, no scroll: the left edge
        // is 104.
        int x = (int) layout.getPrimaryHorizontal(offset) + editText.getTotalPaddingLeft() - editText.getScrollX() - handleSize / 2;
        int y = layout.getLineBottom(layout.getLineForOffset(offset)) + editText.getTotalPaddingTop() - editText.getScrollY() - handleSize / 2;
        handle.setBounds(x, y, x + handleSize, y + handleSize);
        editText.getOverlay().add(handle);
    }

    public static class SelectorBuilder {
        private final EditText editText;
        private int selectedColor, handleColor;
        private float handleSize;

        public SelectorBuilder(EditText editText) {
            this.editText = editText;
        }

        public SelectorBuilder setSelectedColor(int color) {
            selectedColor = color;
            return this;
        }

        /** The handles' diameter in dp. */
        public SelectorBuilder setCursorHandleSize(float size) {
            // Left unset, the size is 0 and the handles have no area to touch.
            handleSize = size;
            return this;
        }

        public SelectorBuilder setCursorHandleColor(int color) {
            handleColor = color;
            return this;
        }

        public TextSelector build() {
            return new TextSelector(this);
        }
    }
}
