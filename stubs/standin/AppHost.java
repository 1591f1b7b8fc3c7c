package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnetra.MainActivity;
import com.lorvovo.btx6library.service.BTService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the Android system that hosts the app, on Robolectric: grants the permissions,
 * turns Bluetooth on, creates BTService and hands its binder to the activity's bindService, then
 * starts MainActivity as the launcher would. Run alone it prints the first page the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public static BTService service;

    public static ActivityController<MainActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        // These permissions are simply granted; Android would ask the user for them at run time.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) shadowOf(adapter).setEnabled(true);
        service = Robolectric.buildService(BTService.class).create().get();
        // The binder comes from onBind with a null intent, whereas Android passes the binding
        // intent.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BTService.class), service.onBind(null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void run() {
        MainActivity activity = start().get();
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page.isVisible()) {
                System.out.println("Page shown: " + page.getClass().getSimpleName());
                print(page.getView());
            }
        }
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
