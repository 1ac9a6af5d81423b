/*
 * An empty holder: its constructor takes the paying activity but keeps no reference to it.
 */
package cn.egame.terminal.sdk.pay.tv.activity;

/**
 * Held by EgameAidouPaidActivity as payHelper; nothing calls on it beyond creating it, so it keeps
 * nothing.
 */
final class PayHelper {

    PayHelper(EgameAidouPaidActivity activity) {
    }
}
