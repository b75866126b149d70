/*
 * Static helpers for signing requests and time sync: checking that a user may sign, working out
 * which kind of request a string holds, parsing and comparing dates, and logging the outcome of a
 * time sync. detectRequestType tries JSON first, then falls back to a line-based text format whose
 * first line is a three-digit code. Dates are read as dd.MM.yyyy, then yyyy-MM-dd, then a Unix
 * timestamp in seconds or milliseconds. All state is in static fields, and syncListener reads
 * timeSource when it logs.
 */
package tech.brisavik.sdk.v5;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
class TimeSyncHelper {
    private static final String TAG = "t";

    /**
     * Three-digit codes matched against the first line of a non-JSON request in detectRequestType:
     * 203 means a transaction, 201 or 202 a user.
     */
    protected static int USER_REQUEST_CODE_A = 201;
    protected static int USER_REQUEST_CODE_B = 202;
    protected static int TRANSACTION_REQUEST_CODE = 203;
    /**
     * These fields are static but not final, so other code in the package can change them at run
     * time.
     */
    protected static int MAX_SYNC_ATTEMPTS = 8;
    protected static int DEFAULT_CODE_LENGTH = 6;
    protected static int SYNC_TIMEOUT_MILLIS = 15 * 1000;

    /**
     * Read by syncListener for the corrected time; it must be set before a result other than
     * CANCELLED_BY_USER is logged, since those cases call getCorrectedTimeMillis.
     */
    protected static ServerTimeCorrector timeSource;

    // Returns 0 when the user is able to sign, otherwise an error code
    protected static int validateRequest(PcUser user) {
        // Checks run in this order and the first failure decides the code: null user gives 11, a
        // user not ready to sign 13, an expiry date before today 1.
        int status = 0;
        if (user == null) {
            status = 11;
        } else if (!user.isReadyToSign()) {
            status = 13;
        } else if (!isNotBeforeToday(user.getExpiryDate())) {
            status = 1;
        }
        return status;
    }

    protected static PCSDK.Flow detectRequestType(String request) {
        PCSDK.Flow flow = PCSDK.Flow.None;
        // Null or empty input returns Flow.None without any parsing.
        if (request == null || request.isEmpty()) {
            return flow;
        }
        boolean json_succeeded = false;
        try {
            JSONObject json = new JSONObject(request);
            // Keys are tested in this order, so an object with both auth_template and
            // transaction_id is PCRestoreRequisites; valid JSON with none of the keys stays None.
            if (json.has("auth_template")) {
                flow = PCSDK.Flow.PCRestoreRequisites;
            } else if (json.has("transaction_data") || json.has("transaction_id")) {
                flow = PCSDK.Flow.PCTransaction;
            } else if (json.has("user_id")) {
                flow = PCSDK.Flow.PCUser;
            } else if (json.has("type") && json.getString("type").equals("login")) {
                flow = PCSDK.Flow.PCLogin;
            } else if (json.has("pc-kyc-connector-url")) {
                flow = PCSDK.Flow.PCeKYC;
            }
            // Set only when the string parses as a JSON object, so any other input, a JSON array
            // included, goes on to the text check.
            json_succeeded = true;
        } catch (Exception e) {
        }
        // Request comes not in json format
        if (!json_succeeded) {
            // Splitting on \n and then removing \r makes \n and \r\n line endings give the same
            // lines.
            String[] strings = request.split("\\n");
            for (int i = 0; i < strings.length; i++) {
                strings[i] = strings[i].replaceAll("\\r", "");
            }

            // A three-character first line equal to 203 marks a transaction whatever the line
            // count; e.g. "203\r\nabc" splits into "203" and "abc" and gives PCTransaction.
            if (strings.length > 0 && strings[0].length() == 3 && Integer.valueOf(strings[0]).compareTo(TRANSACTION_REQUEST_CODE) == 0) {
                flow = PCSDK.Flow.PCTransaction;

            } else if (strings.length >= 6 && strings.length <= 9 && strings[0].length() == 3 &&
                    (Integer.valueOf(strings[0]).compareTo(USER_REQUEST_CODE_A) == 0 ||
                            Integer.valueOf(strings[0]).compareTo(USER_REQUEST_CODE_B) == 0)) {
                // A user request needs 6 to 9 lines in all with 201 or 202 first; 5 or 10 lines
                // leave the flow at None.
                flow = PCSDK.Flow.PCUser;
            }
        }
        return flow;
    }

