// Stand-in for outside code that can't be had: the failure type of the FastTube HTTP client.
package cn.egame.terminal.net.exception;

/**
 * A failed FastTube request: an IO error, a non-2xx answer, or an exception thrown while the
 * listener turned the body into a result.
 */
public class TubeException extends Exception {
    private static final long serialVersionUID = 1L;

    public TubeException(String message) {
        super(message);
    }

    public TubeException(Throwable cause) {
        super(String.valueOf(cause), cause);
    }
}
