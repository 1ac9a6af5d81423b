/*
 * Receives at most one of three outcomes from PayCheckTask, on the main thread; a cancelled task
 * calls none of them.
 */
package cn.egame.terminal.sdk.pay.tv.task;

/**
 * The outcome of waiting for an Alipay account to be authorised on this box (PayCheckTask).
 */
public interface PayEventListener {

  void onAuthSuccess(String account);

  void onAuthFailed();

  void onAuthTimeout();
}
