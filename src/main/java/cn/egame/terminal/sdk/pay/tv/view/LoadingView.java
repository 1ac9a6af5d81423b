/*
 * Subclasses LoadingDialog without adding state; init only calls showLoading, so both names show
 * the same overlay.
 */
package cn.egame.terminal.sdk.pay.tv.view;

import android.app.Activity;

import cn.egame.terminal.sdk.pay.tv.dialog.LoadingDialog;

/**
 * The loading overlay under the name the Alipay screen uses; LoadingDialog holds its body.
 */
public class LoadingView extends LoadingDialog {

    public LoadingView(Activity activity) {
        super(activity);
    }

    /** Adds the overlay over the activity's content and shows it. */
    public void init() {
        showLoading();
    }
}
