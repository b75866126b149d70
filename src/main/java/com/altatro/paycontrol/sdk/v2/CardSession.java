/*
 * Holds one card's token, key name, user id, expiry and encrypted key, and works through a
 * PayControl instance. Fields come either from an XML response via parseResponse or from a stored
 * record via loadCard, and both then call reset to drop any registered fingerprint. verifyPin
 * decrypts the key with the pin's hash and registers the result as a fingerprint under a lookup
 * key hashed from user id, key name and expiry; isValid and encryptPayload read that fingerprint
 * back. submit stores a new key, and process verifies the old pin before updating to a new one.
 * Outcomes decided in this class return -1 for success.
 */
package com.altatro.paycontrol.sdk.v2;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CardSession
    implements Serializable
{

    public CardSession(PayControl payControl) {
	super();
	this.payControl = payControl;
	this.state = 3;
    }

    /**
     * Checks the input values.
     * @return -1 when the input is acceptable, otherwise an error code
     */
    private int validateInput(String keyName, String pin, boolean force) {
	int result = -1;
	// Checks run in a fixed order, so an empty pin reports 6 even when the key name is also bad.
	if ((pin == null) || (pin.length() == 0)) {
	    result = 6;
	} else if (pin.length() < minLength) {
	    result = 11;
	} else if ((keyName == null)
		|| (!force && (keyName.length() == 0))) {
	    result = 5;
	} else if (!(isMissingCredentials())
		&& (payControl.hasKeyName(keyName))
		&& (!force)) {
	    result = 10;
	}
	return result;
    }

    private XmlPullParser createParser(String xml)
            throws XmlPullParserException
    {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(xml));
        return xpp;
    }

    public String getLookupKey() {
	// Null is replaced by "" and stored, so callers such as isValid test for length 0 rather than
	// null.
	if (lookupKey == null) {
	    lookupKey = "";
	}
	return lookupKey;
    }

    /**
     * When no encrypted key is held but a token is, the stored key is read and decrypted with the
     * pin hash; if that fails, the fingerprint registered under the lookup key is used instead.
     */
    protected String encryptPayload(String pin) {
	String key = getEncryptedKey();
	byte[] pinHash = AesCrypto.sha256(pin);
	if (((key == null)
		|| (key.length() == 0))
		&& (getToken() != null)
		&& (getToken().length() > 0)) {

	    key = AesCrypto.decrypt(pinHash, payControl.readKey(getToken(), true).getEncryptedKey());
	    if (key == null) {
		key = payControl.getFingerprint(getLookupKey());
	    }
	}
	if (key == null) {
	    return null;
	} else {
	    return encryptWithKey(pinHash, key);
	}
    }

    protected String encryptWithKey(byte[] pinHash, String key) {
	return isMissingCredentials() ? null : AesCrypto.encrypt(pinHash, key);
    }

    public boolean isValid() {
	boolean valid;
	// With no lookup key yet, one is computed from the current fields and kept only if a
	// fingerprint exists under it, so later calls reuse it directly.
	if (getLookupKey().length() == 0) {
	    String computedKey = computeKey();
	    valid = payControl.hasFingerprint(computedKey);
	    if (valid) {
		setLookupKey(computedKey);
	    }
	} else {
	    valid = payControl.hasFingerprint(getLookupKey());
	}
	return valid;
    }

    public int loadCard(String token) {
	CardSession stored = payControl.readKey(token, false);
	if (stored != null) {
	    this.setExpDate(stored.expDate);
	    this.setKeyName(stored.keyName);
	    this.setUserId(stored.userId);
	    this.setToken(token);
	    // reset drops any fingerprint under the old lookup key, which is hashed from the fields
	    // just replaced.
	    this.reset();
	    return -1;
	} else {
	    return payControl.checkDatabase().getErrorCode();
	}
    }

    public int parseResponse(String xml) {
	String tagName = "";
	try {
	    // All spaces and line breaks are removed, inside element text too: "<userId> 4 2
	    // </userId>" yields the user id "42".
	    xml = xml.trim().replaceAll(" ", "");
	    xml = xml.replaceAll("\n", "").replaceAll("\r", "");
	    XmlPullParser xpp = createParser(xml);
	    while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
		switch (xpp.getEventType()) {
		case XmlPullParser.START_TAG:
		    // Text is assigned by the most recent start tag, compared ignoring case; text under
		    // any other tag is ignored.
		    tagName = xpp.getName();
		    break;
		case XmlPullParser.TEXT:
		    if (tagName.equalsIgnoreCase("userId")) {
			///getting the userId ;)
			setUserId(xpp.getText());
		    } else if (tagName.equalsIgnoreCase("expDate")) {
			///getting the expDate ;)
			setExpDate(xpp.getText());
		    } else if (tagName.equalsIgnoreCase("encryptedKey")) {
			///getting the encryptedKey ;)
			setEncryptedKey(xpp.getText());
		    }
		    break;
		default:
		    break;
		}
		xpp.next();
	    }
	    // Parsing may have replaced the user id and expiry that the lookup key hashes, so the old
	    // fingerprint is dropped.
	    reset();
	    return -1;
	} catch (XmlPullParserException ex) {
	    return 14;
	} catch (IOException ex) {
	    return 14;
	}
    }

    protected boolean isMissingCredentials() {
	return (this.getExpDate() == null) || (this.getUserId() == null);
    }

    public int reset() {
	// Removes the fingerprint under the current lookup key, "" when none was set, then clears the
	// key.
	if (null != getLookupKey()) {
	    payControl.removeFingerprint(getLookupKey());
	}
	this.setLookupKey(null);
	return -1;
    }

    public int submit(String keyName, String pin) {
	// A held encrypted key is decrypted with the pin hash and replaced only if decryption
	// succeeds; otherwise it stays as it was.
	if ((getEncryptedKey() != null)
		&& (getEncryptedKey().length() > 0)) {
	    String decrypted = payControl.decrypt(AesCrypto.sha256(pin), getEncryptedKey());
	    if (decrypted != null) {
		this.setEncryptedKey(decrypted);
	    }
	}
	int ret = this.validateInput(keyName, pin, false);
	return (ret == -1) ? payControl.storeKey(this, keyName, pin) : ret;
    }

    public int verifyPin(String pin) {
	if ((pin == null) || (pin.length() == 0)) {
	    return 6;
	}
	// Without a token the held encrypted key is decrypted directly; with one, payControl.verifyKey
	// must accept pin and token first, and then the stored record's key is decrypted.
	if (getToken() == null || getToken().length() == 0) {
	    String decrypted = AesCrypto.decrypt(AesCrypto.sha256(pin), this.getEncryptedKey());
	    if (decrypted != null) {
		setLookupKey(this.computeKey());
		// With or without a token, the decrypted key is registered as the fingerprint value.
		payControl.putFingerprint(getLookupKey(), decrypted);
		return -1;
	    } else {
		return 7;
	    }
	} else {
	    if (payControl.verifyKey(pin, getToken())) {
		String key = payControl.readKey(getToken(), true).getEncryptedKey();
		String decrypted = AesCrypto.decrypt(AesCrypto.sha256(pin), key);
		if (decrypted != null) {
		    setLookupKey(this.computeKey());
		    payControl.putFingerprint(getLookupKey(), decrypted);
		    return -1;
		} else {
		    return 7;
		}
	    } else {
		return 7;
	    }
	}
    }

    public int process(String token, String pin, String newPin) {
	// The token is set before verifyPin because that method picks its branch by whether a token is
	// present.
	this.setToken(token);
	int ret = verifyPin(pin);
	if (ret == -1) {
	    // The stored key name goes in as the name and the new pin as the
	    // pin, with force, so the card's own existing name is allowed.
	    ret = validateInput(this.keyName, newPin, true);
	    if (ret == -1) {
		ret = payControl.updateKey(this, newPin);
		if (ret == -1) {
		    this.reset();
		}
	    }
	}
	return ret;
    }

    /**
     * Builds the lookup key as a hex hash of user id, key name and expiry date.
     */
    private String computeKey() {
	// Fields are joined with no separator, and a null field adds the text "null" to the hashed
	// string.
	return AesCrypto.bytesToHex(AesCrypto.sha256(userId + keyName + getExpDate()));
    }

    public String getExpDate() {
	return KeyDatabase.formatDate(expDate);
    }

    public String getToken() {
	return token;
    }

    public String getKeyName() {
	return keyName;
    }

    protected String getEncryptedKey() {
	return encryptedKey;
    }

    public String getUserId() {
	return userId;
    }

    public int getState() {
	return state;
    }

    protected void setExpDate(String expDate) {
	this.expDate = expDate;
    }

    protected void setLookupKey(String lookupKey) {
	this.lookupKey = lookupKey;
    }

    protected void setToken(String token) {
	this.token = token;
    }

    protected void setKeyName(String keyName) {
	this.keyName = keyName;
    }

    protected void setEncryptedKey(String encryptedKey) {
	this.encryptedKey = encryptedKey;
    }

    protected void setUserId(String userId) {
	this.userId = userId;
    }
    private String token;
    private String keyName;
    private String encryptedKey;
    private String userId;
    private String expDate;
    private String lookupKey;
    private PayControl payControl;
    protected static int minLength = 4;
    private int state;
}
