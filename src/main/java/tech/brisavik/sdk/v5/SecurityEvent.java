package tech.brisavik.sdk.v5;

import java.util.HashMap;

/**
 * A security event sent to the server. It carries either no payload, a single data string, or a
 * params map, depending on the constructor used.
 */
class SecurityEvent {

	/**
	 * Security event type
	 */
	protected enum EventType {
		/**
		 * The strings are the event identifiers sent as values. Renaming one changes what the
		 * server receives.
		 */
		KeyDeleted("key_deleted"),
		RootDetected("root_detected"),
		HighRiskAppsDetected("high_risk_apps_detected"),
		PasswordCorrect("password_correct"),
		PasswordChanged("password_changed"),
		PasswordIncorrect("password_incorrect");

		private final String value;

		EventType(String value) {
			this.value = value;
		}

		protected String getValue() {
			return value;
		}
	}

	/**
	 * Event type
	 */
	protected EventType type;

	/**
	 * Event data, single value
	 */
	protected String data;

	/**
	 * Event parameters, keys and values
	 */
	protected HashMap<String, String> params;

	/**
	 * Create event instance
	 *
	 * @param type Event type
	 */
	SecurityEvent(EventType type) {
		this.type = type;
	}

	/**
	 * Create event instance
	 *
	 * @param type Event type
	 * @param data Event data
	 */
	SecurityEvent(EventType type, String data) {
		this.data = data;
		this.type = type;
	}

	/**
	 * Create event instance
	 *
	 * @param type   Event type
	 * @param params Event params
	 */
	SecurityEvent(EventType type, HashMap<String, String> params) {
		// The map is stored by reference, so later changes to the caller's map are visible in the
		// event.
		this.params = params;
		this.type = type;
	}
}
