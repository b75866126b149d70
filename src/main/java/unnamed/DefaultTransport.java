package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens HttpURLConnections with the settings that HttpURLConnection applies. It speaks HTTP/1.1 only,
 * has no whole-request deadline and buffers by itself, so http2Enabled, totalTimeout and bufferSize
 * are kept but change nothing.
 */
public class DefaultTransport {

  HttpURLConnection open(String url, String method, HttpParams params) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod(method);
    connection.setInstanceFollowRedirects(params.followRedirects);
    connection.setConnectTimeout(params.connectTimeout);
    connection.setReadTimeout(params.readTimeout);
    if (!params.keepAlive) {
      connection.setRequestProperty("Connection", "close");
    }
    return connection;
  }
}
