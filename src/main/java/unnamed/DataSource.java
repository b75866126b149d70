package unnamed;

public interface DataSource<T> {}
