package unnamed;

public interface Response {}
