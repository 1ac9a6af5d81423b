// Stand-in for a server that can't be had: the egame billing and sign-in server the SDK talks to,
// answering each request from its params and a little in-memory state.
package cn.egame.terminal.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-process stand-in for the egame server on 127.0.0.1 (a free port). Every payment outcome is
 * unpaid until a test sets {@link #paid}, a balance, or authorises an Alipay account. It also
 * answers as an HTTP proxy (see {@link #useAsProxy()}), matching on the absolute URI's path.
 */
public final class EgameServer implements HttpHandler {
    /** A user, created on first lookup of its equip code. */
    public static final class User {
        public volatile int id;
        public volatile String name, phone, token, password;
        public volatile int status;
        public volatile int balance;
    }

    /** An Aidou transaction, open until paid or cancelled. */
    private static final class Tx {
        User user;
        int amount;
    }

    /** A plain 16 x 16 grey PNG, served as every QR code image. */
    private static final byte[] QR_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAAAAAA6mKC9AAAAD0lEQVR4nGNwQAMMI1sAAAMOQAG9SSIzAAAAAElFTkSuQmCC");

    /** Whether payments succeed; false by default, so every payment outcome is unpaid. */
    public volatile boolean paid;
    /** The bound Alipay account, null when none is bound. */
    public volatile String boundAccount;
    /** Path and query of every request received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Set<String> alipayOrders = new HashSet<String>();
    private final Map<String, Tx> transactions = new HashMap<String, Tx>();
    private final Random random = new Random();
    private HttpServer server;
    private String lastSmsCode;
    private boolean authRefused;
    private boolean proxySet;
    private int nextUserId = 1001;
    private int seq;

    private EgameServer() {
    }

    /** Starts a server on 127.0.0.1 on a free port. */
    public static EgameServer start() {
        EgameServer s = new EgameServer();
        try {
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.server.createContext("/", s);
        s.server.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        if (proxySet) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            proxySet = false;
        }
    }

    /** Points the JVM's HTTP proxy at this server, so fixed hosts in the code reach it. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        proxySet = true;
    }

    /** The user of this equip code, created (status 0, no phone, no password) if absent. */
    public synchronized User user(String equipCode) {
        User u = users.get(equipCode);
        if (u == null) {
            u = new User();
            u.id = nextUserId++;
            u.name = "tv" + u.id;
            u.phone = "";
            u.token = Long.toHexString(random.nextLong() | Long.MIN_VALUE);
            users.put(equipCode, u);
        }
        return u;
    }

    public synchronized String smsCode(String sessionId) {
        return smsCodes.get(sessionId);
    }

    public synchronized String lastSmsCode() {
        return lastSmsCode;
    }

    /** Ends the pending authorisation with this account, which becomes the bound one. */
    public synchronized void authorise(String account) {
        authRefused = false;
        boundAccount = account;
    }

    public synchronized void refuseAuth() {
        authRefused = true;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = String.valueOf(uri.getPath());
        requests.add(uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        try {
            Map<String, String> p = parse(uri.getRawQuery());
            Scanner body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
            p.putAll(parse(body.hasNext() ? body.next() : null));
            Object reply;
            synchronized (this) {
                reply = path.startsWith("/api/v1/") ? answer(path.substring(7), p, ex) : null;
            }
            if (reply == null) {
                send(ex, 404, null, null);
            } else if (reply instanceof byte[]) {
                send(ex, 200, "image/png", (byte[]) reply);
            } else {
                send(ex, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    /** The answer for a path below /api/v1 (JSON or PNG bytes), null if unknown. Runs under the lock. */
    private Object answer(String path, Map<String, String> p, HttpExchange ex) throws Exception {
        JSONObject ext = new JSONObject();
        User u;
        Tx tx;
        switch (path) {
            case "/tv/session":
                return ok(ext.put("provinceIP", ex.getRemoteAddress().getAddress().getHostAddress())
                        .put("hubei_auth_url", "").put("hubei_auth_param", ""));
            case "/tv/ua":
                String ua = get(p, "channel_code") + "-EGAME-" + get(p, "model") + "-" + get(p, "reso");
                return ok(ext.put("define_ua", ua).put("en_name", get(p, "model"))
                        .put("terminal_id", 1000 + Math.abs(ua.hashCode() % 9000))
                        .put("channel_code", get(p, "channel_code")));
            case "/user/equip":
                if (get(p, "equip_code").isEmpty()) {
                    return fail(-2, "no equip_code");
                }
                u = user(p.get("equip_code"));
                return reply(0, "ok", new JSONArray().put(new JSONObject().put("id", u.id).put("name", u.name)
                        .put("phone", u.phone).put("status", u.status).put("access_token", u.token)));
            case "/aidou/balance":
                u = find(p.get("user_id"), null);
                return u == null ? fail(-2, "no such user") : ok(ext.put("balance", String.valueOf(u.balance)));
            case "/charge/tv/order":
                int money = toInt(p.get("money"));
                if (money <= 0) {
                    return fail(-2, "invalid money");
                }
                return ok(ext.put("price", String.valueOf(money)).put("correlator", newId("EG")));
            case "/charge/tv/sms/code":
                if (!get(p, "phone").matches("\\d{11}")) {
                    return fail(-105, "unsupported phone number");
                }
                String session = newId("S");
                issueCode(session);
                return ok(ext.put("correlator", session));
            case "/charge/tv/sms/pay":
                String code = smsCodes.get(p.get("session_id"));
                if (code == null || !code.equals(p.get("sms_code"))) {
                    return fail(-3, "wrong code");
                }
                return paid ? ok(ext) : fail(-2, "not paid");
            case "/charge/tv/sms/resend":
                if (!smsCodes.containsKey(p.get("session_id"))) {
                    return fail(-2, "no such session");
                }
                issueCode(p.get("session_id"));
                return ok(ext.put("correlator", p.get("session_id")));
            case "/aidou/transaction":
                u = find(p.get("user_id"), null);
                int amount = toInt(p.get("aidou_num"));
                if (u == null || amount <= 0) {
                    return fail(-2, "bad user_id or aidou_num");
                }
                tx = new Tx();
                tx.user = u;
                tx.amount = amount;
                String txId = newId("T");
                transactions.put(txId, tx);
                return ok(ext.put("transactionId", txId).put("resultCode", "0"));
            case "/aidou/pay":
                tx = transactions.get(p.get("transaction_id"));
                if (tx == null || tx.user.balance < tx.amount) {
                    return fail(-2, tx == null ? "no such transaction" : "balance not enough");
                }
                tx.user.balance -= tx.amount;
                transactions.remove(p.get("transaction_id"));
                return ok(ext.put("resultcode", "0"));
            case "/aidou/cancel":
                transactions.remove(p.get("check_code"));
                return ok(ext.put("charge_success", paid));
            case "/user/password":
                u = find(null, p.get("access_token"));
                if (u == null || get(p, "password").isEmpty()) {
                    return fail(-2, "bad access_token or password");
                }
                u.password = p.get("password");
                u.status = 2;
                return ok(ext.put("id", u.id).put("name", u.name).put("status", u.status));
            case "/user/phone":
                u = find(p.get("user_id"), null);
                if (u == null || !get(p, "mobile_phone").matches("\\d{11}")) {
                    return fail(-2, "bad user_id or mobile_phone");
                }
                u.phone = p.get("mobile_phone");
                return ok(ext);
            case "/alipay/qrcode.png":
                return alipayOrders.contains(p.get("correlator")) ? QR_PNG : null;
            case "/alipay/qrcode":
                String correlator = newId("A");
                alipayOrders.add(correlator);
                String host = ex.getRequestHeaders().getFirst("Host");
                String base = host == null ? url() : "http://" + host;
                return ok(ext.put("qrcode_url", base + "/api/v1/alipay/qrcode.png?correlator=" + correlator)
                        .put("correlator", correlator));
            case "/alipay/auth_state":
                String state = authRefused ? "2" : boundAccount != null ? "1" : "0";
                return ok(ext.put("auth_alipay_user_logon_id", boundAccount == null ? "" : boundAccount)
                        .put("auth_state", state));
            case "/alipay/pay":
                if (boundAccount == null) {
                    return ok(ext.put("pay_status", "0").put("pay_status_remark", "no Alipay account bound")
                            .put("correlator", ""));
                }
                String order = newId("A");
                alipayOrders.add(order);
                return ok(ext.put("pay_status", "1").put("pay_status_remark", "accepted").put("correlator", order));
            case "/alipay/order_state":
                String payed = !alipayOrders.contains(p.get("correlator")) ? "-1" : paid ? "1" : "0";
                return ok(ext.put("is_payed", payed));
            case "/alipay/unbind":
                String cancel = boundAccount != null ? "1" : "0";
                boundAccount = null;
                return ok(ext.put("cancel_status", cancel));
            case "/alipay/bound":
                return ok(ext.put("auth_alipay_user_logon_id", boundAccount));
            case "/charge/tv/iptv/guangdong/check_request":
                return ok(ext.put("result", get(p, "userToken").isEmpty() ? "0" : "1"));
            default:
                return null;
        }
    }

    private void issueCode(String session) {
        lastSmsCode = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(session, lastSmsCode);
    }

    /** The user with this id or this access token, null if none. */
    private User find(String id, String token) {
        for (User u : users.values()) {
            if (String.valueOf(u.id).equals(id) || u.token.equals(token)) {
                return u;
            }
        }
        return null;
    }

    private String newId(String prefix) {
        return prefix + System.currentTimeMillis() + (++seq);
    }

    private static JSONObject ok(Object ext) throws Exception {
        return reply(0, "ok", ext);
    }

    private static JSONObject fail(int code, String text) throws Exception {
        return reply(code, text, new JSONObject());
    }

    private static JSONObject reply(int code, String text, Object ext) throws Exception {
        return new JSONObject().put("code", code).put("text", text).put("ext", ext);
    }

    private static String get(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Parses a query string or form body (UTF-8 URL-encoded). */
    private static Map<String, String> parse(String s) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        if (s == null) {
            return m;
        }
        for (String pair : s.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                m.put(URLDecoder.decode(k, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
        ex.close();
    }
}
