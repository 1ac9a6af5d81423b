/*
 * Turns JSON responses from a network request into a TubeResult and passes its contents to a
 * ResultCallback. doInBackground casts the response to a String and reads the top-level "code".
 * The request type given at construction then picks one branch. Some branches add model objects
 * built from "ext" to result.items; others fill result.values with strings. onSuccess casts its
 * argument to TubeResult, so it expects the object doInBackground returns, and forwards items,
 * code and values to the callback. onFailed instead reports code -1, and only when flag is
 * nonzero.
 */
package cn.egame.terminal.sdk.pay.tv.task;

import android.content.Context;

import cn.egame.terminal.net.exception.TubeException;
import cn.egame.terminal.net.listener.StringTubeListener;
import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;
import cn.egame.terminal.sdk.pay.tv.model.AccountInfo;
import cn.egame.terminal.sdk.pay.tv.model.ChargeResult;
import cn.egame.terminal.sdk.pay.tv.model.ChargeType;
import cn.egame.terminal.sdk.pay.tv.model.PayChannel;
import cn.egame.terminal.sdk.pay.tv.model.PayResult;
import cn.egame.terminal.sdk.pay.tv.model.ProductInfo;
import cn.egame.terminal.sdk.pay.tv.model.UserInfoBean;
import cn.egame.terminal.sdk.pay.tv.utils.Logger;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one request, because type and flag are fixed at construction and decide both
 * parsing and failure reporting.
 */
