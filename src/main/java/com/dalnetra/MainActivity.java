/*
 * Hosts the app's pages as fragments in one container and passes Bluetooth connection events on to
 * them. onCreate binds through Management and opens page 1. Once binding reports success, a state
 * listener is registered that routes connecting, connected, disconnected and failed events to the
 * main or Bluetooth page and shows or cancels an ongoing notification. The SegmentSource methods
 * let callers switch pages, pop the back stack, read segment data or leave the login page. The
 * fragment fields are shared by page switching, event routing and onDestroy.
 */
package com.dalnetra;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.lorvovo.btx6library.callback.BluetoothStateListener;
import com.lorvovo.btx6library.callback.ServiceConnectionListener;
import com.lorvovo.btx6library.manager.Management;
import com.dalnetra.segment.SegmentSource;
import com.dalnetra.segment.Toggleable;
import com.dalnetra.fragment.BluetoothFragment;
import com.dalnetra.fragment.LoginFragment;
import com.dalnetra.fragment.MainFragment;
import com.dalnetra.fragment.SegWriteFragment;
import com.dalnetra.lorvovo.R;
import com.dalnetra.view.utils.SegBean;

public class MainActivity extends AppCompatActivity implements SegmentSource {

    /**
     * The state listener is registered from onServiceBound rather than from onCreate, so
     * registration waits until binding completes; an unbind does nothing here.
     */
    private ServiceConnectionListener serviceListener = new ServiceConnectionListener() {
        @Override
        public void onServiceBound() {
            registerBluetoothListener();
        }

        @Override
        public void onServiceUnbound() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Management.bind(this, serviceListener);
        // Page 1 chooses between login and main, depending on whether a password is saved.
        showPageById(1);
    }

    /********************************************************************
     * Fragment 처리를 위한 기본 인터페이스
     ********************************************************************/
    @Override
    public void select(int pageId) {
        showPageById(pageId);
    }

    @Override
    public void reset() {
        // Pops only the top back-stack entry; showFragment never gives the login page an entry, so
        // login is not popped this way.
        getSupportFragmentManager().popBackStack();
    }

    /**
     * 선택된 세그먼트들의 정보를 반환한다
     * */
    @Override
    public SparseArray<SegBean> getSegments() {
        // Stays null until page 3 has created a SegWriteFragment, so callers must handle a null
        // result.
        SparseArray<SegBean> results = null;
        if (null != segWriteFragment) {
            results = segWriteFragment.getSegments();
        }
        return results;
    }

    @Override
    public String getSegmentName(int radioId) {
        String name = null;
        // Each of the three segment radio IDs reads the matching input field of mainFragment,
        // which must already exist; any other ID returns null.
        switch (radioId) {
            case R.id.segRadio1:
                name = mainFragment.getInputText(1);
                break;
            case R.id.segRadio2:
                name = mainFragment.getInputText(2);
                break;
            case R.id.segRadio3:
                name = mainFragment.getInputText(3);
                break;
            default:
                break;
        }
        return name;
    }

    @Override
    public void release() {
        // Leaving login removes that fragment and forgets it, then shows main, creating it if
        // needed.
        if (null != loginFragment) {
            getSupportFragmentManager().beginTransaction().remove(loginFragment).commit();
            loginFragment = null;
        }
        if (null == mainFragment) {
            mainFragment = new MainFragment();
        }
        showFragment(mainFragment, "MAIN_FRAGMENT");
    }

    /********************************************************************
     * Fragment 목록
     ********************************************************************/
    private MainFragment mainFragment;
    /**
     * Created on the first visit to page 2 and reused afterwards; the Bluetooth listener checks it
     * for null and visibility before calling it.
     */
    private BluetoothFragment bluetoothFragment;
    /**
     * Replaced by a new instance on every visit to page 3, so this reference never points to the
     * fragment from an earlier visit.
     */
    private SegWriteFragment segWriteFragment;
    /**
     * Set only while the login page is shown; release() removes the fragment and nulls this field.
     */
    private LoginFragment loginFragment;

