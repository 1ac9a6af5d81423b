// Stand-in for outside code that can't be had: the listener of a FastTube text request.
package cn.egame.terminal.net.listener;

import cn.egame.terminal.net.exception.TubeException;

/**
 * Receives one FastTube request's outcome. doInBackground runs on the request's thread with the
 * body text; onSuccess (with its return value) or onFailed runs afterwards on the main looper.
 */
public interface StringTubeListener {
    Object doInBackground(Object body);

    void onSuccess(Object result);

    void onFailed(TubeException e);
}
