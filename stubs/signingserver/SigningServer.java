// Stand-in for the bank's signing server that the signing SDK (tech.brisavik.sdk.v5) calls at a
// user's pc_external_url: a plain JDK HTTP server on the loopback address. It knows the users
// given to it (the user JSON the app imports), keeps what they register, holds transactions and
// checks confirm/decline codes, signatures and request authorization against the users' keys.
package signingserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * URL scheme (the SDK's SdkUtils builds the same): {base}/health_check (GET, answers the API
 * version); {base}/jsonrequest_v1|2 (POST, an envelope with request_type and auth_code);
 * {base}/jsonrequest_v3[/remote]/{request path} for op types 3 and later, whose user is the one
 * whose key verifies the PC-Authorization header (key/activate: whose activation code matches). Admin calls (no jsonrequest segment): POST {base}/{system_id}/users
 * with a user JSON; POST {base}/{system_id}/users/{user_id}/transactions with {text, snippet,
 * binary_data (base64), confirm_code_length}; GET .../transactions/{id} gives its state; POST
 * .../transactions/{id}/confirm|decline with a confirm_code/decline_code checks an offline code.
 */
public class SigningServer {

    public static final class User {
        final String id, systemId;
        final int flags, authPeriod, signPeriod;
        final byte[] kHmac, kAuth, credentialsSalt;
        final String activationCode;
        String credential, salt, fingerprint, pushType, pushId, appId, publicKey, autosignPublicKey;
        byte[] checkValue;
        public final List<String> events = new ArrayList<>();

        User(JsonObject json) throws Exception {
            id = str(json, "user_id");
            systemId = str(json, "system_id");
            flags = json.has("key_flags") ? json.get("key_flags").getAsInt() : 0;
            JsonObject settings = json.has("system_settings") ? json.getAsJsonObject("system_settings") : new JsonObject();
            authPeriod = settings.has("auth_code_time_sampling_interval") ? settings.get("auth_code_time_sampling_interval").getAsInt() : 180;
            signPeriod = settings.has("confirm_code_time_sampling_interval") ? settings.get("confirm_code_time_sampling_interval").getAsInt() : 180;
            credentialsSalt = json.has("credentials_salt") ? b64(str(json, "credentials_salt")) : null;
            // Server-side knowledge the app's import ignores: the activation code of an online
            // activation and the credential value the encrypted key is protected with.
            activationCode = str(json, "activation_code");
            credential = str(json, "credential_value");
            byte[] keys;
            if (json.has("key_content")) {
                keys = b64(str(json, "key_content").trim());
            } else {
                JsonObject enc = json.getAsJsonObject("encrypted_key");
                if (enc == null || credential == null)
                    throw new IllegalArgumentException("user " + id + ": key_content, or encrypted_key with credential_value, needed");
                // KEK = PBKDF2-HMAC-SHA256(credential, user id, 2000); AES/CBC/PKCS5 with the key's iv.
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(pbkdf2(b64(credential), id.getBytes(), 2000), "AES"),
                        new IvParameterSpec(b64(str(enc, "iv"))));
                keys = cipher.doFinal(b64(str(enc, "data")));
            }
            kHmac = Arrays.copyOfRange(keys, 0, keys.length / 2);
            kAuth = Arrays.copyOfRange(keys, keys.length / 2, keys.length);
        }

