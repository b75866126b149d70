/*
 * Manages stored payment keys and produces confirmation codes, backed by the native key_gen
 * library. It saves keys through KeyDatabase, keeps per-key fingerprints in memory, and listens to
 * a TimeCorrector that adjusts the clock used for codes. generateConfirmationCode first checks the
 * card's expiry and sends the incoming data to native processData through sendData. It then sends
 * a 101 request built from the card and its fingerprint and, on success, asks native code for a
 * code zero-padded to confirmationCodeLength. init, run by the constructor, creates the database,
 * clock, HTTP client and time corrector and calls initProcessor before any other method uses them.
 */
package com.altatro.paycontrol.sdk.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import unnamed.HttpClient;
import com.altatro.paycontrol.sdk.v2.KeyEntry;
import com.altatro.paycontrol.sdk.v2.KeysCallback;
import com.altatro.paycontrol.sdk.v2.PayError;
import com.altatro.paycontrol.sdk.v2.ResultCallback;
import com.altatro.paycontrol.sdk.v2.VerifyCallback;

public class PayControl implements Serializable, TimeCorrector.Listener {

    static {
        // Loading in a static block binds the native methods below before any instance exists.
        System.loadLibrary("key_gen");
    }

    /**
     * storeKey refuses a new key once getKeyCount equals this value.
     */
    public static int maxKeys = 64;
    private static String pauseKey = "app_pause";
    /**
     * Native results with fewer digits than this are left-padded with zeros to this length.
     */
    protected static int confirmationCodeLength = 6;
    private KeyDatabase keyDatabase;
    private Context context;
    private HttpClient httpClient;
    private TimeCorrection clock;
    private TimeCorrector timeCorrector;
    private boolean disabled;
    /**
     * Fingerprints are keyed by key name and held only in memory; getFingerprints recreates the
     * map if it is null.
     */
    private HashMap<String, ValueHolder> fingerprints = new HashMap<>();

    public PayControl(Context ctx) {
        init(ctx);
    }

    private native int processData(String request, int timeShift);

    private native int calculateConfirmationCode(String fingerprint, int codeLength, long timeSeconds);

    private native void initProcessor();

    /**
     * Normalises multi-line input for native processData: it detects CRLF versus LF, drops one
     * trailing line ending, and splits into lines with carriage returns removed. Calls
     * cb.onSuccess only when processData returns ResultCode.ERR_OK.code, otherwise cb.onError with
     * PayError(0).
     */
    private void sendData(String data, VerifyCallback cb) {
        String line_end = "\n";
        if (data.indexOf('\r') >= 0) {
            line_end = "\r\n";
        }
        if (data.endsWith(line_end)) {
            data = data.substring(0, data.length() - line_end.length());
        }
        String[] data_arr = data.split("\\n");
        for (int i = 0; i < data_arr.length; i++) {
            data_arr[i] = data_arr[i].replaceAll("\\r", "");
        }
        int start = 0;
        for (int i = data_arr.length - 1; i > 0; i--) {
            if (data_arr[i].length() >= 64 && isHex(data_arr[i])) {
                start = i;
                break;
            }
        }
        String request;
        // When that hex line is second to last, the final line is cut from the request. For
        // example, lines header, body, hex, tail give a request of the first three lines.
        if (start > 0 && start == data_arr.length - 2) {
            request = data.substring(0, data.lastIndexOf(line_end));
        } else {
            request = data;
        }
        // Unless the first line is exactly three digits equal to 103, it prepends "103", a line
        // holding one space, and the line ending. With LF endings, "abc" becomes 103, then a
        // single space, then abc, on three lines.
        if ((data_arr.length > 0 && (!data_arr[0].matches("\\d{3}") ||
                Integer.valueOf(data_arr[0]).compareTo(Integer.valueOf("103")) != 0))
                || data_arr.length == 0) {
            request = "103" + line_end + " " + line_end + request;
        }
        int result = processData(request, 0);
        if (result == ResultCode.ERR_OK.code) {
            cb.onSuccess();
        } else {
            cb.onError(new PayError(0));
        }
    }

