package unnamed

interface SettingsSnapshot
