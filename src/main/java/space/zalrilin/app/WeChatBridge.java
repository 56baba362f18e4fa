package space.zalrilin.app;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.concurrent.atomic.AtomicReference;

/**
 * WeChatBridge 是 {@link WeChatLoginPlugin} 与 {@code wxapi/WXEntryActivity} 之间的静态中转点。
 *
 * <p>Activity 拿到 BaseResp 后调用 {@link #dispatch(BaseResp)}，转发给当前绑定的 Plugin，
 * 由 Plugin 决定 resolve/reject；Plugin 与 Activity 之间不需要互相持有实例。
 *
 * <p><b>绑定与解绑</b>：Plugin 通过 {@link #bind(WeChatLoginPlugin)} 绑定，
 * 通过 {@link #unbind(WeChatLoginPlugin)} 解绑。
 *
 * <p><b>安全</b>：state 由 Plugin 在发起请求前写入，Plugin 收到回调时与之比对。
 */
public final class WeChatBridge {

  /**
   * Static so WXEntryActivity can reach the plugin without holding an instance. Only the most
   * recently bound plugin is kept.
   */
  private static final AtomicReference<WeChatLoginPlugin> PLUGIN = new AtomicReference<>(null);
  private static final AtomicReference<String> EXPECTED_STATE = new AtomicReference<>(null);

  private WeChatBridge() {}

  public static void bind(WeChatLoginPlugin plugin) {
    PLUGIN.set(plugin);
  }

  public static void unbind(WeChatLoginPlugin plugin) {
    // 仅当自己是当前 bind 方时才清除，避免晚到 unbind 抹掉新 bind
    PLUGIN.compareAndSet(plugin, null);
  }

  /**
   * Only one state is kept. A second request overwrites it, so an earlier callback then fails the
   * comparison.
   */
  public static void setExpectedState(String state) {
    EXPECTED_STATE.set(state);
  }

  public static String getExpectedState() {
    return EXPECTED_STATE.get();
  }

  /** 由 WXEntryActivity 调用，将 BaseResp 转发给当前 Plugin 处理。 */
  public static void dispatch(BaseResp resp) {
    // If no plugin is bound, the response is dropped without any log.
    WeChatLoginPlugin plugin = PLUGIN.get();
    if (plugin != null) {
      plugin.handleWxResp(resp);
    }
  }
}
