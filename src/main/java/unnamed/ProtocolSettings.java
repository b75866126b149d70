package unnamed;

public final class ProtocolSettings {

  private ProtocolSettings() {
  }

  public static void setHttp2Enabled(HttpParams params, boolean enabled) {
    params.http2Enabled = enabled;
  }

  public static void setKeepAlive(HttpParams params, boolean keepAlive) {
    params.keepAlive = keepAlive;
  }
}
