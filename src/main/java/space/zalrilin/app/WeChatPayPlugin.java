/*
 * Takes a WeChat Pay request from JavaScript and, without contacting WeChat, logs appId and
 * prepayId and resolves with errCode 0, errStr "mock_ok" and mock true.
 */
package space.zalrilin.app;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 占位版微信支付插件。
 *
 * 只注册 Capacitor.Plugins.WeChatPay，pay() 不拉起微信，直接返回 mock 结果。
 */
@CapacitorPlugin(name = "WeChatPay")
public class WeChatPayPlugin extends Plugin {

  private static final String TAG = "WeChatPayPlugin";

  @PluginMethod
  public void pay(PluginCall call) {
    String appId = call.getString("appId");
    String prepayId = call.getString("prepayId");

    // Only presence is checked; empty strings still reach the mock result.
    if (appId == null || prepayId == null) {
      call.reject("缺少 appId 或 prepayId");
      return;
    }

    Log.i(TAG, "pay request appId=" + appId + " prepayId=" + prepayId);

    // mock 结果，未真正调用微信支付
    JSObject result = new JSObject();
    result.put("errCode", 0);
    result.put("errStr", "mock_ok");
    result.put("mock", true);
    call.resolve(result);
  }
}
