/*
 * PayQueryTask calls exactly one of these, on the main thread, for each poll that runs to its end.
 */
package cn.egame.terminal.sdk.pay.tv.activity.wxpay;

/**
 * The outcome of one order's payment, as PayQueryTask learns it.
 */
public interface PayResultCallback {

    void onPaySuccess();

    void onPayFailed();

    void onPayTimeout();
}
