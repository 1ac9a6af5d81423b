// Stand-in for outside code that can't be had: the FastTube HTTP client the SDK calls, written here
// from its callers as a small client over HttpURLConnection.
package cn.egame.terminal.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.egame.terminal.net.core.TubeConfig;
import cn.egame.terminal.net.core.TubeOptions;
import cn.egame.terminal.net.exception.TubeException;
import cn.egame.terminal.net.listener.StringTubeListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.NameValuePair;

/**
 * A small HTTP client: each request runs on a background thread through HttpURLConnection (which
 * honours the JVM's proxy settings), the listener's doInBackground turns the body text into a
 * result there, and onSuccess or onFailed then runs on the main looper.
 */
public final class FastTube {
    private static final String TAG = "FastTube";
    private static final int TIMEOUT_MS = 15000;
    private static final FastTube INSTANCE = new FastTube();

    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "FastTube");
            t.setDaemon(true);
            return t;
        }
    });
    private volatile TubeConfig config = new TubeConfig.Builder().create();

    private FastTube() {
    }

    public static FastTube getInstance() {
        return INSTANCE;
    }

    public void init(TubeConfig config) {
        if (config != null) {
            this.config = config;
        }
    }

    /** Sends the request (GET unless opts says POST) and reports to the listener as described above. */
    public void getString(final String url, final TubeOptions opts, final StringTubeListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Object result = listener.doInBackground(fetch(url, opts));
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(result);
                        }
                    });
                } catch (Throwable t) {
                    final TubeException e = t instanceof TubeException ? (TubeException) t : new TubeException(t);
                    if (config.isDebugable()) {
                        Log.d(TAG, "failed " + url + ": " + t);
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailed(e);
                        }
                    });
                }
            }
        });
    }

    private String fetch(String url, TubeOptions opts) throws IOException, TubeException {
        boolean post = opts != null && opts.getHttpMethod() == TubeOptions.HTTP_POST;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            if (post) {
                byte[] form = formEncode(opts.getPostParams()).getBytes("UTF-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(form.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(form);
                } finally {
                    out.close();
                }
            }
            int status = conn.getResponseCode();
            if (config.isDebugable()) {
                Log.d(TAG, (post ? "POST " : "GET ") + url + " -> " + status);
            }
            if (status < 200 || status > 299) {
                throw new TubeException("HTTP " + status + " for " + url);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    body.write(buf, 0, n);
                }
                return body.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String formEncode(List<NameValuePair> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair p : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
