package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * An HTTP client whose settings are read and written through getParams().
 */
public interface HttpClient {

  HttpParams getParams();

  /** Opens a request to the url with the client's settings applied; the caller reads the response. */
  HttpURLConnection open(String url, String method) throws IOException;
}
