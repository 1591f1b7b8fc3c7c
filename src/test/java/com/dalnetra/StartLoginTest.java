package com.dalnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.EditText;

import com.dalnetra.fragment.LoginFragment;
import com.dalnetra.fragment.MainFragment;
import com.dalnetra.lorvovo.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start shows main, or login while a password is saved; login checks it. */
public class StartLoginTest extends AppTest {

    @Test
    public void startShowsMainWithoutSavedPassword() {
        start();
        assertTrue(page(MainFragment.class).isVisible());
        assertNull(page(LoginFragment.class));
    }

    @Test
    public void loginOpensMainOnlyWithTheSavedPassword() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("SAVE_PASSWORD", "4321").commit();
        start();
        LoginFragment login = page(LoginFragment.class);
        assertTrue(login.isVisible());
        assertNull(page(MainFragment.class));
        EditText edit = login.getView().findViewById(R.id.loginEdit);
        login.getView().findViewById(R.id.loginBt).performClick();
        assertEquals(activity.getString(R.string.please_input), ShadowToast.getTextOfLatestToast());
        edit.setText("1234");
        login.getView().findViewById(R.id.loginBt).performClick();
        assertEquals(activity.getString(R.string.password_invalid), ShadowToast.getTextOfLatestToast());
        assertNull(page(MainFragment.class));
        edit.setText("4321");
        login.getView().findViewById(R.id.loginBt).performClick();
        idle();
        assertTrue(page(MainFragment.class).isVisible());
        assertNull(page(LoginFragment.class));
    }
}
