package com.dalnetra.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.dalnetra.lorvovo.R;

/**
 * Shown while a device connects: a turning image above a connecting text.
 */
public class ConnectingProgressDialog extends Dialog {
    private ImageView image;

    public ConnectingProgressDialog(Context context) {
        super(context);
        // Must come before setContentView; asking for a window feature after content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.connecting_dialog);
        image = findViewById(R.id.connectingImageId);
    }

    public void showDialog() {
        show();
        // One turn every 800ms about the image's centre until dismissed.
        RotateAnimation turn = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        turn.setDuration(800);
        turn.setRepeatCount(Animation.INFINITE);
        turn.setInterpolator(new LinearInterpolator());
        image.startAnimation(turn);
    }

    public void dismissDialog() {
        // Stops the endless turn before the window goes.
        image.clearAnimation();
        dismiss();
    }
}
