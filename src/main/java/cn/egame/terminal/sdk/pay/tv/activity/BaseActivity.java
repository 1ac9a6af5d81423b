/*
 * Declares no behaviour of its own; EgamePaidAmountActivity, for one, calls views, then events,
 * then data.
 */
package cn.egame.terminal.sdk.pay.tv.activity;

import android.app.Activity;

/**
 * Base of the SDK's screens: each one finds its views, wires its events and loads its data in
 * these three steps, in the order its onCreate calls them.
 */
public abstract class BaseActivity extends Activity {

    public abstract void initView();

    public abstract void initData();

    public abstract void initEvent();
}
