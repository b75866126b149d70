package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpClientImpl implements HttpClient {

  private final HttpParams params = new HttpParams();
  private final DefaultTransport transport;

  public HttpClientImpl(DefaultTransport transport) {
    this.transport = transport;
  }

  @Override
  public HttpParams getParams() {
    return params;
  }

  @Override
  public HttpURLConnection open(String url, String method) throws IOException {
    return transport.open(url, method, params);
  }
}
