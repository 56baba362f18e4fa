package space.zalrilin.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * Stand-in for the WeChat app (package com.tencent.mm), which can't run here. Under Robolectric it
 * is installed as far as the OpenSDK checks, reads the SendAuth.Req that the app started it with,
 * and answers with a SendAuth.Resp through the OpenSDK's own message channel, aimed at the app's
 * wxapi.WXEntryActivity.
 */
public final class WeChatApp {

  public static final String PACKAGE = "com.tencent.mm";

  private WeChatApp() {}

  /** Installs the package with the signature that the OpenSDK expects, read from the SDK itself. */
  public static void install(Application app) throws ReflectiveOperationException {
    Field field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
        .getDeclaredField("WX_APP_SIGNATURE");
    field.setAccessible(true);
    PackageInfo info = new PackageInfo();
    info.packageName = PACKAGE;
    info.signatures = new Signature[] {new Signature((String) field.get(null))};
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  /** Reads the SendAuth.Req from the last Activity start aimed at WeChat, or null if none was. */
  public static SendAuth.Req receive(Application app) {
    Intent intent = shadowOf(app).getNextStartedActivity();
    if (intent == null || !PACKAGE.equals(intent.getComponent().getPackageName())) {
      return null;
    }
    return new SendAuth.Req(intent.getExtras());
  }

  /**
   * Answers with a SendAuth.Resp carrying {@code state} and {@code errCode}, and a code it makes
   * when errCode is 0.
   */
  public static Intent answer(Application app, String state, int errCode) {
    SendAuth.Resp resp = new SendAuth.Resp();
    resp.state = state;
    resp.errCode = errCode;
    resp.code = errCode == 0 ? UUID.randomUUID().toString() : null;
    return send(app, resp);
  }

  /** Sends {@code resp} to the app's WXEntryActivity; returns the intent that starts it. */
  public static Intent send(Application app, BaseResp resp) {
    Bundle bundle = new Bundle();
    resp.toBundle(bundle);
    bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
    MMessageActV2.Args args = new MMessageActV2.Args();
    args.targetPkgName = app.getPackageName();
    args.bundle = bundle;
    MMessageActV2.send(new ContextWrapper(app) {
      @Override
      public String getPackageName() {
        return PACKAGE;
      }
    }, args);
    return shadowOf(app).getNextStartedActivity();
  }
}
