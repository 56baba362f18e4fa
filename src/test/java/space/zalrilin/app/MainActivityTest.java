/*
 * Drives MainActivity under Robolectric the way its web code and the WeChat app would reach it.
 * Each test posts JSON messages into the WebView's androidBridge interface and reads back the last
 * JavaScript the bridge evaluated. Setup gives the WebView a package and installs the WeChat stub
 * before the activity is built. WeChat's side is played by reading the SendAuth.Req the plugin
 * started and answering through WXEntryActivity.
 */
package space.zalrilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import space.zalrilin.app.stubs.ShadowServiceWorkerController;
import space.zalrilin.app.stubs.WeChatApp;
import space.zalrilin.app.wxapi.WXEntryActivity;

/** Runs the app as the web code and the WeChat app reach it: bridge messages and WeChat's answers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {

  private Application app;
  private ActivityController<MainActivity> main;
  private Bridge bridge;
  /**
   * Numbers the calls of one test as c1, c2 and so on, in call order; each test gets a new
   * instance, so the numbering starts again.
   */
  private int callbackId;

  @Before
  public void startApp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Sets a current WebView package with a version string, so code that reads the installed
    // WebView finds one.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // The stub must be installed before the activity starts; rejectsWithoutWeChat removes it
    // again.
    WeChatApp.install(app);
    // setup() runs onCreate, which registers both plugins and builds the Bridge that the tests
    // post to.
    main = Robolectric.buildActivity(MainActivity.class).setup();
    bridge = main.get().getBridge();
  }

  @After
  public void stopApp() {
    // 任何仍在等待的登录都在此结束：PENDING_CALL 是静态的
    WeChatBridge.dispatch(new SendAuth.Resp());
    main.destroy();
  }

  /** Posts what the web code posts for Capacitor.Plugins[plugin][method](options). */
  private JSONObject call(String plugin, String method, String options) throws Exception {
    MessageHandler handler =
        (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    // org.json accepts the single quotes and unquoted keys of the options strings below.
    handler.postMessage(new JSONObject().put("type", "message").put("callbackId", "c" + ++callbackId)
        .put("pluginId", plugin).put("methodName", method).put("options", new JSONObject(options))
        .toString());
    return lastAnswer();
  }

  /** The last message the bridge sent back to the WebView, once the plugin thread is idle. */
  private JSONObject lastAnswer() throws Exception {
    // Every looper is idled and then the main one again, so work handed back to the main thread
    // also runs before the WebView is read.
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      shadowOf(looper).idle();
    }
    shadowOf(Looper.getMainLooper()).idle();
    String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    System.out.println("web code received: " + js);
    // Keeps what lies between the first '(' and the last ')'; for a script like f({"a":1}) that is
    // {"a":1}.
    return js == null ? null
        : new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }

  /** WeChat answers; its intent starts WXEntryActivity, which must finish. */
  private JSONObject weChatAnswers(String state, int errCode) throws Exception {
    ActivityController<WXEntryActivity> entry =
        Robolectric.buildActivity(WXEntryActivity.class, WeChatApp.answer(app, state, errCode)).setup();
    // The entry activity must finish even after handing the answer on.
    assertTrue(entry.get().isFinishing());
    return lastAnswer();
  }

  @Test
  public void startsWithBothPlugins() {
    assertNotNull(bridge.getPlugin("WeChatLogin"));
    assertNotNull(bridge.getPlugin("WeChatPay"));
  }

  @Test
  public void pays() throws Exception {
    JSONObject data = call("WeChatPay", "pay", "{appId: 'wx1', prepayId: 'p1', sign: 's'}")
        .getJSONObject("data");
    assertEquals(0, data.getInt("errCode"));
    assertEquals("mock_ok", data.getString("errStr"));
    assertTrue(data.getBoolean("mock"));

    // Without prepayId the call is rejected, and the error message is returned instead of data.
    JSONObject missing = call("WeChatPay", "pay", "{appId: 'wx1'}");
    assertFalse(missing.getBoolean("success"));
    assertEquals("缺少 appId 或 prepayId", missing.getJSONObject("error").getString("message"));
  }

  @Test
  public void signsIn() throws Exception {
    // With this listener, the last message after signIn is the wechatAuthStarted event, whose data
    // carries the state.
    call("WeChatLogin", "addListener", "{eventName: 'wechatAuthStarted'}");
    JSONObject started = call("WeChatLogin", "signIn", "{state: 'st1'}");
    assertEquals("st1", started.getJSONObject("data").getString("state"));
    SendAuth.Req req = WeChatApp.receive(app);
    assertEquals("snsapi_userinfo", req.scope);

    // The answer reuses the request's state, so the plugin resolves the pending call with WeChat's
    // code.
    JSONObject done = weChatAnswers(req.state, 0);
    assertTrue(done.getBoolean("success"));
    JSONObject data = done.getJSONObject("data");
    assertFalse(data.getString("code").isEmpty());
    assertEquals("st1", data.getString("state"));
    assertEquals(0, data.getInt("errCode"));
    assertEquals(1, data.getInt("type"));
  }

  @Test
  public void signsInWithGeneratedStateAndRejectsASecondSignInMeanwhile() throws Exception {
    // With no state given, the plugin makes a non-empty one itself.
    call("WeChatLogin", "signIn", "{}");
    SendAuth.Req req = WeChatApp.receive(app);
    assertFalse(req.state.isEmpty());
    // The first sign-in is still pending, so this one is rejected and WeChat is not started again.
    JSONObject second = call("WeChatLogin", "signIn", "{state: 'st2'}");
    assertEquals("已有微信登录正在进行中", second.getJSONObject("error").getString("message"));
    assertNull(WeChatApp.receive(app));

    assertEquals(req.state, weChatAnswers(req.state, 0).getJSONObject("data").getString("state"));
  }

  /** Signs in and has WeChat answer with the request's state (or {@code state}) and errCode. */
  private JSONObject signInAnswered(String state, int errCode) throws Exception {
    call("WeChatLogin", "signIn", "{}");
    SendAuth.Req req = WeChatApp.receive(app);
    // Passing null answers with the request's own state, so only errCode decides the outcome.
    return weChatAnswers(state == null ? req.state : state, errCode).getJSONObject("error");
  }

  @Test
  public void rejectsWeChatsFailures() throws Exception {
    // Each rejection also ends its sign-in; otherwise the next signIn here would get the
    // in-progress error. -2 and -4 have their own messages, and any other non-zero code, here -1,
    // puts errCode and errStr in the error's data.
    assertEquals("stateMismatch", signInAnswered("other", 0).getString("message"));
    assertEquals("userCancelled", signInAnswered(null, -2).getString("message"));
    assertEquals("authDenied", signInAnswered(null, -4).getString("message"));
    JSONObject failed = signInAnswered(null, -1);
    assertEquals("wechatFailed", failed.getString("message"));
    assertEquals(-1, failed.getJSONObject("data").getInt("errCode"));
    assertEquals("", failed.getJSONObject("data").getString("errStr"));
  }

  @Test
  public void dropsANonAuthAnswer() throws Exception {
    call("WeChatLogin", "addListener", "{eventName: 'wechatAuthStarted'}");
    call("WeChatLogin", "signIn", "{state: 'st3'}");
    // A SendMessageToWX.Resp is not an auth answer, so it must not settle the pending sign-in.
    ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(
        WXEntryActivity.class, WeChatApp.send(app, new SendMessageToWX.Resp())).setup();
    assertTrue(entry.get().isFinishing());
    // The last message is still the listener's event on c1, so the dropped answer sent nothing
    // back.
    assertEquals("c1", lastAnswer().getString("callbackId"));

    // WXEntryActivity 仍开着时，微信的回调走 onNewIntent
    entry.newIntent(WeChatApp.answer(app, WeChatApp.receive(app).state, 0));
    JSONObject done = lastAnswer();
    assertTrue(done.getBoolean("success"));
    // c2 is the signIn call itself, now resolved by the auth answer.
    assertEquals("c2", done.getString("callbackId"));
  }

  @Test
  public void rejectsWithoutWeChat() throws Exception {
    // Without the WeChat package, signIn rejects before WeChat is started.
    shadowOf(app.getPackageManager()).removePackage(WeChatApp.PACKAGE);
    assertEquals("wechatNotInstalled",
        call("WeChatLogin", "signIn", "{}").getJSONObject("error").getString("message"));
  }

  @Test
  @Config(qualifiers = "zh")
  public void rejectsWithThePlaceholderAppId() throws Exception {
    assertEquals("wechatAppIdMissing",
        call("WeChatLogin", "signIn", "{}").getJSONObject("error").getString("message"));
  }
}
