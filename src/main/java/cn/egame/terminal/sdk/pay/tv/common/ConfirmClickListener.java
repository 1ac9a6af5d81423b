/*
 * Forwards any click on the view it is set on to the VerifyListener's onConfirm, whichever view
 * was clicked. The listener must not be null.
 */
package cn.egame.terminal.sdk.pay.tv.common;

import android.view.View;

/**
 * A confirm button: a click confirms.
 */
public final class ConfirmClickListener implements View.OnClickListener {

    private final VerifyListener listener;

    public ConfirmClickListener(VerifyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener.onConfirm();
    }
}