    // 1: 로그인 또는 메인, 2: 블루투스, 3: 세그먼트 쓰기
    private void showPageById(int id) {
        // Unknown IDs are ignored. Example: select(2) creates BluetoothFragment the first time,
        // and later select(2) calls show the same instance again.
        switch (id) {
            case 1:
                showLoginOrMain();
                break;
            case 2:
                if (null == bluetoothFragment) {
                    bluetoothFragment = new BluetoothFragment();
                }
                showFragment(bluetoothFragment, "BLUETOOTH_FRAGMENT");
                break;
            case 3:
                if (null != segWriteFragment) {
                    segWriteFragment = null;
                }
                segWriteFragment = new SegWriteFragment();
                showFragment(segWriteFragment, "SEG_WRITE_FRAGMENT");
                break;
            default:
                break;
        }
    }

    private void showLoginOrMain() {
        // A non-empty password saved under SAVE_PASSWORD leads to the login page; a null or empty
        // one goes straight to main.
        String psw = PreferenceManager.getDefaultSharedPreferences(this).getString("SAVE_PASSWORD", null);
        if (TextUtils.isEmpty(psw)) {
            if (null == mainFragment) {
                mainFragment = new MainFragment();
            }
            showFragment(mainFragment, "MAIN_FRAGMENT");
        } else {
            // A new LoginFragment is built on each call, and replace puts it into the container in
            // place of whatever was there.
            loginFragment = new LoginFragment();
            showFragment(loginFragment, "LOGIN_FRAGMENT_TAG");
        }
    }

    /********************************************************************
     * Fragment 関連操作
     ********************************************************************/

    private void showFragment(Fragment fragment, String tag) {
        // 必须传递一个有效的片段对象。
        if (fragment == null) {
            throw new IllegalStateException("fragment can't be null.");
        }
        // 管理器实例
        FragmentManager manager = getSupportFragmentManager();
        // fragment事件管理
        FragmentTransaction trans = manager.beginTransaction();
        // A back-stack entry named by the tag is added only when no fragment with that tag is
        // found and the page is not login; login is never put on the back stack.
        if (null == manager.findFragmentByTag(tag) && !(fragment instanceof LoginFragment)) {
            trans.addToBackStack(tag);
        }
        if (fragment instanceof LoginFragment) {
            // replace removes the fragments already in the container before adding login. The
            // other pages are added once and afterwards only hidden or shown.
            trans.replace(R.id.activityMain, fragment);
        }
        // Main hides only the Bluetooth page; the segment page is not hidden here.
        if (fragment instanceof MainFragment) {
            // 隐藏蓝牙Fragment
            if (null != bluetoothFragment && !(bluetoothFragment).isHidden()) {
                trans.hide(bluetoothFragment);
            }
            // Showing an already added fragment instead of adding it again keeps its state and
            // avoids a second instance in the container.
            if (fragment.isAdded()) {
                trans.show(fragment);
            } else {
                // add()传入一个ID
                trans.add(R.id.activityMain, fragment);
            }
        }
        // The Bluetooth and segment pages hide main and get the custom animations, but they do not
        // hide each other.
        if (fragment instanceof BluetoothFragment || fragment instanceof SegWriteFragment) {
            if (null != mainFragment && !(mainFragment.isHidden())) {
                trans.hide(mainFragment);
            }
            // 必须在获取 FragmentTransaction 实例后、调用 commit() 之前调用 setCustomAnimations()
            trans.setCustomAnimations(R.anim.fragment_in, R.anim.fragment_out, R.anim.fragment_in, R.anim.fragment_out);
            if (fragment.isAdded()) {
                trans.show(fragment);
            } else {
                trans.add(R.id.activityMain, fragment);
            }
        }

        // commit() schedules the transaction rather than running it at once, so isHidden or
        // isAdded checks made right after it may still see the old state.
        trans.commit();
    }

