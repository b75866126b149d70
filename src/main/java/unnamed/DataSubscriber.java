package unnamed;

/**
 * Callbacks for a DataSource's progress, failure, new result and cancellation.
 */
public interface DataSubscriber<T> {
  void onProgressUpdate(DataSource<T> paramDataSource);

  void onFailure(DataSource<T> paramDataSource);

  void onNewResult(DataSource<T> paramDataSource);

  void onCancellation(DataSource<T> paramDataSource);
}
