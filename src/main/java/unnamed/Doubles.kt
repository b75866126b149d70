package unnamed

internal fun Double.isInRange(start: Double, end: Double): Boolean = this in start..end