    /********************************************************************
     * 点击，触摸事件管理
     ********************************************************************/
    private Toggleable touchInterceptor;

    /**
     * The caller decides when touches are blocked; passing null turns blocking off.
     */
    public void setTouchInterceptor(Toggleable touchInterceptor) {
        this.touchInterceptor = touchInterceptor;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the interceptor reports ready, returning false without calling super keeps every
        // touch from reaching any view in this activity.
        if (touchInterceptor != null && touchInterceptor.isReady()) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    /********************************************************************
     * 蓝牙监听返回数据和状态关联
     ********************************************************************/
    private void registerBluetoothListener() {
        // Connecting and connected go to whichever of main or Bluetooth is visible, with main
        // checked first. Disconnected and failed always reach main when it exists, and reach the
        // Bluetooth page only when it is visible.
        BluetoothStateListener listener = new BluetoothStateListener() {
            @Override
            public void onInvalidAddress(String address) {
                Toast.makeText(MainActivity.this, "Address invalid", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onConnecting() {
                if ((null != mainFragment) && !(mainFragment.isHidden())) {
                    mainFragment.onConnecting();
                } else if (null != bluetoothFragment && !(bluetoothFragment.isHidden())) {
                    bluetoothFragment.showConnectingDialog();
                }
            }

            @Override
            public void onConnected(BluetoothDevice device) {
                if ((null != mainFragment) && !(mainFragment.isHidden())) {
                    mainFragment.onConnected();
                } else if (null != bluetoothFragment && !(bluetoothFragment.isHidden())) {
                    bluetoothFragment.onDeviceConnected(device);
                }
                // The ongoing notification is shown on every connect, whichever page is visible.
                showNotification();
            }

            @Override
            public void onDisconnected() {
                if (null != mainFragment) {
                    mainFragment.onDisconnected();
                }
                if (null != bluetoothFragment && !(bluetoothFragment.isHidden())) {
                    bluetoothFragment.onDeviceDisconnected();
                }
                // Cancels the notification that was shown on connect.
                hideNotification();
            }

            @Override
            public void onConnectionFailed() {
                if (null != mainFragment) {
                    mainFragment.onConnectFailed();
                }
                if (null != bluetoothFragment && !(bluetoothFragment.isHidden())) {
                    bluetoothFragment.hideConnectingDialog();
                }
            }
        };
        Management.setCallback(listener);
    }

    /**
     * Set by showNotification and cleared by hideNotification, so null means no notification was
     * posted since the last cancel.
     */
    private NotificationManager notificationManager;

    private void showNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setContentText(getString(R.string.status_bar_content))
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MAX)
                .build();
        // ID 1 must match the cancel in hideNotification; a second connect reuses the ID and
        // replaces the notification instead of adding another.
        notificationManager.notify(1, notification);
    }

    private void hideNotification() {
        if (null != notificationManager) {
            notificationManager.cancel(1);
            notificationManager = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with one entry or none on the back stack asks to exit; otherwise it pops one page.
        // Returning true consumes the key, so the default handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            FragmentManager manager = getSupportFragmentManager();
            if (manager.getBackStackEntryCount() <= 1) {
                confirmExit();
            } else {
                manager.popBackStack();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void confirmExit() {
        // Without a live connection the activity just finishes. With one, the user must confirm,
        // and tapping outside the dialog does not close it.
        if (!Management.isConnected()) {
            finish();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ALERT_THEME);
        builder.setMessage(R.string.exit_message);
        builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
            dialog.cancel();
            finish();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds and cancels the notification before the fragment references are cleared.
        Management.unbind(this);
        hideNotification();
        serviceListener = null;
        mainFragment = null;
        bluetoothFragment = null;
        segWriteFragment = null;
    }
}
