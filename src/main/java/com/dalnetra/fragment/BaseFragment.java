/*
 * Gives its fragments a shared setup in which onCreate takes the host activity as context, default
 * SharedPreferences and a SegmentSource callback, and tints the status bar. onCreateView inflates
 * the subclass layout and hands it to initViews, and onActivityCreated then calls initData, so
 * subclasses bind views before loading data. It also offers a runtime permission check that shows
 * a denial dialog for request codes 1 and 2, and a toast that is reused across calls.
 */
package com.dalnetra.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalnetra.lorvovo.R;
import com.dalnetra.segment.SegmentSource;
import com.dalnetra.view.utils.ScreenUtils;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    protected Context context;
    protected SharedPreferences preferences;
    /**
     * A single toast is kept so that quick repeated calls replace its text instead of queueing
     * several toasts.
     */
    private Toast toast;
    protected SegmentSource callback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The host activity must implement SegmentSource, or this cast throws ClassCastException.
        callback = (SegmentSource) getActivity();
        ScreenUtils.setStatusBarColor(getActivity(), context.getResources().getColor(R.color.title_bar_background));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so initData can use the views that initViews stored.
        initData();
    }

    protected abstract int getLayoutId();

    protected abstract void initViews(View rootView);

    protected abstract void initData();

    /**
     * android 6.0以上权限处理
     */
    protected boolean checkAndRequestPermission(String permission, int requestCode) {
        // Returns true before Android 6.0 or when the permission is already granted. False means a
        // request was just started and its answer arrives later in onRequestPermissionsResult with
        // the same requestCode.
        boolean isGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, requestCode);
            isGranted = false;
        }
        return isGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults, which happens when the request is interrupted, shows no
                // dialog.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showPermissionDeniedDialog();
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showPermissionDeniedDialog();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ALERT_THEME);
        builder.setMessage(R.string.denied_permission_string);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        Dialog dialog = builder.create();
        // The dialog can only be closed with its button, not by tapping outside it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @SuppressLint("ShowToast")
    protected void showToast(int id) {
        // The toast is created on the first call, and later calls only change its text and show it
        // again.
        if (toast == null) {
            toast = Toast.makeText(context, id, Toast.LENGTH_SHORT);
        } else {
            toast.setText(id);
        }
        toast.show();
    }
}