    protected static TimeSyncController.SyncListener syncListener = new TimeSyncController.SyncListener() {
        @Override
        public void onStarted() {
            PCSDKLogger.info(TAG, "PCSyncTimeController onStarted fired");
        }

        @Override
        public void onFinished(TimeSyncController.SyncResult result) {
            PCSDKLogger.info(TAG, "PCSyncTimeController onDone fired");
            // After the SDK is wiped, which also clears its instance, no result is logged.
            PCSDK sdk = getSdkInstance();
            if (sdk == null || sdk.wiped)
                return;
            switch (result) {
                case TIME_ALREADY_CORRECT:
                    PCSDKLogger.info(TAG, "   PCSyncTimeController::onDone::TIME_ALREADY_CORRECT::"+timeSource.getCorrectedTimeMillis()+", "+System.currentTimeMillis());
                    break;
                case TIME_CORRECTED:
                    PCSDKLogger.info(TAG, "   PCSyncTimeController::onDone::TIME_CORRECTED::"+timeSource.getCorrectedTimeMillis()+", "+System.currentTimeMillis());
                    break;
                case ERROR_CONNECTIVITY_ISSUE:
                    PCSDKLogger.info(TAG, "   PCSyncTimeController::onDone::ERROR_CONNECTIVITY_ISSUE::"+timeSource.getCorrectedTimeMillis()+", "+System.currentTimeMillis());
                    break;
                case CANCELLED_BY_USER:
                    PCSDKLogger.info(TAG, "   PCSyncTimeController::onDone::CANCELLED_BY_USER");
                    break;
                default:
                    // Any SyncResult not listed above makes the listener throw
                    // IllegalArgumentException.
                    throw new IllegalArgumentException("" + result);
            }
        }
    };

    protected static boolean isNotBeforeToday(Date certNotBeforeDate) {
        Calendar certNotBeforeDay = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        long milli = certNotBeforeDate.getTime();
        // A value of at most 10 digits is taken as seconds and multiplied by 1000; e.g. 1700000000
        // becomes 1700000000000 ms, while a 13-digit value is used as it is.
        certNotBeforeDay.setTimeInMillis(((String.valueOf(milli).length() <= 10) ? milli * 1000 : milli));
        int nfY = certNotBeforeDay.get(Calendar.YEAR);
        int todayY = today.get(Calendar.YEAR);

        int nfD = certNotBeforeDay.get(Calendar.DAY_OF_YEAR);
        int todayD = today.get(Calendar.DAY_OF_YEAR);

        // Year is compared first, then day of year, in the default time zone with the time of day
        // ignored: true when the date falls on today or a later day.
        return (nfY > todayY) || ((nfY == todayY) && (nfD >= todayD));
    }

    protected static Date parseDate(String date) {
        Date d = null;
        try {
            // Formats are tried in order: dd.MM.yyyy on the whole string, then yyyy-MM-dd on its
            // first 10 characters, which drops any time part after the date.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            d = sdf.parse(date);
        } catch (Exception e) {
            d = null;
        }
        if (d == null) {
            String date1 = date;
            if (date1.length() > 10)
                date1 = date1.substring(0, 10);
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                d = sdf.parse(date1);
            } catch (Exception e) {
                d = null;
            }
        }

        // Fall back to a Unix timestamp in seconds or milliseconds
        if (d == null) {
            // Unlike isNotBeforeToday, the string's length decides the unit here: 10 characters or
            // fewer are scaled by 1000 as seconds, longer strings are used as milliseconds.
            long l = SdkUtils.parseLongSafe(date);
            d = new Date();
            int milli = 1000;
            d.setTime(((date.length() <= 10) ? l * milli : l));
        }
        return d;
    }

    private static PCSDK getSdkInstance() {
        return PCSDK.getInstance();
    }
}
