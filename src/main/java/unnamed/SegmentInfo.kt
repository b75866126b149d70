package unnamed

interface SegmentInfo
