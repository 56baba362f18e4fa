/*
 * Receives WeChat OpenSDK callbacks: onCreate and onNewIntent read the app ID and pass the intent
 * to IWXAPI.handleIntent, which calls back onReq or onResp. onResp forwards only SendAuth
 * responses to WeChatBridge.dispatch, where the bound login plugin settles its call, and finishes
 * the activity whatever happens. The app ID lookup repeats the plugin's: BuildConfig first, then
 * the wechat_app_id string resource.
 */
package space.zalrilin.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import space.zalrilin.app.WeChatBridge;

/**
 * 微信 OpenSDK 的回调入口。微信 App 在用户确认授权（或取消）后会拉起本 Activity。
 *
 * <p>包路径固定：{@code <applicationId>/wxapi/WXEntryActivity}。
 * 本 Activity 只负责把授权类 BaseResp 投递给 {@link WeChatBridge}，处理完即关闭。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

  private static final String TAG = "WXEntryActivity";
  private IWXAPI wxApi;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String appId = readWeChatAppId();
    // Without a valid ID there is no IWXAPI to decode the intent, so the activity closes at once
    // and wxApi stays null.
    if (appId == null || appId.isEmpty()) {
      Log.e(TAG, "WECHAT_APP_ID missing, cannot handle WeChat callback");
      finish();
      return;
    }
    wxApi = WXAPIFactory.createWXAPI(this, appId, false);
    wxApi.handleIntent(getIntent(), this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent() on the newest callback intent; wxApi is null only when onCreate
    // ended early.
    setIntent(intent);
    if (wxApi != null) {
      wxApi.handleIntent(intent, this);
    }
  }

  @Override
  public void onReq(BaseReq baseReq) {
    // 只打印，不处理
    Log.d(TAG, "onReq type=" + baseReq.getType());
  }

  @Override
  public void onResp(BaseResp baseResp) {
    try {
      int type = baseResp.getType();
      Log.i(TAG, "onResp type=" + type + " errCode=" + baseResp.errCode);
      // Only auth responses reach the bridge; other types are logged and dropped.
      if (type == ConstantsAPI.COMMAND_SENDAUTH) {
        // 仅处理授权类回调
        WeChatBridge.dispatch(baseResp);
      } else {
        Log.w(TAG, "ignore non-auth callback type=" + type);
      }
    } catch (Throwable t) {
      // Exceptions from the plugin's handler stop here and are only logged, so the finally block
      // still closes the activity.
      Log.e(TAG, "handle WeChat callback failed", t);
    } finally {
      // 即便回调异常也要关闭本 Activity
      finish();
    }
  }

  /** 先读 BuildConfig.WECHAT_APP_ID，未配置时再读字符串资源；都无效时返回空串。 */
  private String readWeChatAppId() {
    String value;
    try {
      Object field = Class.forName(getPackageName() + ".BuildConfig").getField("WECHAT_APP_ID").get(null);
      value = field instanceof String ? (String) field : "";
    } catch (Throwable ignored) {
      value = "";
    }
    if (!isConfiguredWeChatAppId(value)) {
      try {
        int stringId = getResources().getIdentifier("wechat_app_id", "string", getPackageName());
        if (stringId != 0) {
          value = getString(stringId);
        }
      } catch (Throwable ignored) {
      }
    }
    // Returns a trimmed valid ID or "", which onCreate tests for emptiness.
    return isConfiguredWeChatAppId(value) ? value.trim() : "";
  }

  private static boolean isConfiguredWeChatAppId(String value) {
    if (value == null) return false;
    String trimmed = value.trim();
    if (trimmed.isEmpty()) return false;
    if (trimmed.startsWith("REPLACE_")) return false;
    if (trimmed.contains("XXXX")) return false;
    return trimmed.startsWith("wx");
  }
}
