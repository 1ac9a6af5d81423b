/*
 * Adds nothing to Dialog but its constructor, which passes the theme resource id straight through.
 */
package cn.egame.terminal.sdk.pay.tv.common;

import android.app.Dialog;
import android.content.Context;

/**
 * The SDK's confirm dialog; the caller sets its content view on the window after show().
 */
public class PayDialog extends Dialog {

    public PayDialog(Context context, int style) {
        super(context, style);
    }
}
