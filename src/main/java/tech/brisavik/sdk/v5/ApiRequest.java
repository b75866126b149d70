/*
 * Pairs an ApiMethod with optional path arguments and turns them into a relative request path.
 * Each ApiMethod holds a path template and two flags, authRequired and secured, which this file
 * only stores and exposes. buildPath fills the template's %s placeholders from the arguments in
 * order, so a template and its argument count must match.
 */
package tech.brisavik.sdk.v5;

class ApiRequest {

	private final ApiMethod method;
	/**
	 * Not final, and stays null when the single-argument constructor is used. A call with only a
	 * method resolves to that constructor rather than to the varargs one.
	 */
	private String[] pathArgs;

	ApiRequest(ApiMethod method, String... args) {
		this.method = method;
		this.pathArgs = args;
	}

	/**
	 * Null arguments return the template untouched; otherwise String.format substitutes them left
	 * to right. For example, METHOD_GET_TRANSACTION_DATA_V3 with "42" gives
	 * "transactions/42/get_data". Extra arguments are ignored, and too few for the placeholders
	 * make String.format throw MissingFormatArgumentException.
	 */
	String buildPath() {
		if (null != pathArgs)
			return String.format(method.getPathTemplate(), (Object[]) pathArgs);
		return method.getPathTemplate();
	}

	protected enum ApiMethod {
		/**
		 * ANY's template is a bare %s, so the whole path comes from its single argument.
		 */
		ANY("%s", false, false),
		METHOD_HEALTH_CHECK("health_check", true, true),
		METHOD_REGISTER_FINGERPRINT("reg_fingerprint/", true, true),
		METHOD_REGISTER_PUBLIC_KEY("reg_pubkey/", true, true),
		METHOD_REGISTER_DEVICE("reg_device/", true, true),
		METHOD_GET_TRANSACTIONS("get_transactions/", true, true),
		METHOD_GET_TRANSACTION_DATA("get_transaction_data/", true, true),
		METHOD_CONFIRM_TRANSACTION("confirm_transaction/", true, true),
		METHOD_DECLINE_TRANSACTION("decline_transaction/", true, true),
		METHOD_INVALID_PASSWORD("password_invalid/", true, true),
		METHOD_KEY_DELETED("key_deleted/", true, true),
		METHOD_ROOT_DETECTED("root_detected/", true, true),
        METHOD_HIGH_RISK_APPS_DETECTED("high_risk_apps_detected/", true, true),
		METHOD_ACTIVATION_CODE_INCORRECT("activation_code_incorrect/", true, true),
		METHOD_REGISTER("", true, true),
        METHOD_REGISTER_AUTOSIGN_PUBLIC_KEY("", true, true),
		METHOD_GET_SCORING_SETTINGS("scoring/android", true, true),
		METHOD_GET_TRANSACTIONS_V3("transactions/get_list", true, true),
		METHOD_GET_AUTOCONFIRM_TRANSACTIONS_V3("transactions/get_autoconfirm_list", true, true),
		/**
		 * Templates with %s need an argument to fill the segment between "transactions/" and the
		 * action, so these requests must be built through the varargs constructor.
		 */
		METHOD_AUTOCONFIRM_TRANSACTION_V3("transactions/%s/autoconfirm", true, true),
		METHOD_GET_TRANSACTION_DATA_V3("transactions/%s/get_data", true, true),
		METHOD_GET_BINARY_DATA_V3("transactions/%s/get_binary_data", true, true),
		METHOD_CONFIRM_TRANSACTION_V3("transactions/%s/confirm", true, true),
		METHOD_DECLINE_TRANSACTION_V3("transactions/%s/decline", true, true),
		METHOD_REMOTE_TEMPLATES_V3("remote/templates", true, true),
		METHOD_GET_TEMPLATES_V3("templates", true, true),
		METHOD_EVENT_V3("events", true, true),
		METHOD_LOQ_GET_TRANSACTION_ID_V3("%s/client/getTransactionId", false, false),

		METHOD_KEY_UPDATE_V4("update", false, true),
		METHOD_GET_OPERATIONS_V4("operations/get_list", true, true),
		METHOD_GET_OPERATION_DATA_V4("operations/%s/get_data", true, true),
		METHOD_PROCESS_OPERATION_V4("operations/%s/process", true, true),
		METHOD_PKI_GET_CERTIFICATE_STATUS_V4("pki/get_certificate_status", true, true),
		METHOD_KEY_RENEW_CHALLENGE_V4("key/renew/challenge", true, true),
		METHOD_KEY_RENEW_RESPONSE_V4("key/renew/response", true, true),
		METHOD_KEY_RENEW_REGISTER_V4("key/renew/register", true, true),

		METHOD_KEY_ACTIVATE_V6("key/activate", false, true),
		METHOD_KEY_CREDENTIALS_GET_SALT_V6("key/credentials/get_salt", true, true),
		METHOD_KEY_CREDENTIALS_AUTH_V6("key/credentials/auth", true, true),
		METHOD_KEY_CREDENTIALS_SET_V6("key/credentials/set", true, true),

		/**
		 * Test templates take several arguments filled left to right:
		 * TEST_METHOD_CONFIRM_TRANSACTION_V5 with a, b, c, d yields
		 * "a/b/users/c/transactions/d/confirm".
		 */
		TEST_METHOD_CREATE_USER_V5("%s/%s/users", false, false),
		TEST_METHOD_CREATE_TRANSACTION_V5("%s/%s/users/%s/transactions", false, false),
		TEST_METHOD_CREATE_OPERATION_V5("%s/%s/users/%s/operations", false, false),
		TEST_METHOD_CONFIRM_TRANSACTION_V5("%s/%s/users/%s/transactions/%s/confirm", false, false),
		TEST_METHOD_DECLINE_TRANSACTION_V5("%s/%s/users/%s/transactions/%s/decline", false, false),
		TEST_METHOD_CREATE_LOGIN_SESSION_ID("%s/int/system/loginUser", false, false),
		TEST_METHOD_GET_LOGIN_QR_CODE("%s/ext/site/status", false, false),
		TEST_METHOD_CREATE_CERTIFICATE("%s/%s/users/%s/pki/create_certificate", false, false);

		private final String pathTemplate;
		private final boolean authRequired;
		private final boolean secured;

		ApiMethod(String pathTemplate, boolean authRequired, boolean secured) {
			this.pathTemplate = pathTemplate;
			this.authRequired = authRequired;
			this.secured = secured;
		}

		/**
		 * Removes every slash, not only leading or trailing ones: "reg_device/" becomes
		 * "reg_device" and "a/b" becomes "ab".
		 */
		protected static String stripSlashes(String str) {
			str = str.replace("/", "");
			return str;
		}

		protected String getPathTemplate() {
			return pathTemplate;
		}

		protected boolean isAuthRequired() {
			return authRequired;
		}

		protected boolean isSecured() {
			return secured;
		}
	}

	public ApiMethod getMethod() {
		return method;
	}

	public String[] getPathArgs() {
		return pathArgs;
	}

	/**
	 * Leaves pathArgs null, so buildPath returns the template as is, and any %s in it stays
	 * literal.
	 */
	ApiRequest(ApiMethod method) {
		this.method = method;
	}
}
