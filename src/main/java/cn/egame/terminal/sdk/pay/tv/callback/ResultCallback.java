/*
 * Each activity callback here implements this one method and checks code before it reads items or
 * values.
 */
package cn.egame.terminal.sdk.pay.tv.callback;

import java.util.ArrayList;

/**
 * Receives one parsed server answer: the model objects in items, the server's code (0 success,
 * -1 transport failure) and the scalar answers in values, by the positions TubeTask gives them.
 */
public interface ResultCallback {
	void onResult(ArrayList items, int code, Object... values);
}
