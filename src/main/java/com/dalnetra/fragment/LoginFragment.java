/*
 * Checks a password: the login button compares the field text with the string saved under
 * "SAVE_PASSWORD" in default preferences, calls callback.release() on a match and shows a toast
 * otherwise.
 */
package com.dalnetra.fragment;

import android.support.design.widget.TextInputEditText;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.dalnetra.lorvovo.R;

public class LoginFragment extends BaseFragment {
    private TextInputEditText passwordEdit;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
    protected void initViews(View rootView) {
        Button login = rootView.findViewById(R.id.loginBt);
        passwordEdit = rootView.findViewById(R.id.loginEdit);
        login.setOnClickListener(this);
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.loginBt) {
            checkPassword();
        }
    }

    private void checkPassword() {
        String input = passwordEdit.getText().toString();
        // When no password is saved, this is null, and equals returns false, so every non-empty
        // input is rejected.
        String saved = preferences.getString("SAVE_PASSWORD", null);
        if (TextUtils.isEmpty(input)) {
            showToast(R.string.please_input);
            return;
        }
        if (input.equals(saved)) {
            // A null callback means a correct password does nothing visible.
            if (null != callback) {
                callback.release();
            }
        } else {
            showToast(R.string.password_invalid);
        }
    }
}
