/*
 * The overlay is built on the first showLoading or setVisibility call and is never removed; later
 * calls only toggle its visibility. Text reaches it only through the public message field.
 * showMessage copies that field to the TextView when it differs from what was last shown, both
 * when the overlay is made visible and before each frame.
 */
package cn.egame.terminal.sdk.pay.tv.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The SDK's loading overlay: a spinner and a message laid over the activity's content. While it
 * shows it holds the focus and takes every key but Back, so the screen under it cannot be used.
 * LoadingView is the same overlay under the name the Alipay screen uses.
 */
public class LoadingDialog {
    /** The text shown under the spinner; read again whenever the overlay is shown or drawn. */
    public String message = "请稍候...";

    private final Activity activity;
    private FrameLayout overlay;
    private TextView messageView;
    /** The message last put on screen (null until the first). */
    private String shownMessage;

    public LoadingDialog(Activity activity) {
        this.activity = activity;
    }

    /** Adds the overlay over the content, once, and shows it. */
    public void showLoading() {
        build();
        setVisibility(View.VISIBLE);
    }

    /** Adds the overlay over the activity's content, once; it is visible until hidden. */
    public void build() {
        // This check keeps build idempotent, so showLoading and setVisibility can each call it
        // without adding a second overlay.
        if (overlay != null) {
            return;
        }
        overlay = new FrameLayout(activity);
        // Because it is clickable, the overlay takes touches meant for the views beneath it. Being
        // focusable in touch mode, it can also hold focus on a touch screen.
        overlay.setClickable(true);
        overlay.setFocusable(true);
        overlay.setFocusableInTouchMode(true);
        overlay.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes every other key while the overlay has focus; Back
                // returns false and reaches the activity as usual.
                return keyCode != KeyEvent.KEYCODE_BACK;
            }
        });

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(40, 30, 40, 30);
        box.setBackgroundColor(0xCC000000);
        box.addView(new ProgressBar(activity));
        messageView = new TextView(activity);
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(20);
        messageView.setPadding(0, 16, 0, 0);
        box.addView(messageView);
        overlay.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        showMessage();
        activity.addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // A message set after the overlay was shown still reaches the screen on the next frame.
        overlay.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (overlay.getVisibility() == View.VISIBLE) {
                    showMessage();
                }
                return true;
            }
        });
    }

    /** Shows (with the current message) or hides the whole overlay. */
    public void setVisibility(int visibility) {
        build();
        if (visibility == View.VISIBLE) {
            showMessage();
            overlay.setVisibility(View.VISIBLE);
            // bringToFront keeps the overlay above content views added after it. requestFocus
            // sends keys to the listener that swallows them.
            overlay.bringToFront();
            overlay.requestFocus();
        } else {
            // GONE and INVISIBLE land here. If this runs before any show, build first adds a
            // visible overlay and this line hides it in the same turn, before any frame is drawn.
            overlay.setVisibility(visibility);
        }
    }

    /** The same as setVisibility: the spinner and its message are the whole overlay. */
    public void setLoadingVisibility(int visibility) {
        setVisibility(visibility);
    }

    private void showMessage() {
        // Comparing first avoids calling setText on every frame from onPreDraw. TextUtils.equals
        // treats two nulls as equal, so a message set to null before the first show leaves the
        // text empty.
        if (!TextUtils.equals(shownMessage, message)) {
            shownMessage = message;
            messageView.setText(message);
        }
    }
}
