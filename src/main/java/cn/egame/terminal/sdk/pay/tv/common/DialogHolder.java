/*
 * A single static slot with no instances. Setting it again drops the reference to the earlier
 * dialog.
 */
package cn.egame.terminal.sdk.pay.tv.common;

/**
 * Keeps the confirm dialog that is showing, so that the screen's callbacks and onDestroy can
 * dismiss it.
 */
public final class DialogHolder {

    public static PayDialog dialog;

    private DialogHolder() {
    }
}
