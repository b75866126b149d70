package unnamed

interface Segmentation
