package cn.egame.terminal.sdk.pay.tv.common;

/**
 * Receives a CountdownTimer's steps on the main thread.
 */
public interface CountdownCallback {
    /**
     * Called once a second with the whole seconds still left, from seconds - 1 down to 1.
     */
    void onTick(int secondsLeft);

    /**
     * Called when no second is left, in place of a tick for 0.
     */
    void onFinish();
}
