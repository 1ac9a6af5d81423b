// Stand-in for outside code that can't be had: the per-request options of the FastTube HTTP client.
package cn.egame.terminal.net.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;

/** One request's method (HTTP_GET or HTTP_POST) and, for a POST, its form parameters. */
public final class TubeOptions {
    public static final int HTTP_GET = 1;
    public static final int HTTP_POST = 2;

    private final int httpMethod;
    private final List<NameValuePair> postParams;

    private TubeOptions(int httpMethod, List<NameValuePair> postParams) {
        this.httpMethod = httpMethod;
        this.postParams = postParams;
    }

    public int getHttpMethod() {
        return httpMethod;
    }

    /** The form parameters of a POST, never null. */
    public List<NameValuePair> getPostParams() {
        return postParams;
    }

    /** Builds TubeOptions; GET without parameters by default. */
    public static final class Builder {
        private int httpMethod = HTTP_GET;
        private List<NameValuePair> postParams = Collections.emptyList();

        public Builder setHttpMethod(int httpMethod) {
            this.httpMethod = httpMethod;
            return this;
        }

        public Builder setPostParams(List<NameValuePair> params) {
            this.postParams = params == null ? Collections.<NameValuePair>emptyList()
                    : new ArrayList<NameValuePair>(params);
            return this;
        }

        public TubeOptions create() {
            return new TubeOptions(httpMethod, postParams);
        }
    }
}
