/*
 * Turns the Back key on a dialog into one onCancel call per press. Other keys return false and are
 * left to the dialog's own handling.
 */
package cn.egame.terminal.sdk.pay.tv.common;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Back on a confirm dialog cancels, once per press (on the key's release); both halves of the
 * press are consumed so the dialog does not also cancel itself. Other keys go on as usual.
 */
public final class DialogKeyListener implements DialogInterface.OnKeyListener {

    private final VerifyListener listener;

    public DialogKeyListener(VerifyListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // The key-down and any repeats are consumed with no call. A release that the system marks
        // as canceled calls nothing either.
        if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
            listener.onCancel();
        }
        return true;
    }
}
