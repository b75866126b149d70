/*
 * Receives progress, failure, new-result and cancellation notices, each with its DataSource.
 */
package unnamed;

public interface DataSubscriber<T> {
  void onProgressUpdate(DataSource<T> dataSource);

  void onFailure(DataSource<T> dataSource);

  void onNewResult(DataSource<T> dataSource);

  void onCancellation(DataSource<T> dataSource);
}