    /**
     * Produces four CRLF-separated lines (101, user id, fingerprint, expiry date). Returns an
     * empty string when the card lacks credentials or its state is 19.
     */
    private String buildRequest(CardSession card, String fp) {
        String result = "";
        if (card.isMissingCredentials() || card.getState() == 19) {
            return result;
        }
        result += "101\r\n";
        result += card.getUserId() + "\r\n";
        result += fp + "\r\n";
        result += card.getExpDate();
        return result;
    }

    /**
     * Accepts hex digits optionally preceded by one '-'. "-1f" passes, while "1g", "-" and the
     * empty string fail.
     */
    private static boolean isHex(String s) {
        if (s.length() == 0) {
            return false;
        } else {
            if (s.charAt(0) == '-' || Character.digit(s.charAt(0), 16) != -1) {
                if (s.length() == 1 && s.charAt(0) == '-') {
                    return false;
                } else {
                    for (int i = 1; i < s.length(); i++) {
                        if (Character.digit(s.charAt(i), 16) == -1) {
                            return false;
                        }
                    }
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    private HashMap<String, ValueHolder> getFingerprints() {
        if (fingerprints == null) {
            fingerprints = new HashMap<>();
        }
        return fingerprints;
    }

    private void init(Context c) {
        disabled = false;
        context = c;
        SharedPreferences prefs = c.getSharedPreferences("p1c2o3n4t5r6o7l8", Context.MODE_PRIVATE);
        // commit writes the pause flag synchronously, setting it to true on every construction.
        prefs.edit().putBoolean(pauseKey, true).commit();
        keyDatabase = new KeyDatabase(c);
        clock = new TimeCorrection(c);
        httpClient = HttpClientFactory.createClient(c);
        // This instance registers as the corrector's listener, so it receives onStarted and
        // onDone.
        timeCorrector = new TimeCorrector(clock, new HttpTimeSource(httpClient));
        timeCorrector.addListener(this);
        initProcessor();
    }

    /**
     * Parses dd.MM.yyyy and accepts the date if it is at or after the current moment minus one
     * day. An expiry of today at midnight therefore still passes; unparsable input gives false.
     */
    protected static boolean isDateValid(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        try {
            Date expDate = sdf.parse(date);
            Calendar currentDate = Calendar.getInstance();
            currentDate.add(Calendar.DAY_OF_YEAR, -1);
            Date d = new Date(currentDate.getTimeInMillis());
            return expDate.after(d) || expDate.compareTo(d) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reports PayError(13) for a null card and PayError(2) when isDateValid rejects the expiry.
     * Otherwise the result reaches cb from inside sendData's callback, on the calling thread.
     */
    public void generateConfirmationCode(final CardSession card, final String data, final String fp, final ResultCallback cb) {
        if (card == null) {
            cb.onError(new PayError(13));
        } else if (isDateValid(card.getExpDate())) {
            sendData(data, new VerifyCallback() {
                @Override
                public void onSuccess() {
                    String finalFingerprint = fp;
                    if (finalFingerprint == null) {
                        finalFingerprint = "";
                    }
                    // A card whose key name has no fingerprint from putFingerprint fails with
                    // PayError(16) before the native calls.
                    String keyFingerprint = getFingerprint(card.getLookupKey());
                    if (keyFingerprint == null) {
                        cb.onError(new PayError(16));
                        return;
                    }
                    String request = buildRequest(card, keyFingerprint);
                    // The card request must succeed in native code before a code is calculated;
                    // any other result gives PayError(9).
                    int result = processData(request, 0);
                    if (result == ResultCode.ERR_OK.code) {
                        try {
                            Logger.logError("PayControl", "calculateConfirmationCode::fingerprint = " + (finalFingerprint));
                            Logger.logError("PayControl", "calculateConfirmationCode::CONFIRMATION_CODE_LENGTH = " + confirmationCodeLength);
                            Logger.logError("PayControl", "calculateConfirmationCode::Time = " + TimeUtils.toSeconds(clock.getCorrectedTimeMillis()));
                            // The code depends on the fingerprint, the length and the corrected
                            // time in whole seconds, so it follows TimeCorrection's clock rather
                            // than the raw system time.
                            int confirmationCode = calculateConfirmationCode(finalFingerprint,
                                    confirmationCodeLength, TimeUtils.toSeconds(clock.getCorrectedTimeMillis()));
                            String confirmationCodeStr = "";
                            // Left-pads with zeros: with length 6, a native result of 4213 becomes
                            // "004213".
                            for (int i = 0; i < confirmationCodeLength - ("" + confirmationCode).length(); i++) {
                                confirmationCodeStr += "0";
                            }
                            confirmationCodeStr += confirmationCode;
                            Logger.logError("PayControl", "calculateConfirmationCode::confirmationCode = " + confirmationCodeStr);
                            cb.onSuccess(confirmationCodeStr);
                        } catch (Error e) {
                            cb.onError(new PayError(9));
                        }
                    } else {
                        cb.onError(new PayError(9));
                    }
                }

                @Override
                public void onError(PayError err) {
                    cb.onError(err);
                }
            });
        } else {
            //key is expired
            cb.onError(new PayError(2));
        }
    }

    /**
     * Returns PayError(1) when no database exists and PayError(13) otherwise; it never returns
     * null.
     */
    protected PayError checkDatabase() {
        if (this.keyDatabase == null) return new PayError(1);
        return new PayError(13);
    }

    /**
     * Replaces any earlier fingerprint stored for the same key name.
     */
    protected void putFingerprint(String keyName, String fingerprint) {
        getFingerprints().put(keyName, new ValueHolder(fingerprint));
    }

    protected void removeFingerprint(String keyName) {
        if (getFingerprints().containsKey(keyName)) {
            getFingerprints().remove(keyName);
        }
    }

    protected String getFingerprint(String keyName) {
        if (getFingerprints().containsKey(keyName)) {
            return getFingerprints().get(keyName).getValue();
        }
        return null;
    }

    protected boolean hasFingerprint(String keyName) {
        return getFingerprint(keyName) != null;
    }

    protected Cursor queryKeys() {
        return keyDatabase == null ? null : keyDatabase.queryAll();
    }

    /**
     * Builds a CardSession from the first matching row and copies the encrypted key only when
     * fullData is true. Returns null when no row matches; the cursor is closed on both paths.
     */
    protected CardSession readKey(String id, boolean fullData) {
        Cursor c = null;
        if (keyDatabase != null) {
            c = keyDatabase.queryById(id, fullData);
        }
        if (c != null && c.moveToFirst()) {
            CardSession result = new CardSession(this);
            result.setExpDate(c.getString(c.getColumnIndex("date")));
            result.setUserId(c.getString(c.getColumnIndex("user_id")));
            result.setKeyName(c.getString(c.getColumnIndex("key_name")));
            if (fullData) {
                result.setEncryptedKey(c.getString(c.getColumnIndex("key_value")));
            }
            c.close();
            return result;
        } else {
            if (c != null) c.close();
            return null;
        }
    }

    public boolean isEmpty() {
        return keyDatabase != null ? keyDatabase.isEmpty() : true;
    }

    protected boolean hasKeyName(String keyName) {
        return keyDatabase != null ? keyDatabase.hasKeyName(keyName) : false;
    }

    /**
     * Returns 12 when the count equals maxKeys, -1 after a successful insert, and 8 when insert
     * gives no positive row id. The key name is set on the card first so the inserted row carries
     * it.
     */
    protected int storeKey(CardSession card, String keyName, String pin) {
        if (getKeyCount() == maxKeys) {
            return 12;
        }
        card.setKeyName(keyName);
        return (keyDatabase.insertKey(card, pin) > 0) ? -1 : 8;
    }

    /**
     * Returns -1 when at least one row with the card's key name was updated, and 8 otherwise.
     */
    protected int updateKey(CardSession card, String pin) {
        return (keyDatabase.updateKey(card, pin) > 0) ? -1 : 8;
    }

    public int getKeyCount() {
        // Counts by loading the full cursor; returns 0 when there is no database.
        Cursor c = queryKeys();
        if (c == null) return 0;
        int count = c.getCount();
        c.close();
        return count;
    }

    protected boolean removeKeyById(String id) {
        return keyDatabase != null ? keyDatabase.delete(id) > 0 : false;
    }

    /**
     * A null or empty PIN fails without touching the database; otherwise its SHA-256 is tried as
     * the AES key for the stored value.
     */
    protected boolean verifyKey(String pin, String id) {
        return (keyDatabase != null && pin != null && pin.length() != 0) ?
                keyDatabase.verifyKey(AesCrypto.sha256(pin), id) :
                false;
    }

    protected String decrypt(byte[] key, String fragment) {
        return AesCrypto.decrypt(key, fragment);
    }

    /**
     * Reports PayError(1) when no database exists and PayError(13) when no row had that id.
     */
    public void removeKey(String id, VerifyCallback vc) {
        if (keyDatabase == null) {
            vc.onError(new PayError(1));
            return;
        }
        if (removeKeyById(id)) {
            vc.onSuccess();
        } else {
            vc.onError(new PayError(13));
        }
    }

    public void listKeys(KeysCallback cb) {
        Cursor cursor = this.queryKeys();
        if (cursor != null) {
            // The array is sized from the cursor count, and rows fill it in the date order
            // queryAll uses; an empty table gives an empty array, not an error.
            KeyEntry[] entries = new KeyEntry[cursor.getCount()];
            int i = 0;
            if (cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {
                    entries[i] = new KeyEntry(cursor.getString(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("user_id")),
                            cursor.getString(cursor.getColumnIndex("key_name")),
                            cursor.getString(cursor.getColumnIndex("date"))
                    );
                    ++i;
                    cursor.moveToNext();
                }
            }
            cursor.close();
            cb.onSuccess(entries);
        } else {
            cb.onError(new PayError(1));
        }
    }

    /**
     * Hex SHA-256 of build properties, cut to the last {@code size} characters (0..64).
     */
    public String generateDeviceId(int size) {
        if (size < 0) {
            size = 0;
        } else {
            if (size > 64) {
                size = 64;
            }
        }
        // Joins brand, device, model, serial and hardware with slashes, so the same build values
        // always give the same id.
        String prehash = Build.BRAND + "/" + Build.DEVICE + "/" + Build.MODEL + "/" + Build.SERIAL + "/" + Build.HARDWARE;
        // Keeps the last size of the 64 hex characters: size 8 gives the final eight, and size 0
        // gives an empty string.
        return AesCrypto.bytesToHex(
                AesCrypto.sha256(prehash)
        )
                .substring(AesCrypto.bytesToHex(AesCrypto.sha256(prehash)).length() - size);
    }

    @Override
    public void onDone(TimeCorrector.CorrectionResult res) {
        // Results are ignored while disabled is true.
        if (disabled) {
            return;
        }
        // Each listed outcome is only logged; any other CorrectionResult throws
        // IllegalArgumentException.
        switch (res) {
            case TIME_ALREADY_CORRECT:
                Logger.logError("PayControl", "TIMECORRECTION onDone::TIME_ALREADY_CORRECT::" + clock.getCorrectedTimeMillis() + ", " + System.currentTimeMillis());
                break;
            case TIME_CORRECTED:
                Logger.logError("PayControl", "TIMECORRECTION onDone::TIME_CORRECTED::" + clock.getCorrectedTimeMillis() + ", " + System.currentTimeMillis());
                break;
            case ERROR_CONNECTIVITY_ISSUE:
                Logger.logError("PayControl", "TIMECORRECTION onDone::ERROR_CONNECTIVITY_ISSUE::" + clock.getCorrectedTimeMillis() + ", " + System.currentTimeMillis());
                break;
            case CANCELLED_BY_USER:
                Logger.logError("PayControl", "TIMECORRECTION onDone::CANCELLED_BY_USER");
                break;
            default:
                throw new IllegalArgumentException(String.valueOf(res));
        }
    }

    @Override
    public void onStarted() {
        Logger.logError("PayControl", "onStarted");
    }
}