        public String pushId() { return pushId; }
        public String pushType() { return pushType; }
        public String publicKey() { return publicKey; }
        public String autosignPublicKey() { return autosignPublicKey; }
        public String fingerprint() { return fingerprint; }
    }

    public static final class Transaction {
        public final String id, userId, text, snippet;
        final byte[] binary;
        final int codeLength;
        public volatile String status = "pending";
        public volatile String declineReason;

        Transaction(String id, String userId, String text, String snippet, byte[] binary, int codeLength) {
            this.id = id; this.userId = userId; this.text = text; this.snippet = snippet;
            this.binary = binary; this.codeLength = codeLength;
        }
    }

    /** An error answer: HTTP status, the server's error code (PCNetError.ErrorCode) and a text. */
    static final class Fail extends Exception {
        final int http, code;
        Fail(int http, int code, String message) { super(message); this.http = http; this.code = code; }
    }

    private final HttpServer http;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    /** The version the health check answers. */
    public volatile int apiVersion = 5;

    public SigningServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "signing-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { http.stop(0); }

    public User addUser(String userJson) throws Exception {
        User u = new User(JsonParser.parseString(userJson).getAsJsonObject());
        users.put(u.id, u);
        return u;
    }

    public User user(String id) { return users.get(id); }

    public Transaction transaction(String id) { return transactions.get(id); }

    public Transaction addTransaction(String userId, String text, String snippet, byte[] binary, int codeLength) {
        Transaction t = new Transaction("tx" + nextId.getAndIncrement(), userId, text, snippet, binary, codeLength);
        transactions.put(t.id, t);
        return t;
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] out;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            List<String> seg = new ArrayList<>();
            for (String s : ex.getRequestURI().getPath().split("/")) if (!s.isEmpty()) seg.add(s);
            Object answer = route(ex, seg, body);
            if (answer instanceof byte[]) {
                out = (byte[]) answer;
                type = "application/octet-stream";
            } else {
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.http;
            JsonObject error = new JsonObject();
            error.addProperty("code", f.code);
            error.addProperty("message", f.getMessage());
            JsonObject json = new JsonObject();
            json.add("error", error);
            out = json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            out = ("{\"error\":{\"code\":283,\"message\":\"" + e.getClass().getSimpleName() + "\"}}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(HttpExchange ex, List<String> seg, byte[] body) throws Exception {
        String method = ex.getRequestMethod();
        int agent = -1;
        for (int i = 0; i < seg.size(); i++) if (seg.get(i).startsWith("jsonrequest_v")) agent = i;
        if (agent < 0) {
            if (!seg.isEmpty() && seg.get(seg.size() - 1).equals("health_check")) {
                JsonObject json = new JsonObject();
                json.addProperty("pc_api_version", apiVersion);
                return json;
            }
            return admin(method, seg, body);
        }
        int version = Integer.parseInt(seg.get(agent).substring("jsonrequest_v".length()));
        List<String> rest = new ArrayList<>(seg.subList(agent + 1, seg.size()));
        if (!rest.isEmpty() && rest.get(0).equals("remote")) rest.remove(0);
        if (method.equals("GET")) throw new Fail(405, 289, "Method is not supported");
        if (version <= 2) return envelope(version, ex.getRequestHeaders().getFirst("Authorization"), body);
        String path = String.join("/", rest);
        JsonObject req = parse(body);
        User u = path.equals("key/activate") ? activating(req) : authorized(ex.getRequestHeaders().getFirst("PC-Authorization"), body);
        JsonObject answer = new JsonObject();
        if (path.isEmpty()) {
            // register (PATCH; POST where the client's HTTP stack has no PATCH), also autosign key
            if (req.has("device_fingerprint")) u.fingerprint = str(req, "device_fingerprint");
            if (req.has("push_address")) {
                JsonObject push = req.getAsJsonObject("push_address");
                u.pushType = str(push, "device_type");
                u.pushId = str(push, "device_push_id");
                u.appId = str(push, "app_id");
            }
            if (req.has("public_key")) u.publicKey = str(req, "public_key");
            if (req.has("autosign_public_key")) u.autosignPublicKey = str(req, "autosign_public_key");
        } else if (path.equals("events")) {
            synchronized (u.events) { u.events.add(str(req, "event_type")); }
        } else if (path.equals("transactions/get_list")) {
            answer.add("transaction_list", pending(u));
        } else if (rest.size() == 3 && rest.get(0).equals("transactions")) {
            Transaction t = findTransaction(u, rest.get(1));
            switch (rest.get(2)) {
                case "get_data":
                    JsonObject data = new JsonObject();
                    if (t.text != null) data.addProperty("text", t.text);
                    if (t.snippet != null) data.addProperty("snippet_text", t.snippet);
                    if (t.binary != null) data.addProperty("binary_data_url", baseOf(ex) + String.join("/", seg.subList(0, seg.size() - 1)) + "/get_binary_data");
                    data.addProperty("confirm_code_length", t.codeLength);
                    answer.add("transaction_data", data);
                    break;
                case "get_binary_data":
                    if (t.binary == null) throw new Fail(400, 217, "Transaction data is null");
                    return t.binary;
                case "confirm":
                    confirm(u, t, str(req, "confirm_code"), str(req, "signature"), fingerprintOf(u, req), true);
                    break;
                case "decline":
                    decline(u, t, str(req, "decline_reason"), str(req, "decline_code"), fingerprintOf(u, req), true);
                    break;
                default:
                    throw new Fail(404, 289, "Method is not supported");
            }
        } else if (path.equals("key/activate")) {
            answer.add("credentials", credentials("credential_value", u.credential));
        } else if (path.equals("key/credentials/get_salt")) {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            u.salt = b64e(salt);
            answer.add("credentials", credentials("salt", u.salt));
        } else if (path.equals("key/credentials/set")) {
            if (u.salt == null) throw new Fail(400, 346, "Password setup was not initialized");
            byte[] check = b64(str(req, "check_value"));
            byte[] expected = hmac(u.kHmac, cat(check, trimmed(req.get("timestamp").getAsLong())));
            if (!b64e(expected).equals(str(req, "confirm_code"))) throw new Fail(401, 248, "Wrong auth code");
            u.checkValue = check;
            if (u.credential == null) {
                byte[] c = new byte[32];
                new SecureRandom().nextBytes(c);
                u.credential = b64e(c);
            }
            answer.add("credentials", credentials("credential_value", u.credential));
        } else if (path.equals("key/credentials/auth")) {
            if (u.checkValue == null) throw new Fail(400, 345, "Password has not been set");
            byte[] expected = sha256(cat(u.checkValue, trimmed(req.get("timestamp").getAsLong())));
            if (!b64e(expected).equals(str(req, "auth_value"))) throw new Fail(400, 344, "Password is incorrect");
            answer.add("credentials", credentials("credential_value", u.credential));
        } else {
            throw new Fail(404, 289, "Method is not supported");
        }
        JsonObject json = new JsonObject();
        json.add("answer", answer);
        return json;
    }

    /** Op types 1 and 2: one URL, the request type in an envelope, auth codes over TLVs. */
    private Object envelope(int version, String authorization, byte[] body) throws Exception {
        JsonObject env = parse(body);
        String type = str(env, "request_type");
        JsonObject req = env.has("request") ? env.getAsJsonObject("request") : new JsonObject();
        String tid = str(req, "transaction_id");
        User u = tid != null && !req.has("user_id") ? findUser(findAnyTransaction(tid).userId) : findUser(str(req, "user_id"));
        if (version >= 2) checkAuthorization(u, authorization, body);
        byte[] system = tlv(0x16, bytes(u.systemId)), user = tlv(0x12, bytes(u.id));
        JsonObject answer = new JsonObject();
        switch (String.valueOf(type)) {
            case "reg_fingerprint":
                checkAuthCode(u, req, system, user, tlv(0x13, bytes(str(req, "fingerprint"))));
                u.fingerprint = str(req, "fingerprint");
                break;
            case "reg_pubkey":
                checkAuthCode(u, req, system, user, tlv(0x21, bytes(str(req, "public_key"))));
                u.publicKey = str(req, "public_key");
                break;
            case "reg_device":
                checkAuthCode(u, req, system, user, tlv(0x17, bytes(str(req, "device_type"))), tlv(0x18, bytes(str(req, "device_id"))));
                u.pushType = str(req, "device_type");
                u.pushId = str(req, "device_id");
                break;
            case "get_transactions": {
                JsonArray statuses = req.getAsJsonArray("transaction_status");
                byte[][] parts = new byte[statuses.size() + 1][];
                parts[0] = user;
                for (int i = 0; i < statuses.size(); i++) parts[i + 1] = tlv(0x19, bytes(statuses.get(i).getAsString()));
                checkAuthCode(u, req, parts);
                answer.add("transaction_list", pending(u));
                break;
            }
            case "get_transaction_data": {
                Transaction t = findTransaction(u, tid);
                checkAuthCode(u, req, tlv(0x15, bytes(tid)));
                JsonObject data = new JsonObject();
                if (t.text != null) data.addProperty("transaction_text", t.text);
                if (t.binary != null) data.addProperty("binary_data", b64e(t.binary));
                JsonObject json = new JsonObject();
                json.addProperty("confirm_code_length", t.codeLength);
                json.add("transaction_data", data);
                return json;
            }
            case "confirm_transaction":
                confirm(u, findTransaction(u, tid), str(req, "confirm_code"), str(req, "signature"), u.fingerprint, false);
                break;
            case "decline_transaction":
                decline(u, findTransaction(u, tid), str(req, "decline_reason"), str(req, "decline_code"), u.fingerprint, false);
                break;
            case "password_invalid":
                synchronized (u.events) { u.events.add("password_invalid"); }
                break;
            default:
                throw new Fail(400, 289, "Method is not supported");
        }
        JsonObject json = new JsonObject();
        json.add("answer", answer);
        return json;
    }

    private Object admin(String method, List<String> seg, byte[] body) throws Exception {
        int n = seg.size();
        if (method.equals("POST") && n >= 2 && seg.get(n - 1).equals("users")) {
            User u = addUser(new String(body, StandardCharsets.UTF_8));
            JsonObject json = new JsonObject();
            json.addProperty("user_id", u.id);
            return json;
        }
        int at = seg.lastIndexOf("users");
        if (at < 0 || n < at + 3 || !seg.get(at + 2).equals("transactions")) throw new Fail(404, 289, "Method is not supported");
        User u = findUser(seg.get(at + 1));
        if (n == at + 3 && method.equals("POST")) {
            JsonObject req = parse(body);
            String binary = str(req, "binary_data");
            Transaction t = addTransaction(u.id, str(req, "text"), str(req, "snippet"), binary == null ? null : b64(binary),
                    req.has("confirm_code_length") ? req.get("confirm_code_length").getAsInt() : 6);
            JsonObject json = new JsonObject();
            json.addProperty("transaction_id", t.id);
            return json;
        }
        Transaction t = findTransaction(u, seg.get(at + 3));
        if (n == at + 5 && method.equals("POST")) {
            JsonObject req = parse(body);
            if (seg.get(at + 4).equals("confirm")) confirm(u, t, str(req, "confirm_code"), null, u.fingerprint, true);
            else decline(u, t, str(req, "decline_reason"), str(req, "decline_code"), u.fingerprint, true);
        }
        JsonObject json = new JsonObject();
        json.addProperty("transaction_id", t.id);
        json.addProperty("status", t.status);
        return json;
    }

    /** An online confirmation carries a signature, checked under the registered public key. */
    private void confirm(User u, Transaction t, String code, String signature, String fingerprint, boolean withSnippet) throws Exception {
        byte[] data = checkCode(u, t, null, code, fingerprint, withSnippet);
        if (signature != null) {
            if (u.publicKey == null) throw new Fail(400, 276, "Public key is empty");
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(hex(u.publicKey))));
            verifier.update(data);
            if (!verifier.verify(hex(signature))) throw new Fail(400, 278, "Signature is invalid");
        }
        t.status = "confirmed";
    }

    private void decline(User u, Transaction t, String reason, String code, String fingerprint, boolean withSnippet) throws Exception {
        if (reason == null) throw new Fail(400, 270, "Decline reason is null");
        checkCode(u, t, reason, code, fingerprint, withSnippet);
        t.declineReason = reason;
        t.status = "declined";
    }

    /**
     * The code is HMAC-SHA256 under kHmac over the transaction's TLV: text (tag 0x11 with the
     * length of text, binary data and decline reason), the binary data, the decline reason, the
     * snippet (0x23), the user id (0x12), the device fingerprint (0x13, for users with flag 1) and
     * the time window (0x14); the window before and after the current one are accepted too.
     * Returns the signed bytes.
     */
    private byte[] checkCode(User u, Transaction t, String reason, String code, String fingerprint, boolean withSnippet) throws Fail {
        if (code == null) throw new Fail(400, 255, "Confirmation code is null");
        if (!t.status.equals("pending")) throw new Fail(400, 232, "Transaction has already been processed");
        byte[] text = bytes(t.text == null ? "" : t.text), binary = t.binary == null ? new byte[0] : t.binary;
        byte[] declined = bytes(reason == null ? "" : reason);
        byte[] head = ByteBuffer.allocate(5 + text.length).put((byte) 0x11)
                .putInt(text.length + binary.length + declined.length).put(text).array();
        byte[] snippet = withSnippet && t.snippet != null && !t.snippet.isEmpty() ? tlv(0x23, bytes(t.snippet)) : new byte[0];
        byte[] print = (u.flags & 1) != 0 && fingerprint != null && !fingerprint.isEmpty() ? tlv(0x13, bytes(fingerprint)) : new byte[0];
        long window = System.currentTimeMillis() / 1000 / u.signPeriod;
        for (long w = window - 1; w <= window + 1; w++) {
            byte[] data = cat(head, binary, declined, snippet, tlv(0x12, bytes(u.id)), print, tlv(0x14, trimmed(w)));
            if (hexOf(hmac(u.kHmac, data)).equalsIgnoreCase(code)) return data;
        }
        throw new Fail(400, 239, "Confirmation code is not valid");
    }

    /** Op types 1-2: auth_code is HMAC-SHA256 under kAuth over the given TLVs and the auth time window. */
    private void checkAuthCode(User u, JsonObject req, byte[]... parts) throws Fail {
        String code = str(req, "auth_code");
        if (code == null) throw new Fail(400, 268, "Auth code is null");
        long window = System.currentTimeMillis() / 1000 / u.authPeriod;
        for (long w = window - 1; w <= window + 1; w++) {
            if (hexOf(hmac(u.kAuth, cat(cat(parts), tlv(0x14, trimmed(w))))).equalsIgnoreCase(code)) return;
        }
        throw new Fail(401, 248, "Wrong auth code");
    }

    /** The header is hex HMAC-SHA256 under kAuth over SHA-256 of the body. */
    private static void checkAuthorization(User u, String header, byte[] body) throws Fail {
        if (header == null || !hexOf(hmac(u.kAuth, sha256(body))).equalsIgnoreCase(header))
            throw new Fail(401, 288, "HTTP Authorization was not successful");
    }

    /** The user whose kAuth verifies the header; none (an unknown user or a wrong key) is refused. */
    private User authorized(String header, byte[] body) throws Fail {
        if (header == null) throw new Fail(401, 288, "HTTP Authorization is missing");
        for (User u : users.values()) {
            if (hexOf(hmac(u.kAuth, sha256(body))).equalsIgnoreCase(header)) return u;
        }
        throw new Fail(401, 288, "HTTP Authorization was not successful");
    }

    /**
     * The user whose activation code gives the request's activation value:
     * Base64(SHA-256(SHA-256(activation code, credentials salt), time)).
     */
    private User activating(JsonObject req) throws Fail {
        byte[] ts = trimmed(req.get("timestamp").getAsLong());
        for (User u : users.values()) {
            if (u.activationCode == null || u.credentialsSalt == null) continue;
            byte[] first = sha256(cat(u.activationCode.getBytes(StandardCharsets.UTF_8), u.credentialsSalt));
            if (b64e(sha256(cat(first, ts))).equals(str(req, "activation"))) return u;
        }
        throw new Fail(400, 342, "Activation code is incorrect");
    }

    private User findUser(String id) throws Fail {
        User u = id == null ? null : users.get(id);
        if (u == null) throw new Fail(400, 208, "User not found");
        return u;
    }

    private Transaction findAnyTransaction(String id) throws Fail {
        Transaction t = id == null ? null : transactions.get(id);
        if (t == null) throw new Fail(400, 231, "Transaction not found");
        return t;
    }

    private Transaction findTransaction(User u, String id) throws Fail {
        Transaction t = findAnyTransaction(id);
        if (!t.userId.equals(u.id)) throw new Fail(400, 215, "Transaction belongs to another user");
        return t;
    }

    private JsonArray pending(User u) {
        JsonArray list = new JsonArray();
        transactions.values().stream().filter(t -> t.userId.equals(u.id) && t.status.equals("pending"))
                .map(t -> t.id).sorted().forEach(list::add);
        return list;
    }

    private static String fingerprintOf(User u, JsonObject req) {
        return req.has("device_fingerprint") ? str(req, "device_fingerprint") : u.fingerprint;
    }

    private static String baseOf(HttpExchange ex) {
        return "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/";
    }

    private static JsonObject credentials(String name, String value) {
        JsonObject json = new JsonObject();
        json.addProperty(name, value);
        return json;
    }

    private static JsonObject parse(byte[] body) {
        JsonElement e = body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject json, String name) {
        JsonElement e = json.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static byte[] bytes(String s) { return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8); }

    private static byte[] tlv(int tag, byte[] value) {
        return ByteBuffer.allocate(5 + value.length).put((byte) tag).putInt(value.length).put(value).array();
    }

    /** A long as big-endian bytes without leading zero bytes, as the SDK encodes times. */
    private static byte[] trimmed(long n) {
        byte[] b = ByteBuffer.allocate(8).putLong(n).array();
        int i = 0;
        while (i < 8 && b[i] == 0) i++;
        return Arrays.copyOfRange(b, i, 8);
    }

    private static byte[] cat(byte[]... parts) {
        int len = 0;
        for (byte[] p : parts) len += p.length;
        ByteBuffer b = ByteBuffer.allocate(len);
        for (byte[] p : parts) b.put(p);
        return b.array();
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** PBKDF2 with HMAC-SHA256 over raw password bytes, one 32-byte block. */
    private static byte[] pbkdf2(byte[] password, byte[] salt, int iterations) {
        byte[] u = hmac(password, cat(salt, new byte[]{0, 0, 0, 1}));
        byte[] result = u.clone();
        for (int i = 1; i < iterations; i++) {
            u = hmac(password, u);
            for (int j = 0; j < result.length; j++) result[j] ^= u[j];
        }
        return result;
    }

    private static byte[] b64(String s) { return Base64.getMimeDecoder().decode(s); }

    private static String b64e(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    private static String hexOf(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /**
     * Usage: SigningServer port [users.json [transactions.json]]. users.json holds a user JSON or
     * an array of them; transactions.json an array of {user_id, text, snippet, binary_data,
     * confirm_code_length}.
     */
    public static void main(String[] args) throws Exception {
        SigningServer server = new SigningServer(Integer.parseInt(args[0]));
        if (args.length > 1) {
            JsonElement list = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
            for (JsonElement e : list.isJsonArray() ? list.getAsJsonArray() : List.of(list)) server.addUser(e.toString());
        }
        if (args.length > 2) {
            for (JsonElement e : JsonParser.parseString(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject t = e.getAsJsonObject();
                String binary = str(t, "binary_data");
                Transaction tx = server.addTransaction(str(t, "user_id"), str(t, "text"), str(t, "snippet"),
                        binary == null ? null : b64(binary), t.has("confirm_code_length") ? t.get("confirm_code_length").getAsInt() : 6);
                System.out.println("transaction " + tx.id + " for " + tx.userId);
            }
        }
        System.out.println("Signing server stand-in listening on " + server.baseUrl());
    }
}
