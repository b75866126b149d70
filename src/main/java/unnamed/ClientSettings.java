/*
 * Static setters write values straight into an HttpParams's fields, storing them as given.
 * Timeouts are in milliseconds and the buffer size is in bytes.
 */
package unnamed;

public final class ClientSettings {

  private ClientSettings() {
  }

  public static void setFollowRedirects(HttpParams params, boolean follow) {
    params.followRedirects = follow;
  }

  public static void setConnectTimeout(HttpParams params, int millis) {
    params.connectTimeout = millis;
  }

  public static void setReadTimeout(HttpParams params, int millis) {
    params.readTimeout = millis;
  }

  public static void setBufferSize(HttpParams params, int bytes) {
    params.bufferSize = bytes;
  }
}
