package unnamed;

public final class TimeoutSettings {

  private TimeoutSettings() {
  }

  public static void setTotalTimeout(HttpParams params, long millis) {
    params.totalTimeout = millis;
  }
}
