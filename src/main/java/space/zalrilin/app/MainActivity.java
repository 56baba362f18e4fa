/*
 * Hosts the app's web code in a Capacitor BridgeActivity and gives it the WeChat login and pay
 * plugins.
 */
package space.zalrilin.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // 插件须在 super.onCreate 创建 Bridge 之前注册
    registerPlugin(WeChatLoginPlugin.class);
    registerPlugin(WeChatPayPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
