package unnamed

interface Setting
