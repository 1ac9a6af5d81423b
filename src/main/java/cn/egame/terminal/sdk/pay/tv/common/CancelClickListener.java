/*
 * Forwards any click on the view it is set on to the VerifyListener's onCancel, whichever view was
 * clicked. The listener must not be null.
 */
package cn.egame.terminal.sdk.pay.tv.common;

import android.view.View;

/**
 * A cancel button: a click cancels.
 */
public final class CancelClickListener implements View.OnClickListener {

    private final VerifyListener listener;

    public CancelClickListener(VerifyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener.onCancel();
    }
}
