package unnamed;

abstract class ObjectPoolBase {}
