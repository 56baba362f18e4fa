/*
 * Runs WeChat sign-in for a Capacitor app. load() or, failing that, signIn() reads the app ID,
 * registers an IWXAPI and binds this instance to WeChatBridge. signIn() then stores the expected
 * state, sends a SendAuth request and parks the call in a static slot. The callback activity
 * reaches handleWxResp() through WeChatBridge.dispatch, and handleWxResp() takes the parked call,
 * compares the returned state with the stored one, and resolves or rejects. A second signIn() is
 * turned away while one is still waiting.
 */
package space.zalrilin.app;

import android.content.Intent;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Capacitor 微信登录插件。
 *
 * <p>调用顺序：Plugin -> 注册 IWXAPI 实例 -> sendReq -> 微信 App 拉起授权 ->
 * 微信回调到 {@code space.zalrilin.app.wxapi.WXEntryActivity} -> 该 Activity 通过
 * {@link WeChatBridge#dispatch(BaseResp)} 转发 -> {@link #handleWxResp(BaseResp)} resolve/reject。
 *
 * <p>参数：
 * - state?: string  (CSRF 防护；缺省使用随机值)
 *
 * <p>返回（成功）:
 *   { code: string, state: string, errCode: 0, errStr: string, type: number }
 * <p>返回（拒绝/失败）:
 *   reject(message, code, data)，data 中含 errCode/errStr
 */
@CapacitorPlugin(name = "WeChatLogin")
public class WeChatLoginPlugin extends Plugin {

  private static final String TAG = "WeChatLoginPlugin";
  /** 字符串资源中 AppID 的名称。 */
  private static final String WX_APP_ID_KEY = "wechat_app_id";
  /**
   * Shared source for generated state values when the caller passes none.
   */
  private static final SecureRandom STATE_RANDOM = new SecureRandom();

  /**
   * Created once a valid app ID is found, either in load() or lazily in signIn(); stays null while
   * no ID is configured.
   */
  private IWXAPI wxApi;
  /** 当前正在等待 WXEntryActivity 回调的 PluginCall */
  private static final AtomicReference<PluginCall> PENDING_CALL = new AtomicReference<>(null);

  @Override
  public void load() {
    super.load();
    String appId = readWeChatAppId();
    if (appId == null || appId.isEmpty()) {
      // 不抛错；调用 signIn 时再 reject
      Log.w(TAG, "WECHAT_APP_ID 未配置，signIn() 将直接 reject");
      return;
    }
    wxApi = WXAPIFactory.createWXAPI(getContext(), appId, true);
    wxApi.registerApp(appId);
    // 由 WXEntryActivity 回调驱动 PluginCall resolve/reject
    WeChatBridge.bind(this);
  }

  @PluginMethod
  public void signIn(PluginCall call) {
    // The slot is filled only after sendReq succeeds, so this rejects a new call while an earlier
    // one still waits for its callback.
    if (PENDING_CALL.get() != null) {
      call.reject("已有微信登录正在进行中");
      return;
    }
    String appId = readWeChatAppId();
    if (appId == null || appId.isEmpty()) {
      call.reject("wechatAppIdMissing", new Exception("WECHAT_APP_ID 未配置"));
      return;
    }
    // Covers an ID that was missing at load() but is readable now, and also binds the bridge so
    // the callback can reach this instance.
    if (wxApi == null) {
      // load() 时若因配置缺失跳过，这里补上
      wxApi = WXAPIFactory.createWXAPI(getContext(), appId, true);
      wxApi.registerApp(appId);
      WeChatBridge.bind(this);
    }
    if (!wxApi.isWXAppInstalled()) {
      call.reject("wechatNotInstalled", new Exception("未安装微信"));
      return;
    }
    // An absent or empty state is replaced by a random one: 130 random bits in base 32, at most 26
    // characters.
    String userState = call.getString("state");
    if (userState == null || userState.isEmpty()) {
      userState = newRandomState();
    }
    SendAuth.Req req = new SendAuth.Req();
    req.scope = "snsapi_userinfo";
    req.state = userState;
    // Stored before sending so the callback, arriving through another activity, has a value to
    // compare against.
    WeChatBridge.setExpectedState(userState);
    if (wxApi.sendReq(req)) {
      // The call is parked only when sendReq returns true; on false it is rejected at once and the
      // slot stays empty.
      PENDING_CALL.set(call);
      // 等待 WXEntryActivity 回调后再 resolve/reject
      notifyListeners("wechatAuthStarted", new JSObject().put("state", userState));
    } else {
      call.reject("sendReqFailed", new Exception("IWXAPI.sendReq 返回 false"));
    }
  }

  /** 由 WXEntryActivity 在微信回调时调用，解析后 resolve/reject。 */
  public void handleWxResp(BaseResp resp) {
    // getAndSet empties the slot as it takes the call, so a duplicate or late callback finds null
    // and is dropped rather than settling the same call twice.
    PluginCall call = PENDING_CALL.getAndSet(null);
    if (call == null) {
      Log.w(TAG, "收到微信回调但无等待中的 PluginCall，丢弃");
      return;
    }
    // errCode, errStr and type are filled before any branch so every reject that passes data
    // carries them; a null errStr becomes "".
    JSObject data = new JSObject();
    int errCode = resp.errCode;
    data.put("errCode", errCode);
    data.put("errStr", resp.errStr == null ? "" : resp.errStr);
    data.put("type", resp.getType());
    if (resp instanceof SendAuth.Resp) {
      SendAuth.Resp authResp = (SendAuth.Resp) resp;
      data.put("state", authResp.state == null ? "" : authResp.state);
      // 与原发 state 比对；不匹配则 reject
      if (authResp.state == null || !authResp.state.equals(WeChatBridge.getExpectedState())) {
        call.reject("stateMismatch", new Exception("state 不匹配，可能存在 CSRF"));
        return;
      }
      // Success needs both ERR_OK and a non-null code; ERR_OK with a null code falls through to
      // wechatFailed.
      if (errCode == BaseResp.ErrCode.ERR_OK && authResp.code != null) {
        data.put("code", authResp.code);
        call.resolve(data);
      } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
        call.reject("userCancelled", new Exception("用户取消授权"), data);
      } else if (errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
        call.reject("authDenied", new Exception("用户拒绝授权"), data);
      } else {
        call.reject("wechatFailed", new Exception("errCode=" + errCode + " errStr=" + resp.errStr), data);
      }
    } else {
      // 其他 BaseResp 类型：仅按 errCode 透传
      if (errCode == BaseResp.ErrCode.ERR_OK) {
        // Non-auth responses get no state check; only errCode decides the outcome.
        call.resolve(data);
      } else {
        call.reject("wechatFailed", new Exception("errCode=" + errCode), data);
      }
    }
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    // 微信回调通过 WXEntryActivity -> WeChatBridge.dispatch -> handleWxResp 走，不在此处理。
  }

  @Override
  protected void handleOnDestroy() {
    // Passing this lets the bridge clear its reference only while this instance is still the bound
    // one, so a newer binding survives.
    WeChatBridge.unbind(this);
  }

  /** 先读 BuildConfig.WECHAT_APP_ID，未配置时再读字符串资源；都无效时返回空串。 */
  private String readWeChatAppId() {
    String value;
    try {
      // Reflection reads WECHAT_APP_ID from BuildConfig under the package name; a missing class or
      // field, or a non-String value, yields "".
      Object field = Class.forName(getContext().getPackageName() + ".BuildConfig")
          .getField("WECHAT_APP_ID").get(null);
      value = field instanceof String ? (String) field : "";
    } catch (Throwable ignored) {
      value = "";
    }
    if (!isConfiguredWeChatAppId(value)) {
      try {
        // getIdentifier returns 0 when no string resource named wechat_app_id exists, and value is
        // then left as it was.
        int stringId = getContext().getResources().getIdentifier(
            WX_APP_ID_KEY,
            "string",
            getContext().getPackageName()
        );
        if (stringId != 0) {
          value = getContext().getString(stringId);
        }
      } catch (Throwable ignored) {
      }
    }
    // Checked again because the resource value may be invalid too; a valid value is trimmed, so "
    // wxabc " comes back as "wxabc".
    return isConfiguredWeChatAppId(value) ? value.trim() : "";
  }

  private static String newRandomState() {
    // Radix 32 uses 5 bits per digit, so 130 bits give up to 26 digits; leading zero bits make the
    // string shorter.
    return new BigInteger(130, STATE_RANDOM).toString(32);
  }

  private static boolean isConfiguredWeChatAppId(String value) {
    if (value == null) return false;
    String trimmed = value.trim();
    if (trimmed.isEmpty()) return false;
    // After trimming, values starting with REPLACE_ or containing XXXX are refused, and only IDs
    // starting with wx are accepted.
    if (trimmed.startsWith("REPLACE_")) return false;
    if (trimmed.contains("XXXX")) return false;
    return trimmed.startsWith("wx");
  }
}
