/*
 * Runs two blocking HTTP calls on an AsyncTask worker: a user lookup, then a balance lookup sent
 * with that user's id and the common params. Each reply is parsed by a throwaway TubeTask. The
 * merged TubeResult goes back to the main thread, where onPostExecute hands its items, code and
 * values to the callback, turning a null result into code -1. read is the shared transport and is
 * also used by PayCheckTask.
 */
package cn.egame.terminal.sdk.pay.tv.task;

import android.content.Context;
import android.os.AsyncTask;

import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;
import cn.egame.terminal.sdk.pay.tv.common.OrderParamsBuilder;
import cn.egame.terminal.sdk.pay.tv.model.UserInfoBean;
import cn.egame.terminal.sdk.pay.tv.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Looks up the user of this box's equip code (type 2), then that user's Aidou balance (type 9), off
 * the main thread, and answers the callback once: the users in items, the balance in values[0]. A
 * transport failure or an answer that does not parse gives code -1; a nonzero server code is passed
 * on (then without the balance).
 */
public final class BalanceQueryTask extends AsyncTask<String, Void, TubeResult>
{
  private final Context context;
  // true when the pay flow asks (EgameTvPayCore), false for the screens; the lookup is the same
  private final boolean forPay;
  private final ResultCallback callback;

  public BalanceQueryTask(Context context, boolean forPay, ResultCallback callback) {
    this.context = context;
    this.forPay = forPay;
    this.callback = callback;
  }

  @Override
  protected TubeResult doInBackground(String... args) {
    try {
      TubeResult users = parse(2, read(OrderParamsBuilder.buildUserInfoUrl(context), null));
      // Stops after the first call when the code is nonzero or no user came back, and the callback
      // gets that first result as it is.
      if (users.code != 0 || users.items.isEmpty()) {
        return users;
      }
      // Only the first user is used; the cast relies on type 2 filling items with UserInfoBean
      // objects.
      UserInfoBean user = (UserInfoBean) users.items.get(0);
      List<NameValuePair> params = new ArrayList<NameValuePair>();
      params.add(new BasicNameValuePair("user_id", String.valueOf(user.getId())));
      // When the common params are null, only user_id is sent.
      List<NameValuePair> common = OrderParamsBuilder.getCommonParams(context);
      if (common != null) {
        params.addAll(common);
      }
      TubeResult balance = parse(9, read(OrderParamsBuilder.getAidouBalanceUrl(), params));
      // The users are appended after any balance items, so the callback finds the user in items
      // and the balance in values.
      balance.items.addAll(users.items);
      return balance;
    } catch (Exception e) {
      // IO errors, non-2xx answers and bodies that TubeTask can't parse
      Logger.erro(e);
      return null;
    }
  }

  @Override
  protected void onPostExecute(TubeResult result) {
    try {
      if (result == null) {
        // Passes an empty list rather than null, so callbacks can walk items without a null check;
        // values is null here.
        callback.onResult(new ArrayList(), -1, (Object[]) null);
      } else {
        callback.onResult(result.items, result.code, (Object[]) result.values);
      }
    } catch (Exception e) {
      Logger.erro(e);
    }
  }

  private TubeResult parse(int type, String body) {
    // Calls doInBackground directly on the current thread, so no second AsyncTask starts and
    // TubeTask is used only as a parser.
    return (TubeResult) new TubeTask(context, null, type, -1, false).doInBackground(body);
  }

  // Blocking GET (form == null) or form POST; the body as UTF-8 text, IOException unless 2xx.
  static String read(String url, List<NameValuePair> form) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    // A 15 s limit on both connect and read, so a stalled server ends in an IOException instead of
    // holding the worker.
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(15000);
    try {
      if (form != null) {
        StringBuilder body = new StringBuilder();
        for (NameValuePair pair : form) {
          // A null value is sent as an empty field, e.g. user_id= .
          String value = pair.getValue() == null ? "" : pair.getValue();
          // Pairs are joined with & and each name and value is URL-encoded as UTF-8; for example,
          // a=1 and b="x y" become a=1&b=x+y.
          body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(pair.getName(), "UTF-8"))
              .append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = conn.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
      }
      int status = conn.getResponseCode();
      // Integer division keeps only the hundreds digit: 200 and 204 pass, while 302 and 500 throw.
      if (status / 100 != 2) {
        throw new IOException("HTTP " + status + " from " + url);
      }
      InputStream in = conn.getInputStream();
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int n;
      while ((n = in.read(chunk)) != -1) {
        buf.write(chunk, 0, n);
      }
      in.close();
      return new String(buf.toByteArray(), "UTF-8");
    } finally {
      // Runs on every path, including the throw for a non-2xx status.
      conn.disconnect();
    }
  }
}
