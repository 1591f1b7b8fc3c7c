/*
 * Lets the user choose one of three radio buttons, type into a field whose length and characters
 * depend on that choice, and highlight a run of up to seven digits. Each highlight is kept in
 * segBeans under the radio's id. Switching radios restores that radio's highlight, or otherwise
 * the text from callback.getSegmentName. The OK icon marks the set as confirmed and calls
 * callback.reset(). getSegments returns segBeans only while confirmed, and onResume clears both
 * the confirmation and the saved highlights.
 */
package com.dalnetra.fragment;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalnetra.lorvovo.R;
import com.dalnetra.view.TextSelector;
import com.dalnetra.view.utils.SegBean;

public class SegWriteFragment extends BaseFragment {
    private RadioButton radio1, radio2, radio3;
    private TextView countText;
    private EditText inputEdit;
    /**
     * Keys are the radio button view ids, which allows at most one saved highlight per radio.
     */
    private SparseArray<SegBean> segBeans = new SparseArray<>();
    /**
     * Set true only by the OK icon with at least one highlight, and reset by back and onResume.
     */
    private boolean confirmed = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_seg_write;
    }

    @Override
    protected void initViews(View rootView) {
        radio1 = rootView.findViewById(R.id.segRadio1);
        radio1.setOnClickListener(this);
        radio2 = rootView.findViewById(R.id.segRadio2);
        radio2.setOnClickListener(this);
        radio3 = rootView.findViewById(R.id.segRadio3);
        radio3.setOnClickListener(this);
        countText = rootView.findViewById(R.id.segRecordTextId);
        ImageView backImage = rootView.findViewById(R.id.segBackId);
        backImage.setOnClickListener(this);
        ImageView okImage = rootView.findViewById(R.id.segOkId);
        okImage.setOnClickListener(this);
        ImageView clearImage = rootView.findViewById(R.id.segClearImageId);
        clearImage.setOnClickListener(this);
        inputEdit = rootView.findViewById(R.id.selectEditId);
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows the character count; for example, "0123" gives "4".
                String target = s.toString();
                if (!TextUtils.isEmpty(target)) {
                    countText.setText(String.valueOf(target.length()));
                } else {
                    countText.setText("0");
                }
            }
        });
        inputEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false here stops the system copy/paste bar from opening, which leaves
                // selection to TextSelector.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    @Override
    protected void initData() {
        TextSelector textSelector = new TextSelector.SelectorBuilder(inputEdit)
                .setSelectedColor(getResources().getColor(R.color.selected_blue))
                .setCursorHandleSize(20.0F)
                .setCursorHandleColor(getResources().getColor(R.color.cursor_handle_color))
                .build();
        // The selected text, start and end go to onSegmentSelected, which checks and stores them.
        textSelector.setSelectListener((s, start, end) -> onSegmentSelected(String.valueOf(s), start, end));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts unconfirmed and empty, so getSegments cannot return data from an
        // earlier visit.
        confirmed = false;
        clearSegments();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.segBackId:
                if (callback != null) {
                    confirmed = false;
                    callback.reset();
                }
                break;
            case R.id.segOkId:
                if (callback != null) {
                    // OK with no highlight shows a toast and returns without confirming or
                    // leaving.
                    if (segBeans.size() <= 0) {
                        showToast(R.string.no_orbit_data);
                        return;
                    }
                    confirmed = true;
                    callback.reset();
                }
                break;
            case R.id.segClearImageId:
                inputEdit.setText("");
                break;
            case R.id.segRadio1:
                if (radio1.isChecked()) {
                    // Radio 1 allows up to 76 characters, using the digit set from
                    // MainFragment.getInputDigits.
                    inputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(76)});
                    inputEdit.setKeyListener(DigitsKeyListener.getInstance(MainFragment.getInputDigits()));
                    showSavedSegment(R.id.segRadio1);
                }
                break;
            case R.id.segRadio2:
                if (radio2.isChecked()) {
                    // Radio 2 allows up to 37 characters, limited to digits and ":;<=>?".
                    inputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(37)});
                    inputEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789:;<=>?"));
                    showSavedSegment(R.id.segRadio2);
                }
                break;
            case R.id.segRadio3:
                if (radio3.isChecked()) {
                    // Radio 3 allows up to 104 characters, with the same character set as radio 2.
                    inputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(104)});
                    inputEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789:;<=>?"));
                    showSavedSegment(R.id.segRadio3);
                }
                break;
            default:
        }
    }

    private void showSavedSegment(int id) {
        // A saved highlight comes first, then the callback's text for this id, and otherwise an
        // empty field.
        SegBean bean = segBeans.get(id);
        if (null != bean) {
            SpannableString string = createHighlightedText(bean.getContent(), bean.getStart(), bean.getEnd());
            inputEdit.setText(string);
        } else {
            if (callback != null) {
                String segment = callback.getSegmentName(id);
                if (!TextUtils.isEmpty(segment)) {
                    inputEdit.setText(segment);
                } else {
                    inputEdit.setText("");
                }
            } else {
                inputEdit.setText("");
            }
        }
    }

    private SpannableString createHighlightedText(String text, int start, int end) {
        SpannableString string = new SpannableString(text);
        // With inclusive-inclusive flags, text typed at either edge of the span is also shown in
        // red.
        string.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return string;
    }

    private void clearSegments() {
        segBeans.clear();
    }

    /**
     * 选中时回调，返回选中内容/开始位置/结束位置
     */
    private void onSegmentSelected(String s, int start, int end) {
        // A highlight is accepted only after some radio button is checked.
        if (!radio1.isChecked() && !radio2.isChecked() && !radio3.isChecked()) {
            showToast(R.string.please_select_orbit);
            return;
        }
        if (TextUtils.isEmpty(s)) {
            showToast(R.string.select_invalid);
            return;
        }
        //选中内容不全为数字或超过7位
        if (!s.matches("[0-9]+") || s.length() > 7) {
            // For example, "0042" passes while "12345678" or "12a" returns without any toast.
            return;
        }
        String text = inputEdit.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            SpannableString spannableString = new SpannableString(text);
            // The start and end offsets apply to the current field text. For example, start 3 and
            // end 6 turn characters 3 to 5 red.
            spannableString.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            inputEdit.setText(spannableString);
            // The plain text is stored without the span, and showSavedSegment rebuilds the red
            // span from start and end.
            SegBean segBean = new SegBean(text, start, end);
            // A new highlight replaces the earlier one saved for each checked radio.
            if (radio1.isChecked()) {
                segBeans.put(R.id.segRadio1, segBean);
            }
            if (radio2.isChecked()) {
                segBeans.put(R.id.segRadio2, segBean);
            }
            if (radio3.isChecked()) {
                segBeans.put(R.id.segRadio3, segBean);
            }
        }
    }

    public SparseArray<SegBean> getSegments() {
        // Returns null until OK has confirmed at least one highlight.
        if (confirmed) {
            return segBeans;
        }
        return null;
    }
}
