package unnamed

interface Segment
