package unnamed

interface MonitoringEvent
