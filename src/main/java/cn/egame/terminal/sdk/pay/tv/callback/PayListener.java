/*
 * Implementers handle both outcomes: a failure hands over text for display, while a success
 * carries nothing.
 */
package cn.egame.terminal.sdk.pay.tv.callback;

/**
 * Outcome of an SMS payment, told by SmsPayDialog's PayResultCallback to whoever opened the dialog.
 */
public interface PayListener {
    void onSuccess();

    /**
     * msg is the text to show the user.
     */
    void onFailure(String msg);
}
