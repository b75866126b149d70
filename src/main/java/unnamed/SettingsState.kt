package unnamed

interface SettingsState
