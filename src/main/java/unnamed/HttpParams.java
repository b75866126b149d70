package unnamed;

/**
 * Settings of an HttpClient, written through ClientSettings, TimeoutSettings and ProtocolSettings.
 */
public class HttpParams {
  boolean followRedirects = true;
  int connectTimeout;
  int readTimeout;
  int bufferSize = 8192;
  long totalTimeout;
  boolean http2Enabled;
  boolean keepAlive = true;
}