public final class TubeTask
  implements StringTubeListener
{
  private Context context;
  private ResultCallback callback;
  /**
   * Request kind compared in doInBackground; a value matched by no branch, or by an empty one,
   * leaves the result with only its code set.
   */
  private int type;
  /**
   * Read only by onFailed: zero means a network failure never reaches the callback.
   */
  private int flag;

  public TubeTask(Context context, ResultCallback callback, int type, int flag, boolean progressVisible) {
    this.context = context;
    this.callback = callback;
    this.type = type;
    this.flag = flag;
  }

  /**
   * Each branch depends on the server's field names, and the getX calls throw when a field is
   * missing or has the wrong type. Nonzero codes fill values only for types 12 and 48 to 52, plus
   * the post-branch types 16, 62, 63 and 64.
   */
  public final Object doInBackground(Object response) {
    // Shared by every branch; each branch that fills values also stores the array in
    // result.values, otherwise values stays unset for the callback.
    String[] values = null;
    try {
      String str = (String)response;

      Logger.d("TubeTask", "arg0=" + str);
      TubeResult result = new TubeResult(this);
      JSONObject json = new JSONObject(str);
      // optInt returns 0 when "code" is missing or not numeric, so a body like {"ext":{}} with no
      // code takes the success path.
      result.code = json.optInt("code");
      if (result.code == 0) {
        if (this.type == 1) {
          Logger.d("TubeTask", "开始解析了...");
          // Unlike most branches, a missing ext here does not throw but hands null to ProductInfo.
          JSONObject ext = json.optJSONObject("ext");

          ProductInfo product = new ProductInfo(ext);
          result.items.add(product);


        } else if (this.type == 2) {
          Logger.d("TubeTask", "开始解析信息了..." + json.toString());
          // Throws JSONException if ext is not an array; elements that are not objects reach
          // UserInfoBean as null via optJSONObject.
          JSONArray ext = json.getJSONArray("ext");
          int i;
          for (i = 0; i < ext.length(); ++i) {
            JSONObject info = ext.optJSONObject(i);
            UserInfoBean user = new UserInfoBean(info, this.context);
            result.items.add(user);
          }

        }
        else if (this.type == 3 || this.type == 4) {
        } else if (this.type == 5) {
          JSONObject ext = json.getJSONObject("ext");
          AccountInfo account = new AccountInfo(ext);
          result.items.add(account);


        } else if (this.type == 6) {
          JSONObject ext = json.getJSONObject("ext");
          AccountInfo account = new AccountInfo(ext);
          result.items.add(account);


        } else if (this.type == 7) {
          // The object is fetched only to require that ext exists; the result still carries just
          // the code.
          json.getJSONObject("ext");
        } else if (this.type == 8) {
          Logger.d("TubeTask", "用户绑定手机号...");
        } else if (this.type == 40 || this.type == 45 || this.type == 46 || this.type == 41) {
        } else if (this.type == 27) {
          JSONObject ext = json.getJSONObject("ext");
          AccountInfo account = new AccountInfo(ext);
          result.items.add(account);


        } else if (this.type == 9) {
          JSONObject ext = json.getJSONObject("ext");

          values = new String[1];
          // getString throws when balance is absent, aborting the whole parse instead of returning
          // an empty value.
          values[0] = ext.getString("balance");
          result.values = values;

        } else if (this.type == 11) {
          JSONObject ext = json.getJSONObject("ext");
          // optBoolean yields false for a missing or non-boolean field, so such a response reports
          // "false" rather than failing.
          boolean hasCharged = ext.optBoolean("has_charged");

          values = new String[1];
          if (hasCharged) {
            values[0] = "true";
          }
          else {
            values[0] = "false";
          }result.values = values;
        }
        else if (this.type == 12)
        {
          JSONObject ext = json.getJSONObject("ext");
          values = new String[1];

          // Falls back to "0" when the server omits price; on a nonzero code this type instead
          // returns the server text further down.
          values[0] = ext.optString("price", "0");

          result.values = values;
        }
        else if (this.type == 13) {
          JSONObject ext = json.getJSONObject("ext");
          PayChannel channel = new PayChannel(ext);
          result.items.add(channel);


        }
        else if (this.type == 15) {
          JSONObject ext = json.getJSONObject("ext");
          // Stored in result before filling; the (String) casts on opt give null for missing
          // fields but throw ClassCastException if a field arrives as a number, e.g. "phone": 123.
          values = new String[6];
          result.values = values;
          values[0] = (String) ext.opt("bind_id");
          values[1] = (String) ext.opt("card_name");
          values[2] = (String) ext.opt("card_top");
          values[3] = (String) ext.opt("card_last");
          values[4] = (String) ext.opt("phone");
          values[5] = (String) ext.opt("auth_alipay_user_logon_id");
          JSONArray chargeTypes = ext.optJSONArray("charge_types");
          // A missing or empty charge_types array leaves items empty while values is still filled.
          if ((chargeTypes != null) && (chargeTypes.length() > 0)) {
            for (int i = 0; i < chargeTypes.length(); ++i) {
              JSONObject item = chargeTypes.getJSONObject(i);
              ChargeType chargeType = new ChargeType(item);
              // only charge types with status 0 are offered
              if(chargeType.status == 0){
                result.items.add(chargeType);
              }
            }
          }
        }
        else if (this.type == 17) {
          JSONObject ext = json.getJSONObject("ext");
          ChargeResult chargeResult = new ChargeResult(ext);
          result.items.add(chargeResult);


        } else if(this.type == 18)
        {
          JSONObject ext = json.getJSONObject("ext");
          values = new String[2];
          // Both fields are required; either one missing throws from getString.
          values[0] = ext.getString("transactionId");
          values[1] = ext.getString("resultCode");
          result.values = values;
        }
        else if (this.type == 21){
          JSONObject ext = json.getJSONObject("ext");
          values = new String[2];
          values[0] = ext.optString("qrcode_url");
          // optString already returns "" for a missing field, so both entries default to an empty
          // string here.
          values[1] = ext.optString("correlator", "");
          result.values = values;
        }
        else if(this.type == 53){
          JSONObject ext = json.getJSONObject("ext");
          values = new String[2];
          values[0] = ext.optString("qrcode_url");
          values[1] = ext.optString("correlator", "");
          result.values = values;
        }
        else if(this.type == 54){
          JSONObject ext = json.getJSONObject("ext");
          values = new String[2];
          values[0] = ext.optString("auth_alipay_user_logon_id", "");
          values[1] = ext.optString("auth_state", "");
          result.values = values;
        }
        else if(this.type == 56){
          JSONObject ext = json.getJSONObject("ext");
          values = new String[3];
          values[0] = ext.optString("pay_status","");
          values[1] = ext.optString("pay_status_remark","");
          values[2] = ext.optString("correlator" ,"");
          result.values = values;
        }
        else if(this.type == 57){
          JSONObject ext = json.getJSONObject("ext");
          values = new String[1];
          values[0] = ext.optString("cancel_status", "");
          result.values = values;
        }
        else if (this.type == 22)
        {
          JSONObject ext = json.getJSONObject("ext");
          values = new String[1];

          // getBoolean makes charge_success mandatory, whereas type 24 below uses optBoolean and
          // quietly reports "false" when it is absent.
          if(ext.getBoolean("charge_success")){
            values[0] = "true";
          }else{
            values[0] = "false";
          }
          result.values = values;
        }
        else if (this.type == 20)
        {
          JSONObject ext = json.getJSONObject("ext");
          values = new String[1];
          values[0] = ext.optString("resultcode");
          result.values = values;
        }
        else if (this.type == 23)
        {
          JSONObject ext = json.getJSONObject("ext");
          values = new String[2];
          values[0] = ext.optString("valid_code");
          values[1] = ext.optString("tips");
          result.values = values;
        }
        else if (this.type == 24)
        {
          JSONObject ext = json.getJSONObject("ext");
          values = new String[1];

          if(ext.optBoolean("charge_success")){
            values[0] = "true";
          }else{
            values[0] = "false";
          }
          result.values = values;
        }
        else if (this.type == 25)
        {
          JSONObject ext = json.getJSONObject("ext");
          values = new String[1];
          values[0] = ext.optString("result");
          result.values = values;
        }
        else if (this.type == 26)
        {
          JSONObject ext = json.getJSONObject("ext");
          values = new String[1];
          if(ext.optBoolean("main")){
            values[0] = "true";
          }else{
            values[0] = "false";
          }
          result.values = values;
        }
        else if (this.type == 28 || this.type == 42)
        {

        }
        else if (this.type == 43)
        {
          JSONObject ext = json.getJSONObject("ext");
          values = new String[3];
          result.values = values;
          // The one-argument encode uses the platform default charset and turns spaces into "+",
          // so "a b/c" becomes "a+b%2Fc".
          String define_ua = URLEncoder.encode(ext.optString("define_ua"));
          String en_name = ext.optString("en_name");
          // These upgrade fields are read from the top-level object, not from ext, and are not
          // copied into values.
          int upgrade_status = json.optInt("upgrade_status");
          int new_version = json.optInt("new_version");
          String download_url = json.optString("download_url");
          String upgrade_alert = json.optString("upgrade_alert");
          int terminal_id = ext.optInt("terminal_id");
          String channel_code = ext.optString("channel_code");
          values[0] = define_ua;
          values[1] = en_name;
          // optInt gives 0 for a missing terminal_id, so values[2] is then "0".
          values[2] = String.valueOf(terminal_id);
        }
        else if (this.type ==44){
          // Reads two levels down, ext.game_consume; either level missing throws.
          JSONObject ext = json.getJSONObject("ext").getJSONObject("game_consume");
          String consumeId = ext.optString("consume_id");
          String price = ext.optString("price");
          values = new String[2];
          values[0] = consumeId;
          values[1] = price;
          result.values = values;
        }
		    else if(this.type == 47){
        }
        else if (this.type == 29){
          JSONObject ext = json.getJSONObject("ext");
          values = new String[1];
          values[0] = ext.optString("flag");
          result.values = values;
        }
        else if (this.type == 30){
        }
        else if (this.type == 48){
          // ext must be present here: optJSONObject yields null when it is missing, and the
          // following optString call then throws out of doInBackground.
          JSONObject ext = json.optJSONObject("ext");
          values = new String[2];
          result.values = values;
          values[0] = ext.optString("correlator");
          values[1] = ext.optString("sms_confirm");
        }
        else if (this.type == 49 || this.type==50){

        }
        else if (this.type == 51){
          JSONObject ext = json.optJSONObject("ext");
          values = new String[2];
          result.values = values;
          values[0] = ext.optString("correlator");
          values[1] = ext.optString("sms_confirm");
        }

        else if (this.type == 52){
          JSONObject ext = json.optJSONObject("ext");
          values = new String[1];
          result.values = values;
          values[0] = ext.optString("bind_status");
        }
        else if (this.type == 55){
          JSONObject ext = json.optJSONObject("ext");
          values = new String[2];
          result.values = values;
          values[0] = ext.optString("correlator");
          values[1] = ext.optString("imagePath");
        }
        else if (this.type == 59){
          JSONObject ext = json.optJSONObject("ext");
          values = new String[1];
          result.values = values;
          values[0] = ext.optString("charge_success");
        }
        else if (this.type == 60){
          JSONObject ext = json.optJSONObject("ext");
          values = new String[3];
          result.values = values;
          values[0] = ext.optString("provinceIP");
          values[1] = ext.optString("hubei_auth_url");
          values[2] = ext.optString("hubei_auth_param");
        }
        else if (this.type == 61){
          JSONObject ext = json.optJSONObject("ext");
          values = new String[3];
          result.values = values;
          values[0] = ext.optString("user_id");
          values[1] = ext.optString("user_type");
          values[2] = ext.optString("account");
        }
        else if (this.type == 66){

        }
        else if (this.type == 68){
          JSONObject ext = json.optJSONObject("ext");
          values = new String[1];
          // Reads text from the top level; the ext fetched just above is not used by this branch.
          values[0] = json.optString("text");
          result.values = values;
        }
        else if (this.type == 65){

          JSONObject ext = json.optJSONObject("ext");
          values = new String[1];
          result.values = values;
          values[0] = ext.optString("correlator");
        }
        else if (this.type == 67){

          JSONObject ext = json.optJSONObject("ext");
          values = new String[1];
          result.values = values;
          values[0] = ext.optString("correlator");
        }
        else if (this.type == 69){

          JSONObject ext = json.optJSONObject("ext");
          values = new String[5];
          result.values = values;
          values[0] = ext.optString("app_code");
          values[1] = ext.optString("trade_id");
          values[2] = ext.optString("product_name");
          values[3] = ext.optString("notify_url");
          values[4] = ext.optString("fee");
        }
        else if (this.type == 70){

          JSONObject ext = json.optJSONObject("ext");
          values = new String[3];
          result.values = values;
          values[0] = ext.optString("resultcode");
          values[1] = ext.optString("resultmsg");
          values[2] = ext.optString("responseTime");
        }
        else if (this.type == 71){
          JSONObject ext = json.optJSONObject("ext");
          values = new String[2];
          result.values = values;
          values[0] = ext.optString("correlator");
          values[1] = ext.optString("order_url");
        }
        else if (this.type == 73){
          JSONObject ext = json.optJSONObject("ext");
          values = new String[1];
          result.values = values;
          values[0] = ext.optString("is_payed");
        }
        else if (this.type == 74){


          JSONObject ext = json.getJSONObject("ext");
          PayResult payResult = new PayResult(ext);
          result.items.add(payResult);


        }
        else if (this.type == 76){
          JSONObject ext = json.getJSONObject("ext");
          values = new String[2];
          values[0] = ext.optString("result_code");
          values[1] = ext.optString("result_msg");
          result.values = values;
        }
      } else {
        //不为0

        if (this.type == 50) {
          // For these types the single value is the server's message on failure, so a caller reads
          // values[0] differently depending on the code it receives.
          String text = json.optString("text");
          values = new String[1];
          values[0] = text;
          result.values = values;
        }else if (this.type == 51) {
          String text = json.optString("text");
          values = new String[1];
          values[0] = text;
          result.values = values;
        }else if (this.type == 48) {
          String text = json.optString("text");
          values = new String[1];
          values[0] = text;
          result.values = values;
        }
        else if (this.type == 52) {
          String text = json.optString("text");
          values = new String[1];
          values[0] = text;
          result.values = values;
        }
        else if (this.type == 49) {
          String text = json.optString("text");
          values = new String[1];
          values[0] = text;
          result.values = values;
        }
        else if (this.type == 12)
        {
          // Type 12 reports price on success and the message on failure, both in values[0].
          String text = json.optString("text");
          values = new String[1];
          values[0] = text;
          result.values = values;

        }
      }
      // Types 63, 62, 64 and 16 are checked after the code branch, so they fill values whatever
      // code the server sent, except that an error without ext leaves 62, 64 and 16 with just the
      // code. Type 63 keeps code as text, so a code of 0 gives "0".
      if(this.type == 63){
        values = new String[2];
        result.values = values;
        values[0] = json.optString("code");
        values[1] = json.optString("text");

      }
      // The has("ext") test lets an error response that still carries ext be parsed like a
      // success.
      if(this.type == 62 && (result.code == 0 || json.has("ext"))){
        JSONObject ext = json.optJSONObject("ext");
        values = new String[2];
        result.values = values;
        values[0] = ext.optString("correlator");
        values[1] = ext.optString("send_desc");

      }
      if(this.type == 64 && (result.code == 0 || json.has("ext"))){
        values = new String[3];
        result.values = values;
        JSONObject ext = json.getJSONObject("ext");

        // Same opt-and-cast pattern as type 15: missing fields give null, non-string values throw.
        values[0] = (String) ext.opt("invalidtime");
        values[1] = (String) ext.opt("resultmsg");
        values[2] = (String) ext.opt("resultcode");

      }
      if(this.type == 16 && (result.code == 0 || json.has("ext"))){
        JSONObject ext = json.getJSONObject("ext");
        values = new String[1];

        values[0] = ext.optString("resultcode");
        result.values = values;

      }
      // Any exception above, including JSONException, ClassCastException or one thrown by a model
      // constructor, skips this return.
      return result;
    } catch (Throwable throwable) {
      // rethrow never returns; the throw keyword only satisfies the compiler, and the original
      // throwable leaves unchanged, without wrapping.
      throw rethrow(throwable);
    }

  }

  /**
   * A fresh TubeResult is used, so items and values carry nothing parsed from any response.
   */
  public final void onFailed(TubeException e) {
    Logger.d("TubeTask", "onFailed");
    TubeResult result = new TubeResult(this);
    result.code = -1;

    if (this.flag != 0)
      try {
        // Callback exceptions are logged and swallowed so they cannot escape into the network
        // listener.
        this.callback.onResult(result.items, result.code, result.values);
      } catch (Exception exception) {
        Logger.erro(exception);
      }
  }

  public final void onSuccess(Object response)
  {
    // The callback runs for every code, success or error, so it must check code itself before
    // trusting items or values.
    TubeResult result = (TubeResult)response;
    try {
      this.callback.onResult(result.items, result.code, result.values);
    } catch (Exception exception) {
      Logger.erro(exception);
    }
  }

  // Rethrows any throwable, including checked ones, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is erased, so the cast performs no runtime check and the caller infers T as an unchecked
    // type, letting checked exceptions through undeclared.
    throw (T) thrown;
  }

}
