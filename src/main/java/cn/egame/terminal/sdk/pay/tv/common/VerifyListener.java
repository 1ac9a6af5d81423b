/*
 * CancelClickListener, ConfirmClickListener and DialogKeyListener all report through these two
 * methods.
 */
package cn.egame.terminal.sdk.pay.tv.common;

/**
 * The two answers of a confirm dialog: its confirm button, or its cancel button and the Back key.
 */
public interface VerifyListener {

    void onConfirm();

    void onCancel();
}
