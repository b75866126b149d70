/*
 * Turns a failed network exchange into a localized error text that can be shown to the user. The
 * three-argument constructor takes an app-side code, a numeric server code and the raw response
 * body, and fixes the message once. An HTML body gives a generic unknown-error text. Otherwise
 * formatMessage looks the server code up through ErrorCode.fromCode and one of three static
 * message maps, and the raw body is the fallback. getMessage returns that stored text for type 13,
 * and for any other type it indexes the per-locale table from getErrorDescriptions. The nested
 * ErrorCode enum and the static block that fills messagesRu, messagesEn and messagesZh share enum
 * constant names as keys, so the two must be edited together.
 */
package unnamed;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Instances come in two kinds. Those built by the three-argument constructor hold a server-derived
 * message and type 13. Those built from a bare error code take their text only from the
 * description table. The four instance fields below are not transient, so they belong to the
 * serialized form.
 */
public class PCNetError extends BaseErrorCode implements Serializable {


    /**
     * App-side code given by the caller. It is stored and returned by getCode but never used to
     * choose a message. It stays 0 when the one-argument constructor is used.
     */
    private int code;
    /**
     * Numeric code reported by the server, and the value that formatMessage maps through
     * ErrorCode; for example 208 resolves to USER_NOT_FOUND. It stays 0 under the one-argument
     * constructor.
     */
    private int serverCode;

    /**
     * Raw response body exactly as received. toString prints it, and the constructor uses it as
     * the message when no mapped text exists. It may be null.
     */
    private String originalPayload;

    /**
     * Display text fixed once in the three-argument constructor and never changed afterwards by
     * the code shown. getMessage reads it only while type is 13. Under the one-argument
     * constructor it stays null, so the description table decides the text.
     */
    private String message = null;

    /**
     * The order of checks matters. The HTML test runs first, so an HTML error page is never handed
     * to the user as a message. Next the server code is mapped, and last the raw body is used.
     * Example with the English locale: serverCode 244 and a JSON body give "Error: 244\nHMAC is
     * not valid". The same call with a body containing "<html" gives "Unknown Error" no matter
     * what the code is.
     */
    public PCNetError(int code, int serverCode, String originalPayload) {

        // The base constructor gets 3, but the type field is set to 13 a few lines below. After
        // construction, type is therefore 13 whatever the base constructor did with its argument.
        super(3);
        // This is a case-sensitive substring test. A body containing "<html" counts as a page; one
        // with only "<HTML" in capitals falls through to the code lookup and, if that fails, is
        // shown raw. A null body skips this branch, and the short-circuit && keeps contains from
        // being called on null.
        if ((originalPayload != null) && originalPayload.contains("<html")) {
            // Only Russian gets a translated text on this path. Chinese and Indonesian settings
            // also receive the English "Unknown Error". No server code is looked up here, even
            // when a valid one was supplied.
            message = PcError.isRussian() ? "Неизвестная ошибка"  : "Unknown Error";
        } else {
            // serverCode, not code, is what gets mapped, so the app-side code never affects the
            // text. Chinese example: serverCode 208 gives "错误: 208\n未找到用户".
            message = formatMessage(serverCode);
            // The result is empty for -1, for a number with no ErrorCode constant (such as 260),
            // and for a constant with no text in the chosen map. formatMessage as shown returns ""
            // rather than null, so the isEmpty test is the one that fires. If originalPayload is
            // also null, message stays null and getMessage then returns "" for type 13.
            if ((message == null) || (message.isEmpty())) {
                message = originalPayload; // если не нашли сообщение - отдаем как есть
            }
        }
        // type 13: the message is taken from the server response
        this.type = 13;
        // These fields are set after the message is resolved. formatMessage reads only its
        // argument and the static maps, so this order does not change the result.
        this.serverCode = serverCode;
        this.code = code;
        this.originalPayload = originalPayload;
    }

    /**
     * The lint suppression covers String.format called without an explicit Locale. The %1$d number
     * is therefore rendered with the device's default formatting locale.
     */
    @SuppressLint("DefaultLocale")
    private String formatMessage(int code) {
        // The template and the map are chosen together, so the prefix language always matches the
        // text language.
        String template;
        HashMap<String, String> messages;

        // Locales are tried in order: Russian, then Chinese, then English for everything else,
        // Indonesian included, because there is no Indonesian map. These checks run before the -1
        // test, so a locale is chosen even when the result is then discarded.
        if (PcError.isRussian()) {
            messages = messagesRu;
            template = "Ошибка: %1$d\n%2$s";
        } else if (PcError.isChinese()) {
            messages = messagesZh;
            template = "错误: %1$d\n%2$s";
        } else {
            messages = messagesEn;
            template = "Error: %1$d\n%2$s";
        }

        // -1 returns "" without scanning the enum, which sends the constructor straight to its
        // raw-body fallback.
        if (code == -1) {
            return "";
        }

        // fromCode scans every constant and gives null for a number that no constant carries.
        // Without the null test below, calling name() on that null would throw.
        ErrorCode errorCode = ErrorCode.fromCode(code);
        // Keys are enum names, so a code gets text only if it has both an enum constant and a put
        // for that name in the chosen map. Example: 339 resolves to a constant but has no map
        // entry, so "" comes back here.
        if ((errorCode == null) || !messages.containsKey(errorCode.name())) {
            return "";
        }
        // The arguments are positional: %1$d takes the numeric code and %2$s the localized text.
        // Russian example for 208: "Ошибка: 208\nПользователь не найден". The newline puts the
        // code and the description on separate lines.
        return String.format(template, code, messages.get(errorCode.name()));
    }

    @Override
    public String getMessage() {
        // Both conditions are needed. An object from the one-argument constructor whose type
        // happens to be 13 has a null message, so it skips this branch and reaches the table
        // lookup.
        if ((type == 13) && (message != null)) {
            return message;
        }

        // The bounds check keeps an out-of-range type from throwing
        // ArrayIndexOutOfBoundsException. Every table has 13 entries, indices 0 to 12, so a
        // negative type, type 13 with a null message, or anything larger returns "". Example: type
        // 3 with the English locale returns "Unknown error". getErrorDescriptions runs twice here
        // and builds a new array each time.
        return ((type >= 0 && type < getErrorDescriptions().length)
                ? getErrorDescriptions()[type]
                : "");
    }

    /**
     * Indexed by type, so all four arrays must keep the same order and length. Inserting an entry
     * in one language only would shift every later index in that language and show the wrong text.
     * A fresh array is returned on each call. The method is protected, so a subclass can supply
     * its own table and getMessage will index it.
     */
    protected String[] getErrorDescriptions() {
        // The same locale order as formatMessage, but this table adds an Indonesian variant that
        // the message maps lack.
        if (PcError.isRussian()) {
            return new String[]{
                    "Нет ошибки",
                    "Нет подключения к сети Интернет",
                    "Сервер временно недоступен",
                    "Неизвестная ошибка",
                    "URL не найден",
                    "Требуется ввод пароля",
                    "Отпечаток уже установлен",
                    "Операция не поддерживается",
                    "Время жизни сессии истекло",
                    "Формат ответа сервера не соответствует ожидаемому",
                    "Не удалось сохранить данные в память устройства",
                    "Не удалось установить соединение с сервером",
                    "Сервер вернул ошибку",
            };
        } else if (PcError.isChinese()) {
            return new String[]{
                    "没有错误",
                    "检查网络连接",
                    "服务暂时不可用",
                    "未知错误",
                    "URL找不到",
                    "需要密码",
                    "设备指纹已设定",
                    "不支持该操作",
                    "会话已过期",
                    "意外服务器响应格式",
                    "数据无法保存到设备存储",
                    "与服务器建立连接失败",
                    "服务器响应错误",
            };
        } else if (PcError.isIndonesian()) {
            return new String[]{
                    "Tidak ada kesalahan",
                    "Tidak ada koneksi internet",
                    "Layanan tidak tersedia untuk sementara",
                    "Kesalahan tidak diketahui",
                    "URL tidak ditemukan",
                    "Diperlukan kata sandi",
                    "Perangkat sidik jari sudah disetel",
                    "Operasi tidak didukung",
                    "Sesi telah berakhir",
                    "Format respons server tidak terduga",
                    "Data tidak dapat disimpan ke penyimpanan perangkat",
                    "Gagal terkoneksi dengan server",
                    "Server merespons dengan kesalahan",
            };
        }
        // The English table is the default for every locale not matched above.
        return new String[]{
                "No error", "No Internet connection", "Service temporarily unavailable", "Unknown error",
                "URL not found", "Password required", "Device fingerprint already set", "Operation not supported",
                "Session has expired", "The format of server response is unexpected",
                "Data could not be saved to the device storage", "Failed to establish connection with the server",
                "Server responded with an error",
        };
    }

    /**
     * Leaves code and serverCode at 0 and originalPayload and message at null. The type comes only
     * from the base constructor, and getMessage then reads the description table at that index,
     * returning "" when the index is outside 0 to 12.
     */
    public PCNetError(int errorCode) {
        super(errorCode);
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the raw server number, not the ErrorCode constant. Pass it to ErrorCode.fromCode to
     * get the constant, which is null for unlisted numbers such as 303.
     */
    public int getServerCode() {
        return serverCode;
    }

   /**
    * Prints the raw fields rather than the resolved message. A null payload appears as 'null', and
    * an HTML body is included in full, which can make the string long.
    */
   @Override
    public String toString() {
        return "PCNetError{" +
                "type=" + type  +
                ", code=" + code +
                ", serverCode=" + serverCode +
                ", originalHTTPPayload='" + originalPayload + '\'' +
                '}';
    }

    // Collection of mappings between error codes and their description in different languages
    static HashMap<String, String> messagesRu = new HashMap<>();
    /**
     * The English map serves every locale except Russian and Chinese in formatMessage. These field
     * initializers must stay above the static block in the source, because static initializers run
     * in textual order and the put calls would otherwise meet null maps.
     */
    static HashMap<String, String> messagesEn = new HashMap<>();
    /**
     * Written only by the static block below; the rest of the class only reads the maps. Keys are
     * ErrorCode.name() strings rather than the constants themselves.
     */
    static HashMap<String, String> messagesZh = new HashMap<>();

    /**
     * Each constant pairs the server's numeric code with an HTTP status. The numbers are not
     * contiguous: 260, 262, 266, 303 and 327 to 335 have no constant, and fromCode returns null
     * for them.
     */
    public enum ErrorCode {
        /**
         * The only constant with status 200. Its map text is a success message, so a server code 0
         * passed to the three-argument constructor becomes "Error: 0\nSuccess" under the English
         * locale.
         */
        NORMAL(0, 200),
        /**
         * A two-argument constant replaces the default status of 400; here it is 500. Others use
         * 410, 401, 404 or 423 as written.
         */
        JAVA_INTERNAL_ERROR(100, 500),
        SYSTEM_PROPERTY_ERROR(200),
        SYSTEM_ID_IS_NULL(201),
        SYSTEM_ID_IS_WRONG(202),
        SYSTEM_NOT_FOUND(203),
        /**
         * SYSTEM_IS_DELETED, USER_IS_DELETED and TRANSACTION_IS_DELETED are the constants that
         * carry 410.
         */
        SYSTEM_IS_DELETED(204, 410),
        SYSTEM_NAME_IS_NULL(205),
        USER_ID_IS_NULL(206),
        USER_ID_PREF_IS_NULL(207),
        USER_NOT_FOUND(208),
        USER_IS_DELETED(209, 410),
        DS_VERIFY_ERROR(210),
        DS_STRUCT_ERROR(211),
        STORE_TYPE_IS_WRONG(212),
        KEY_CONTAINER_ALIAS_IS_NULL(213),
        KEY_CONTAINER_NOT_EXISTS(214),
        TRANSACTION_DATA_UID_ERROR(215),
        TRANSACTION_DATA_ERROR(216),
        TRANSACTION_DATA_IS_NULL(217),
        REPORT_TPL_IS_NULL(218),
        REQUEST_ERROR(219),
        SYSTEM_ID_NOT_UNIQUE(220),
        REQUEST_SIGNATURE_NOT_VALID(221),
        SYSTEM_NOT_VALID(222),
        TRANSACTION_IS_NULL(231),
        TRANSACTION_CHECKED(232),
        ERROR_PARSE_REGISTER_SYSTEM_INFO(233),
        INCORRECT_USER_TYPE(234),
        COLLECTION_IS_EMPTY(235),
        NO_RESULT(236),
        PIN_IS_EMPTY(237),
        FPRINT_IS_EMPTY(238),
        OTP_IS_NOT_VALID(239),
        VALID_DATE_EXPIRED(240),
        SYSTEM_TYPE_IS_WRONG(241),
        SPART_LENGTH_IS_WRONG(242),
        DATA_TYPE_IS_WRONG(243),
        /**
         * Status 401 is carried by INVALID_HMAC, WRONG_AUTH_CODE, CONFIRM_CODE_LENGTH_IS_WRONG,
         * HTTP_AUTH_CODE_INVALID, EXT_AUTH_TEMPLATE_NOT_FOUND and EXT_AUTH_FAILED.
         */
        INVALID_HMAC(244, 401),
        KEY_INFO_NOT_FOUND(245),
        WRONG_SYSTEM_TYPE(246),
        FPRINT_IS_NOT_EMPTY(247),
        WRONG_AUTH_CODE(248, 401),
        CONFIRM_TYPE_IS_NULL(249),
        STORE_TYPE_IS_NULL(250),
        DEVICE_TYPE_IS_NULL(251),
        TRANSACTION_DATA_TYPE_IS_NULL(252),
        USER_ID_PREF_TOO_LONG(253),
        CONFIRM_CODE_LENGTH_IS_WRONG(254, 401),
        CONFIRM_CODE_IS_NULL(255),
        TRANSACTION_ID_IS_NULL(256),
        STATUS_LIST_IS_EMPTY(257),
        DEVICE_ID_IS_NULL(258),
        DEVICE_TYPE_IS_INCORRECT(259),
        /**
         * INVALID_OTP (261) and OTP_IS_NOT_VALID (239) share the same English and Chinese text.
         * Only the number in the formatMessage prefix tells them apart on screen.
         */
        INVALID_OTP(261),
        INVALID_KDF(263),
        PIN_LENGTH_IS_WRONG(264),
        PUSH_ID_IS_NULL(265),
        TRANSACTION_STATUS_INVALID(267),
        AUTH_CODE_IS_NULL(268),
        STATUS_LIST_IS_INCORRECT(269),
        DECLINE_REASON_IS_NULL(270),
        TRANSACTION_IS_NOT_UNIQUE(271),
        BILL_DATE_CORRUPTED(272),
        USER_BILL_DATE_CORRUPTED(273),
        TRANSACTION_IS_DELETED(274, 410),
        BILL_REQUEST_ALREADY_PROCESSED(275),
        PUBKEY_IS_EMPTY(276),
        PUBKEY_IS_NOT_EMPTY(277),
        SIGNATURE_IS_INVALID(278),
        SIGNATURE_IS_NULL(279),
        SIGNATURE_AND_CONFIRM_CODE_ARE_NULL(280),
        TRANSACTION_EXPIRED(281),
        JSON_SCHEME_NOT_SUPPORTED(282),
        JSON_REQUEST_INCORRECT(283),
        LICENSE_UPDATE_ERROR(284),
        LICENSE_EXPIRED(285),
        LICENSE_USER_COUNT_EXCEEDED(286),
        BILLING_TYPE_CORRUPTED(287),
        HTTP_AUTH_CODE_INVALID(288, 401),
        /**
         * NOT_SUPPORTED is the only constant with status 404.
         */
        NOT_SUPPORTED(289, 404),
        EXT_AUTH_TEMPLATE_NOT_FOUND(290, 401),
        EXT_AUTH_FAILED(291, 401),
        EXT_AUTH_TYPE_NOT_SUPPORTED(292),
        EXT_AUTH_NEEDED(293),
        /**
         * USER_IS_BLOCKED is the only constant with status 423.
         */
        USER_IS_BLOCKED(294, 423),
        KEY_EXPIRED(295),
        LICENSE_NOT_FOUND(296),
        PUSH_NOT_FOUND(297),
        SCORING_SETTINGS_IS_NULL(298),
        AUTOSING_SIGNATURE_IS_INVALID(299),
        SERVER_SCORING_SETTINGS_INCORRECT(300),
        SCORING_FAILED(301),
        HIGH_SCORING_RISK_LEVEL(302),
        AUTOSIGN_FAILED(304),
        AUTOSIGN_NOT_ALLOWED(305),
        ATTEMPT_ID_IS_NULL(306),
        FLEXIBLE_LICENSE_ERROR(307),
        UNSUPPORTED_BILLING_TYPE(308),
        LICENSE_ERROR(309),
        OPERATION_NOT_EXISTS(310),
        TRANSACTION_IS_NOT_IN_OPERATION(311),
        OPERATION_STATUS_INVALID(312),
        CREATE_OPERATION_ERROR(313),
        REMOTE_UPDATE_ERROR(314),
        REMOTE_UPDATE_ERROR_BLOCK(315),
        REMOTE_UPDATE_DISABLED(316),
        OPERATION_EXPIRED(317),
        DN_IS_NULL(318),
        CERT_REQUEST_PARAMS_IS_NULL(319),
        CERT_ISSUE_ERROR(320),
        NO_CERT_REQUEST(321),
        NO_CERT(322),
        NO_PKI_SETTINGS_DEFINED(323),
        CAN_NOT_USE_CERTIFICATE_CHAIN(324),
        CERT_STATUS_INVALID(325),
        CERT_REVOKE_ERROR(326),
        KEY_INDEX_OBSOLETED(336),
        KEY_INDEX_WRONG(337),
        DEVICE_FINGERPRINT_MISMATCH(338),
        /**
         * Neither this constant nor GOST_IMIT_DOESNT_MATCH has an entry in any of the three maps.
         * Server codes 339 and 347 therefore produce "" in formatMessage, and the constructor
         * shows the raw payload instead.
         */
        REQUEST_IS_LOCKED_BY_ANOTHER_REQUEST(339),
        KEY_NOT_ACTIVATED(340),
        ACTIVATION_ATTEMPTS_EXCEEDED(341),
        ACTIVATION_CODE_INCORRECT(342),
        PASSWORD_ATTEMPTS_EXCEEDED(343),
        PASSWORD_INCORRECT(344),
        PASSWORD_NOT_SET(345),
        CREDENTIALS_NOT_INITIALIZED(346),
        /**
         * The last constant, closed by the semicolon. A new constant goes before it and needs a
         * put in each of the three maps below to get localized text; otherwise the raw body is
         * shown.
         */
        GOST_IMIT_DOESNT_MATCH(347);

        /**
         * The value fromCode compares against. fromCode returns the first constant in declaration
         * order that carries a given value.
         */
        private final int code;
        /**
         * HTTP status paired with the code. It is 400 unless the constant passes a second
         * argument.
         */
        private final int httpStatus;

        /**
         * Delegates to the two-argument constructor with 400, so constants listed with one number
         * get status 400.
         */
        ErrorCode(int code) {
            this(code, 400);
        }

        /**
         * A linear search over values(), which returns a new array copy on each call. It returns
         * null rather than a default constant when nothing matches, so callers must test for null
         * as formatMessage does.
         */
        public static ErrorCode fromCode(int code) {
            for (ErrorCode error : ErrorCode.values()) {
                if (error.code == code) {
                    return error;
                }
            }

            return null;
        }

        /**
         * Sets both final fields. Every constant ends here, directly or through the one-argument
         * constructor.
         */
        ErrorCode(int code, int httpStatus) {
            this.code = code;
            this.httpStatus = httpStatus;
        }
    }

    static {
        // Russian texts. The block runs once, at class initialization, after the map field
        // initializers above it. Keys come from name(), so renaming a constant keeps keys and
        // lookups in step, while deleting a constant breaks compilation here.
        messagesRu.put(ErrorCode.NORMAL.name(), "Успешно");
        messagesRu.put(ErrorCode.JAVA_INTERNAL_ERROR.name(), "Внутренняя ошибка");
        messagesRu.put(ErrorCode.SYSTEM_PROPERTY_ERROR.name(), "Ошибка в настройках ИС");
        messagesRu.put(ErrorCode.SYSTEM_ID_IS_NULL.name(), "Идентификатор системы не задан");
        messagesRu.put(ErrorCode.SYSTEM_ID_IS_WRONG.name(), "ID системы неверен");
        messagesRu.put(ErrorCode.SYSTEM_NOT_FOUND.name(), "Система не найдена");
        messagesRu.put(ErrorCode.SYSTEM_IS_DELETED.name(), "Система удалена");
        messagesRu.put(ErrorCode.SYSTEM_NAME_IS_NULL.name(), "Имя системы не задано");
        messagesRu.put(ErrorCode.USER_ID_IS_NULL.name(), "Идентификатор пользователя не задан");
        messagesRu.put(ErrorCode.USER_ID_PREF_IS_NULL.name(), "Префикс ID пользователя не задан");
        messagesRu.put(ErrorCode.USER_NOT_FOUND.name(), "Пользователь не найден");
        messagesRu.put(ErrorCode.USER_IS_DELETED.name(), "Пользователь удален");
        messagesRu.put(ErrorCode.DS_VERIFY_ERROR.name(), "ЭП не верна");
        messagesRu.put(ErrorCode.DS_STRUCT_ERROR.name(), "Структура ЭП не верна");
        messagesRu.put(ErrorCode.STORE_TYPE_IS_WRONG.name(), "Тип хранилища неверен");
        messagesRu.put(ErrorCode.KEY_CONTAINER_ALIAS_IS_NULL.name(), "Alias ключевого контейнера не задан");
        messagesRu.put(ErrorCode.KEY_CONTAINER_NOT_EXISTS.name(), "Ключевой контейнер не существует");
        // The two adjacent literals are joined at compile time into one string.
        messagesRu.put(ErrorCode.TRANSACTION_DATA_UID_ERROR.name(), "Неверные данные транзакции " + "(User ID не совпадает)");
        messagesRu.put(ErrorCode.TRANSACTION_DATA_ERROR.name(), "Неверные данные транзакции");
        messagesRu.put(ErrorCode.TRANSACTION_DATA_IS_NULL.name(), "Данные транзакции не заданы");
        messagesRu.put(ErrorCode.REPORT_TPL_IS_NULL.name(), "Неверный шаблон отчета");
        messagesRu.put(ErrorCode.REQUEST_ERROR.name(), "Ошибка в запросе");
        messagesRu.put(ErrorCode.SYSTEM_ID_NOT_UNIQUE.name(), "ID системы не уникален");
        messagesRu.put(ErrorCode.REQUEST_SIGNATURE_NOT_VALID.name(), "Подпись запроса невалидна");
        messagesRu.put(ErrorCode.SYSTEM_NOT_VALID.name(), "Система не является доверенной");
        messagesRu.put(ErrorCode.TRANSACTION_IS_NULL.name(), "Транзакция не найдена");
        messagesRu.put(ErrorCode.TRANSACTION_CHECKED.name(), "Данные транзакции уже проверены");
        messagesRu.put(ErrorCode.ERROR_PARSE_REGISTER_SYSTEM_INFO.name(), "Невозможно распознать запрос на регистрацию системы");
        messagesRu.put(ErrorCode.INCORRECT_USER_TYPE.name(), "Некорректный тип пользователя");
        messagesRu.put(ErrorCode.COLLECTION_IS_EMPTY.name(), "Пустая коллекция");
        messagesRu.put(ErrorCode.NO_RESULT.name(), "Резльтатов нет");
        messagesRu.put(ErrorCode.PIN_IS_EMPTY.name(), "Pin-код не задан");
        messagesRu.put(ErrorCode.FPRINT_IS_EMPTY.name(), "Отпечаток устройства не задан");
        messagesRu.put(ErrorCode.OTP_IS_NOT_VALID.name(), "Неверный OTP");
        messagesRu.put(ErrorCode.VALID_DATE_EXPIRED.name(), "Истек срок регистрации");
        messagesRu.put(ErrorCode.SYSTEM_TYPE_IS_WRONG.name(), "Неверный тип системы");
        messagesRu.put(ErrorCode.SPART_LENGTH_IS_WRONG.name(), "Неверно задана длина 2-й части ключевой информации");
        messagesRu.put(ErrorCode.DATA_TYPE_IS_WRONG.name(), "Неверно задан тип данных");
        // INVALID_HMAC and INVALID_OTP share this Russian text, so the numeric prefix is what
        // distinguishes them.
        messagesRu.put(ErrorCode.INVALID_HMAC.name(), "Код подтверждения неверен");
        messagesRu.put(ErrorCode.KEY_INFO_NOT_FOUND.name(), "Нет активной ключевой информации");
        // WRONG_SYSTEM_TYPE and SYSTEM_TYPE_IS_WRONG carry the same text in all three maps. Users
        // see the difference only through 241 versus 246 in the prefix.
        messagesRu.put(ErrorCode.WRONG_SYSTEM_TYPE.name(), "Неверный тип системы");
        messagesRu.put(ErrorCode.FPRINT_IS_NOT_EMPTY.name(), "Отпечаток уже установлен");
        messagesRu.put(ErrorCode.WRONG_AUTH_CODE.name(), "Неверный код аутентификации");
        messagesRu.put(ErrorCode.CONFIRM_TYPE_IS_NULL.name(), "Не задан тип подтверждения");
        messagesRu.put(ErrorCode.STORE_TYPE_IS_NULL.name(), "Не задан тип хранилища");
        messagesRu.put(ErrorCode.DEVICE_TYPE_IS_NULL.name(), "Тип устройства не задан");
        messagesRu.put(ErrorCode.TRANSACTION_DATA_TYPE_IS_NULL.name(), "Не задан тип данных");
        messagesRu.put(ErrorCode.USER_ID_PREF_TOO_LONG.name(), "Префикс ID превышает допустимую длину");
        messagesRu.put(ErrorCode.CONFIRM_CODE_LENGTH_IS_WRONG.name(), "Неверно задана длина кода подтверждения");
        messagesRu.put(ErrorCode.CONFIRM_CODE_IS_NULL.name(), "Код подтверждения не задан");
        messagesRu.put(ErrorCode.TRANSACTION_ID_IS_NULL.name(), "Идентификатор транзакции не задан");
        messagesRu.put(ErrorCode.STATUS_LIST_IS_EMPTY.name(), "Статусы транзакции не заданы");
        messagesRu.put(ErrorCode.DEVICE_ID_IS_NULL.name(), "Идентификатор устройства не задан");
        messagesRu.put(ErrorCode.DEVICE_TYPE_IS_INCORRECT.name(), "Тип устройства неправильный");
        messagesRu.put(ErrorCode.INVALID_OTP.name(), "Код подтверждения неверен");
        messagesRu.put(ErrorCode.INVALID_KDF.name(), "Неподдерживаемый формат параметра kdfFunc");
        messagesRu.put(ErrorCode.PIN_LENGTH_IS_WRONG.name(), "Неверно задана длина пин-кода");
        messagesRu.put(ErrorCode.PUSH_ID_IS_NULL.name(), "Идентификатор уведомления не задан");
        messagesRu.put(ErrorCode.TRANSACTION_STATUS_INVALID.name(), "Статус транзакции неверный");
        messagesRu.put(ErrorCode.AUTH_CODE_IS_NULL.name(), "Код аутентификации не задан");
        messagesRu.put(ErrorCode.STATUS_LIST_IS_INCORRECT.name(), "Ошибка в списке статусов");
        messagesRu.put(ErrorCode.DECLINE_REASON_IS_NULL.name(), "Причина отмены не передана");
        messagesRu.put(ErrorCode.TRANSACTION_IS_NOT_UNIQUE.name(), "Транзакция с таким id уже существует");
        messagesRu.put(ErrorCode.BILL_DATE_CORRUPTED.name(), "Дата закрытия биллингового периода сохранена неверно");
        messagesRu.put(ErrorCode.USER_BILL_DATE_CORRUPTED.name(), "Дата закрытия биллингового периода пользователя сохранена неверно");
        messagesRu.put(ErrorCode.TRANSACTION_IS_DELETED.name(), "Транзакция помечена как удаленная");
        messagesRu.put(ErrorCode.BILL_REQUEST_ALREADY_PROCESSED.name(), "Биллинг на данную дату уже закрыт");
        messagesRu.put(ErrorCode.PUBKEY_IS_EMPTY.name(), "Открытый ключ не установлен");
        messagesRu.put(ErrorCode.PUBKEY_IS_NOT_EMPTY.name(), "Открытый ключ уже установлен");
        messagesRu.put(ErrorCode.SIGNATURE_IS_INVALID.name(), "Подпись данных неверна");
        messagesRu.put(ErrorCode.SIGNATURE_IS_NULL.name(), "Подпись не задана");
        messagesRu.put(ErrorCode.SIGNATURE_AND_CONFIRM_CODE_ARE_NULL.name(), "Подпись или код подтверждения должны быть заданы");
        messagesRu.put(ErrorCode.TRANSACTION_EXPIRED.name(), "Вышло время ожидания подтверждения");
        messagesRu.put(ErrorCode.JSON_SCHEME_NOT_SUPPORTED.name(), "Версия JSON-запроса не поддерживается");
        messagesRu.put(ErrorCode.JSON_REQUEST_INCORRECT.name(), "JSON-запрос не соответствует схеме");
        messagesRu.put(ErrorCode.LICENSE_UPDATE_ERROR.name(), "Ошибка обновления лицензии");
        messagesRu.put(ErrorCode.LICENSE_EXPIRED.name(), "Срок действия лицензии истёк");
        messagesRu.put(ErrorCode.LICENSE_USER_COUNT_EXCEEDED.name(), "Превышено допустимое в лицензии количество пользователей");
        messagesRu.put(ErrorCode.BILLING_TYPE_CORRUPTED.name(), "Нарушена целостность базы данных, изменен тип лицензирования");
        messagesRu.put(ErrorCode.HTTP_AUTH_CODE_INVALID.name(), "HTTP-авторизация не успешна");
        messagesRu.put(ErrorCode.NOT_SUPPORTED.name(), "Метод не поддерживается");
        messagesRu.put(ErrorCode.EXT_AUTH_TEMPLATE_NOT_FOUND.name(), "Шаблон для дополнительной аутентификации не найден");
        messagesRu.put(ErrorCode.EXT_AUTH_FAILED.name(), "Дополнительная аутентификация не успешна");
        messagesRu.put(ErrorCode.EXT_AUTH_TYPE_NOT_SUPPORTED.name(), "Данный тип дополнительной аутентификации не поддерживается");
        messagesRu.put(ErrorCode.EXT_AUTH_NEEDED.name(), "Необходима дополнительная аутентификация");
        messagesRu.put(ErrorCode.USER_IS_BLOCKED.name(), "Пользователь заблокирован");
        messagesRu.put(ErrorCode.KEY_EXPIRED.name(), "Срок действия ключа истёк");
        messagesRu.put(ErrorCode.LICENSE_NOT_FOUND.name(), "Лицензия не найдена");
        messagesRu.put(ErrorCode.PUSH_NOT_FOUND.name(), "Идентификатор уведомления не найден");
        messagesRu.put(ErrorCode.SCORING_SETTINGS_IS_NULL.name(), "Данные для скоринга должны быть установлены");
        messagesRu.put(ErrorCode.AUTOSING_SIGNATURE_IS_INVALID.name(), "Автоподпись неверна");
        messagesRu.put(ErrorCode.SERVER_SCORING_SETTINGS_INCORRECT.name(), "Настройки скоринга сервера неверны");
        messagesRu.put(ErrorCode.SCORING_FAILED.name(), "Ошибка получения скоринга");
        messagesRu.put(ErrorCode.HIGH_SCORING_RISK_LEVEL.name(), "Уровень риска слишком высок");
        messagesRu.put(ErrorCode.AUTOSIGN_FAILED.name(), "Ошибка автоподписи");
        messagesRu.put(ErrorCode.AUTOSIGN_NOT_ALLOWED.name(), "Автоподпись запрещена");
        messagesRu.put(ErrorCode.ATTEMPT_ID_IS_NULL.name(), "ID попытки не задан");
        messagesRu.put(ErrorCode.FLEXIBLE_LICENSE_ERROR.name(), "Ошибка flexible-лицензии");
        messagesRu.put(ErrorCode.UNSUPPORTED_BILLING_TYPE.name(), "Тип биллинга не поддерживается");
        messagesRu.put(ErrorCode.LICENSE_ERROR.name(), "Ошибка лицензии");
        messagesRu.put(ErrorCode.OPERATION_NOT_EXISTS.name(), "Операция не существует");
        messagesRu.put(ErrorCode.TRANSACTION_IS_NOT_IN_OPERATION.name(), "Транзакция не включена в операцию");
        messagesRu.put(ErrorCode.OPERATION_STATUS_INVALID.name(), "Статус операции невалидный");
        messagesRu.put(ErrorCode.CREATE_OPERATION_ERROR.name(), "Ошибка при создании операции");
        messagesRu.put(ErrorCode.REMOTE_UPDATE_ERROR.name(), "Ошибка обновления ключей по дополнительной аутентификации");
        messagesRu.put(ErrorCode.REMOTE_UPDATE_ERROR_BLOCK.name(), "Ошибка обновления ключей по дополнительной аутентификации, лимит попыток исчерпан, пользователь заблокирован");
        messagesRu.put(ErrorCode.REMOTE_UPDATE_DISABLED.name(), "Обновление ключа по дополнительной аутентификации отключено");
        messagesRu.put(ErrorCode.OPERATION_EXPIRED.name(), "Операция истекла");
        messagesRu.put(ErrorCode.DN_IS_NULL.name(), "Объект Distinguished Name должен быть установлен");
        messagesRu.put(ErrorCode.CERT_REQUEST_PARAMS_IS_NULL.name(), "Объект Certificate Request должен быть установлен");
        messagesRu.put(ErrorCode.CERT_ISSUE_ERROR.name(), "Ошибка выпуска сертификата");
        messagesRu.put(ErrorCode.NO_CERT_REQUEST.name(), "Запрос на сертификат или сертификат отсутствует");
        messagesRu.put(ErrorCode.NO_CERT.name(), "Сертификат отсутствует");
        messagesRu.put(ErrorCode.NO_PKI_SETTINGS_DEFINED.name(), "Файл настроек PKI не задан");
        messagesRu.put(ErrorCode.CAN_NOT_USE_CERTIFICATE_CHAIN.name(), "Не удается построить цепочку сертификации");
        messagesRu.put(ErrorCode.CERT_STATUS_INVALID.name(), "Неверный статус сертификата");
        messagesRu.put(ErrorCode.CERT_REVOKE_ERROR.name(), "Ошибка отзыва сертификата");
        messagesRu.put(ErrorCode.KEY_INDEX_OBSOLETED.name(), "Используемый ключ не актуален. Он был перевыпущен");
        messagesRu.put(ErrorCode.KEY_INDEX_WRONG.name(), "Версия ключа неправильная");
        messagesRu.put(ErrorCode.DEVICE_FINGERPRINT_MISMATCH.name(), "Неверный отпечаток устройства");
        messagesRu.put(ErrorCode.KEY_NOT_ACTIVATED.name(), "Ключ не активирован");
        messagesRu.put(ErrorCode.ACTIVATION_ATTEMPTS_EXCEEDED.name(), "Превышено количество попыток активации");
        messagesRu.put(ErrorCode.ACTIVATION_CODE_INCORRECT.name(), "Код активации неверный");
        messagesRu.put(ErrorCode.PASSWORD_ATTEMPTS_EXCEEDED.name(), "Превышено количество попыток ввода пароля");
        messagesRu.put(ErrorCode.PASSWORD_INCORRECT.name(), "Введённый пароль неверный");
        messagesRu.put(ErrorCode.PASSWORD_NOT_SET.name(), "Пароль не был установлен");
        messagesRu.put(ErrorCode.CREDENTIALS_NOT_INITIALIZED.name(), "Механизм установки пароля не был инициализирован");

        // English texts, which formatMessage uses for every locale other than Russian and Chinese,
        // Indonesian included. A missing put here leaves English users with the raw payload for
        // that code.
        messagesEn.put(ErrorCode.NORMAL.name(), "Success");
        messagesEn.put(ErrorCode.JAVA_INTERNAL_ERROR.name(), "Internal Error");
        messagesEn.put(ErrorCode.SYSTEM_PROPERTY_ERROR.name(), "System property error");
        messagesEn.put(ErrorCode.SYSTEM_ID_IS_NULL.name(), "System ID is null");
        messagesEn.put(ErrorCode.SYSTEM_ID_IS_WRONG.name(), "System ID is wrong");
        messagesEn.put(ErrorCode.SYSTEM_NOT_FOUND.name(), "System not found");
        messagesEn.put(ErrorCode.SYSTEM_IS_DELETED.name(), "System has been deleted");
        messagesEn.put(ErrorCode.SYSTEM_NAME_IS_NULL.name(), "System name is null");
        messagesEn.put(ErrorCode.USER_ID_IS_NULL.name(), "User ID is null");
        messagesEn.put(ErrorCode.USER_ID_PREF_IS_NULL.name(), "User ID prefix is null");
        messagesEn.put(ErrorCode.USER_NOT_FOUND.name(), "User not found");
        messagesEn.put(ErrorCode.USER_IS_DELETED.name(), "User has been deleted");
        messagesEn.put(ErrorCode.DS_VERIFY_ERROR.name(), "Digital signature is not valid");
        messagesEn.put(ErrorCode.DS_STRUCT_ERROR.name(), "Digital signature is corrupted");
        messagesEn.put(ErrorCode.STORE_TYPE_IS_WRONG.name(), "Key storage type is unsupported");
        messagesEn.put(ErrorCode.KEY_CONTAINER_ALIAS_IS_NULL.name(), "Key alias is null");
        messagesEn.put(ErrorCode.KEY_CONTAINER_NOT_EXISTS.name(), "Key container does not exist");
        messagesEn.put(ErrorCode.TRANSACTION_DATA_UID_ERROR.name(), "Transaction data is corrupted (User ID does not match)");
        messagesEn.put(ErrorCode.TRANSACTION_DATA_ERROR.name(), "Transaction data error");
        messagesEn.put(ErrorCode.TRANSACTION_DATA_IS_NULL.name(), "Transaction data is null");
        messagesEn.put(ErrorCode.REPORT_TPL_IS_NULL.name(), "Report template is null");
        messagesEn.put(ErrorCode.REQUEST_ERROR.name(), "Request error");
        messagesEn.put(ErrorCode.SYSTEM_ID_NOT_UNIQUE.name(), "System ID is not unique");
        messagesEn.put(ErrorCode.REQUEST_SIGNATURE_NOT_VALID.name(), "Request digital signature invalid");
        messagesEn.put(ErrorCode.SYSTEM_NOT_VALID.name(), "System is not valid");
        messagesEn.put(ErrorCode.TRANSACTION_IS_NULL.name(), "Transaction is NULL");
        messagesEn.put(ErrorCode.TRANSACTION_CHECKED.name(), "Transaction is confirmed");
        messagesEn.put(ErrorCode.ERROR_PARSE_REGISTER_SYSTEM_INFO.name(), "Request is corrupted");
        messagesEn.put(ErrorCode.INCORRECT_USER_TYPE.name(), "User type is incorrect");
        messagesEn.put(ErrorCode.COLLECTION_IS_EMPTY.name(), "Collection is empty");
        messagesEn.put(ErrorCode.NO_RESULT.name(), "Empty result");
        messagesEn.put(ErrorCode.PIN_IS_EMPTY.name(), "PIN is empty");
        messagesEn.put(ErrorCode.FPRINT_IS_EMPTY.name(), "Fingerprint is empty");
        messagesEn.put(ErrorCode.OTP_IS_NOT_VALID.name(), "OTP is not valid");
        messagesEn.put(ErrorCode.VALID_DATE_EXPIRED.name(), "Key has expired");
        messagesEn.put(ErrorCode.SYSTEM_TYPE_IS_WRONG.name(), "System type is not valid");
        messagesEn.put(ErrorCode.SPART_LENGTH_IS_WRONG.name(), "Second key part length is not valid");
        messagesEn.put(ErrorCode.DATA_TYPE_IS_WRONG.name(), "Data type is wrong");
        messagesEn.put(ErrorCode.INVALID_HMAC.name(), "HMAC is not valid");
        messagesEn.put(ErrorCode.KEY_INFO_NOT_FOUND.name(), "User key not found");
        messagesEn.put(ErrorCode.WRONG_SYSTEM_TYPE.name(), "System type is not valid");
        messagesEn.put(ErrorCode.FPRINT_IS_NOT_EMPTY.name(), "Fingerprint has not been set");
        messagesEn.put(ErrorCode.WRONG_AUTH_CODE.name(), "Authentication code is invalid");
        messagesEn.put(ErrorCode.CONFIRM_TYPE_IS_NULL.name(), "Confirm type is null");
        messagesEn.put(ErrorCode.STORE_TYPE_IS_NULL.name(), "Key store type is null");
        messagesEn.put(ErrorCode.DEVICE_TYPE_IS_NULL.name(), "Device type is null");
        messagesEn.put(ErrorCode.TRANSACTION_DATA_TYPE_IS_NULL.name(), "Transaction data type is null");
        messagesEn.put(ErrorCode.USER_ID_PREF_TOO_LONG.name(), "User ID Prefix is too long");
        messagesEn.put(ErrorCode.CONFIRM_CODE_LENGTH_IS_WRONG.name(), "Confirmation code length is not valid");
        messagesEn.put(ErrorCode.CONFIRM_CODE_IS_NULL.name(), "Confirmation code is null");
        messagesEn.put(ErrorCode.TRANSACTION_ID_IS_NULL.name(), "Transaction ID is null");
        messagesEn.put(ErrorCode.STATUS_LIST_IS_EMPTY.name(), "Transaction status list is empty");
        messagesEn.put(ErrorCode.DEVICE_ID_IS_NULL.name(), "Device ID is null");
        messagesEn.put(ErrorCode.DEVICE_TYPE_IS_INCORRECT.name(), "Device type is incorrect");
        messagesEn.put(ErrorCode.INVALID_OTP.name(), "OTP is not valid");
        messagesEn.put(ErrorCode.INVALID_KDF.name(), "Export param format is not valid");
        messagesEn.put(ErrorCode.PIN_LENGTH_IS_WRONG.name(), "PIN length is invalid");
        messagesEn.put(ErrorCode.PUSH_ID_IS_NULL.name(), "PUSH ID is null");
        messagesEn.put(ErrorCode.TRANSACTION_STATUS_INVALID.name(), "Invalid transaction status");
        messagesEn.put(ErrorCode.AUTH_CODE_IS_NULL.name(), "Authentication code is null");
        messagesEn.put(ErrorCode.STATUS_LIST_IS_INCORRECT.name(), "Status list is incorrect");
        messagesEn.put(ErrorCode.DECLINE_REASON_IS_NULL.name(), "Decline reason is null");
        messagesEn.put(ErrorCode.TRANSACTION_IS_NOT_UNIQUE.name(), "Transaction is not unique");
        messagesEn.put(ErrorCode.BILL_DATE_CORRUPTED.name(), "Billing date is corrupted");
        messagesEn.put(ErrorCode.USER_BILL_DATE_CORRUPTED.name(), "User billing date is corrupted");
        messagesEn.put(ErrorCode.TRANSACTION_IS_DELETED.name(), "Transaction is marked as deleted");
        messagesEn.put(ErrorCode.BILL_REQUEST_ALREADY_PROCESSED.name(), "Billing request has been already processed");
        messagesEn.put(ErrorCode.PUBKEY_IS_EMPTY.name(), "Public key is empty");
        messagesEn.put(ErrorCode.PUBKEY_IS_NOT_EMPTY.name(), "Public key was already set");
        messagesEn.put(ErrorCode.SIGNATURE_IS_INVALID.name(), "Signature is invalid");
        messagesEn.put(ErrorCode.SIGNATURE_IS_NULL.name(), "Signature is null");
        messagesEn.put(ErrorCode.SIGNATURE_AND_CONFIRM_CODE_ARE_NULL.name(), "Signature or confirm code must be specified");
        messagesEn.put(ErrorCode.TRANSACTION_EXPIRED.name(), "Transaction expired");
        messagesEn.put(ErrorCode.JSON_SCHEME_NOT_SUPPORTED.name(), "JSON scheme not supported");
        messagesEn.put(ErrorCode.JSON_REQUEST_INCORRECT.name(), "JSON request is incorrect");
        messagesEn.put(ErrorCode.LICENSE_UPDATE_ERROR.name(), "License update error");
        messagesEn.put(ErrorCode.LICENSE_EXPIRED.name(), "License expired");
        messagesEn.put(ErrorCode.LICENSE_USER_COUNT_EXCEEDED.name(), "Licensed users count exceeded");
        messagesEn.put(ErrorCode.BILLING_TYPE_CORRUPTED.name(), "Billing type corrupted in database");
        messagesEn.put(ErrorCode.HTTP_AUTH_CODE_INVALID.name(), "HTTP Authorization was not successful");
        messagesEn.put(ErrorCode.NOT_SUPPORTED.name(), "Method is not supported");
        messagesEn.put(ErrorCode.EXT_AUTH_TEMPLATE_NOT_FOUND.name(), "The template for extended authentication was not found");
        messagesEn.put(ErrorCode.EXT_AUTH_FAILED.name(), "extended authentication was failed");
        messagesEn.put(ErrorCode.EXT_AUTH_TYPE_NOT_SUPPORTED.name(), "This type of extended authentication is not supported");
        messagesEn.put(ErrorCode.EXT_AUTH_NEEDED.name(), "extended authentication is required");
        messagesEn.put(ErrorCode.USER_IS_BLOCKED.name(), "User is blocked");
        messagesEn.put(ErrorCode.KEY_EXPIRED.name(), "The key has expired");
        messagesEn.put(ErrorCode.LICENSE_NOT_FOUND.name(), "License not found");
        messagesEn.put(ErrorCode.PUSH_NOT_FOUND.name(), "Device ID not found");
        messagesEn.put(ErrorCode.SCORING_SETTINGS_IS_NULL.name(), "Scoring settings are not set");
        messagesEn.put(ErrorCode.AUTOSING_SIGNATURE_IS_INVALID.name(), "Autosign signature is invalid");
        messagesEn.put(ErrorCode.SERVER_SCORING_SETTINGS_INCORRECT.name(), "Scoring settings provided by the server are invalid");
        messagesEn.put(ErrorCode.SCORING_FAILED.name(), "Scoring result were not received");
        messagesEn.put(ErrorCode.HIGH_SCORING_RISK_LEVEL.name(), "The risk level is too high");
        messagesEn.put(ErrorCode.AUTOSIGN_FAILED.name(), "Autosign was not successful");
        messagesEn.put(ErrorCode.AUTOSIGN_NOT_ALLOWED.name(), "Autosign is not allowed");
        messagesEn.put(ErrorCode.ATTEMPT_ID_IS_NULL.name(), "Attempt ID is null");
        messagesEn.put(ErrorCode.FLEXIBLE_LICENSE_ERROR.name(), "Error in flexible license");
        messagesEn.put(ErrorCode.UNSUPPORTED_BILLING_TYPE.name(), "Billing type is unsupported");
        messagesEn.put(ErrorCode.LICENSE_ERROR.name(), "Error in license");
        messagesEn.put(ErrorCode.OPERATION_NOT_EXISTS.name(), "The operation does not exist");
        messagesEn.put(ErrorCode.TRANSACTION_IS_NOT_IN_OPERATION.name(), "The transaction is not included into operation");
        messagesEn.put(ErrorCode.OPERATION_STATUS_INVALID.name(), "The operation status is invalid");
        messagesEn.put(ErrorCode.CREATE_OPERATION_ERROR.name(), "Operation creation failed");
        messagesEn.put(ErrorCode.REMOTE_UPDATE_ERROR.name(), "Failure in updating the key with extended authentication");
        messagesEn.put(ErrorCode.REMOTE_UPDATE_ERROR_BLOCK.name(), "User is blocked because of failure in updating the key with extended authentication");
        messagesEn.put(ErrorCode.REMOTE_UPDATE_DISABLED.name(), "The key cannot be updated using extended authentication");
        messagesEn.put(ErrorCode.OPERATION_EXPIRED.name(), "Operation has expired");
        messagesEn.put(ErrorCode.DN_IS_NULL.name(), "Distinguished Name value must be set");
        messagesEn.put(ErrorCode.CERT_REQUEST_PARAMS_IS_NULL.name(), "Certificate Request value must be set");
        messagesEn.put(ErrorCode.CERT_ISSUE_ERROR.name(), "Certificate issue error");
        messagesEn.put(ErrorCode.NO_CERT_REQUEST.name(), "There is neither certificate nor certificate request");
        messagesEn.put(ErrorCode.NO_CERT.name(), "The certificate is missed");
        messagesEn.put(ErrorCode.NO_PKI_SETTINGS_DEFINED.name(), "There is no PKI settings file");
        messagesEn.put(ErrorCode.CAN_NOT_USE_CERTIFICATE_CHAIN.name(), "The certificate chain cannot be built");
        messagesEn.put(ErrorCode.CERT_STATUS_INVALID.name(), "The status of certificate is invalid");
        messagesEn.put(ErrorCode.CERT_REVOKE_ERROR.name(), "Certificate revocation error occurred");
        messagesEn.put(ErrorCode.KEY_INDEX_OBSOLETED.name(), "This key is not longer relevant. It was re-emitted");
        messagesEn.put(ErrorCode.KEY_INDEX_WRONG.name(), "Key version is wrong");
        messagesEn.put(ErrorCode.DEVICE_FINGERPRINT_MISMATCH.name(), "Device fingerprint is incorrect");
        messagesEn.put(ErrorCode.KEY_NOT_ACTIVATED.name(), "Key is not activated");
        messagesEn.put(ErrorCode.ACTIVATION_ATTEMPTS_EXCEEDED.name(), "Activation attempts exhausted");
        messagesEn.put(ErrorCode.ACTIVATION_CODE_INCORRECT.name(), "Activation code is incorrect");
        messagesEn.put(ErrorCode.PASSWORD_ATTEMPTS_EXCEEDED.name(), "Attempts to submit a password have been exhausted");
        messagesEn.put(ErrorCode.PASSWORD_INCORRECT.name(), "Password is incorrect");
        messagesEn.put(ErrorCode.PASSWORD_NOT_SET.name(), "Password has not been set");
        messagesEn.put(ErrorCode.CREDENTIALS_NOT_INITIALIZED.name(), "Password setup was not initialized");

        // Chinese texts. formatMessage chooses them only when isChinese() holds and isRussian()
        // does not, because Russian is tested first.
        messagesZh.put(ErrorCode.NORMAL.name(), "成功");
        messagesZh.put(ErrorCode.JAVA_INTERNAL_ERROR.name(), "网络错误");
        messagesZh.put(ErrorCode.SYSTEM_PROPERTY_ERROR.name(), "系统属性错误");
        messagesZh.put(ErrorCode.SYSTEM_ID_IS_NULL.name(), "系统 ID为空");
        messagesZh.put(ErrorCode.SYSTEM_ID_IS_WRONG.name(), "系统 ID错误");
        messagesZh.put(ErrorCode.SYSTEM_NOT_FOUND.name(), "未找到系统");
        messagesZh.put(ErrorCode.SYSTEM_IS_DELETED.name(), "系统已删除");
        messagesZh.put(ErrorCode.SYSTEM_NAME_IS_NULL.name(), "系统名称为空");
        messagesZh.put(ErrorCode.USER_ID_IS_NULL.name(), "用户 ID 为空");
        messagesZh.put(ErrorCode.USER_ID_PREF_IS_NULL.name(), "用户 ID 前缀为空");
        messagesZh.put(ErrorCode.USER_NOT_FOUND.name(), "未找到用户");
        messagesZh.put(ErrorCode.USER_IS_DELETED.name(), "用户已被删除");
        messagesZh.put(ErrorCode.DS_VERIFY_ERROR.name(), "电子签名无效");
        messagesZh.put(ErrorCode.DS_STRUCT_ERROR.name(), "电子签名已损坏");
        messagesZh.put(ErrorCode.STORE_TYPE_IS_WRONG.name(), "不支持密钥存储类型");
        messagesZh.put(ErrorCode.KEY_CONTAINER_ALIAS_IS_NULL.name(), "密钥别名为空");
        messagesZh.put(ErrorCode.KEY_CONTAINER_NOT_EXISTS.name(), "密钥容器不存在");
        messagesZh.put(ErrorCode.TRANSACTION_DATA_UID_ERROR.name(), "交易数据损坏(用户 ID 不匹配)");
        messagesZh.put(ErrorCode.TRANSACTION_DATA_ERROR.name(), "交易数据错误");
        messagesZh.put(ErrorCode.TRANSACTION_DATA_IS_NULL.name(), "交易数据为空");
        messagesZh.put(ErrorCode.REPORT_TPL_IS_NULL.name(), "报告模板为空");
        messagesZh.put(ErrorCode.REQUEST_ERROR.name(), "请求错误");
        messagesZh.put(ErrorCode.SYSTEM_ID_NOT_UNIQUE.name(), "系统 ID 不是唯一的");
        messagesZh.put(ErrorCode.REQUEST_SIGNATURE_NOT_VALID.name(), "请求数字签名无效");
        messagesZh.put(ErrorCode.SYSTEM_NOT_VALID.name(), "系统无效");
        messagesZh.put(ErrorCode.TRANSACTION_IS_NULL.name(), "交易为空");
        messagesZh.put(ErrorCode.TRANSACTION_CHECKED.name(), "交易已确认");
        messagesZh.put(ErrorCode.ERROR_PARSE_REGISTER_SYSTEM_INFO.name(), "请求已损坏");
        messagesZh.put(ErrorCode.INCORRECT_USER_TYPE.name(), "用户类型不正确");
        messagesZh.put(ErrorCode.COLLECTION_IS_EMPTY.name(), "收藏为空");
        messagesZh.put(ErrorCode.NO_RESULT.name(), "结果为空");
        messagesZh.put(ErrorCode.PIN_IS_EMPTY.name(), "PIN码为空");
        messagesZh.put(ErrorCode.FPRINT_IS_EMPTY.name(), "指纹为空");
        messagesZh.put(ErrorCode.OTP_IS_NOT_VALID.name(), "OTP 无效");
        messagesZh.put(ErrorCode.VALID_DATE_EXPIRED.name(), "密钥已过期");
        messagesZh.put(ErrorCode.SYSTEM_TYPE_IS_WRONG.name(), "系统类型无效");
        messagesZh.put(ErrorCode.SPART_LENGTH_IS_WRONG.name(), "密钥第二个部分长度无效");
        messagesZh.put(ErrorCode.DATA_TYPE_IS_WRONG.name(), "数据类型错误");
        messagesZh.put(ErrorCode.INVALID_HMAC.name(), "HMAC 无效");
        messagesZh.put(ErrorCode.KEY_INFO_NOT_FOUND.name(), "未找到用户密钥");
        messagesZh.put(ErrorCode.WRONG_SYSTEM_TYPE.name(), "系统类型无效");
        messagesZh.put(ErrorCode.FPRINT_IS_NOT_EMPTY.name(), "指纹尚未设置");
        messagesZh.put(ErrorCode.WRONG_AUTH_CODE.name(), "验证码无效");
        messagesZh.put(ErrorCode.CONFIRM_TYPE_IS_NULL.name(), "确认类型为空");
        messagesZh.put(ErrorCode.STORE_TYPE_IS_NULL.name(), "密钥存储类型为空");
        messagesZh.put(ErrorCode.DEVICE_TYPE_IS_NULL.name(), "设备类型为空");
        messagesZh.put(ErrorCode.TRANSACTION_DATA_TYPE_IS_NULL.name(), "交易数据类型为空");
        messagesZh.put(ErrorCode.USER_ID_PREF_TOO_LONG.name(), "用户 ID 前缀太长");
        messagesZh.put(ErrorCode.CONFIRM_CODE_LENGTH_IS_WRONG.name(), "确认码长度无效");
        messagesZh.put(ErrorCode.CONFIRM_CODE_IS_NULL.name(), "确认码为空");
        messagesZh.put(ErrorCode.TRANSACTION_ID_IS_NULL.name(), "交易 ID 为空");
        messagesZh.put(ErrorCode.STATUS_LIST_IS_EMPTY.name(), "交易状态列表为空");
        messagesZh.put(ErrorCode.DEVICE_ID_IS_NULL.name(), "设备 ID 为空");
        messagesZh.put(ErrorCode.DEVICE_TYPE_IS_INCORRECT.name(), "设备类型不正确");
        messagesZh.put(ErrorCode.INVALID_OTP.name(), "OTP 无效");
        messagesZh.put(ErrorCode.INVALID_KDF.name(), "导出参数格式无效");
        messagesZh.put(ErrorCode.PIN_LENGTH_IS_WRONG.name(), "PIN 码长度无效");
        messagesZh.put(ErrorCode.PUSH_ID_IS_NULL.name(), "推送 ID 为空");
        messagesZh.put(ErrorCode.TRANSACTION_STATUS_INVALID.name(), "交易状态无效");
        messagesZh.put(ErrorCode.AUTH_CODE_IS_NULL.name(), "验证码为空");
        messagesZh.put(ErrorCode.STATUS_LIST_IS_INCORRECT.name(), "状态列表不正确");
        messagesZh.put(ErrorCode.DECLINE_REASON_IS_NULL.name(), "拒绝原因为空");
        messagesZh.put(ErrorCode.TRANSACTION_IS_NOT_UNIQUE.name(), "交易不是唯一的");
        messagesZh.put(ErrorCode.BILL_DATE_CORRUPTED.name(), "计费日期已损坏");
        messagesZh.put(ErrorCode.USER_BILL_DATE_CORRUPTED.name(), "用户计费日期已损坏");
        messagesZh.put(ErrorCode.TRANSACTION_IS_DELETED.name(), "交易被标记为已删除");
        messagesZh.put(ErrorCode.BILL_REQUEST_ALREADY_PROCESSED.name(), "结算请求已被处理");
        messagesZh.put(ErrorCode.PUBKEY_IS_EMPTY.name(), "公共密钥为空");
        messagesZh.put(ErrorCode.PUBKEY_IS_NOT_EMPTY.name(), "公共密钥已设定");
        messagesZh.put(ErrorCode.SIGNATURE_IS_INVALID.name(), "签名无效");
        messagesZh.put(ErrorCode.SIGNATURE_IS_NULL.name(), "签名为空");
        messagesZh.put(ErrorCode.SIGNATURE_AND_CONFIRM_CODE_ARE_NULL.name(), "必须指定签名或确认码");
        messagesZh.put(ErrorCode.TRANSACTION_EXPIRED.name(), "交易已过期");
        messagesZh.put(ErrorCode.JSON_SCHEME_NOT_SUPPORTED.name(), "不支持 JSON 架构");
        messagesZh.put(ErrorCode.JSON_REQUEST_INCORRECT.name(), "JSON 请求不正确");
        messagesZh.put(ErrorCode.LICENSE_UPDATE_ERROR.name(), "许可证更新错误");
        messagesZh.put(ErrorCode.LICENSE_EXPIRED.name(), "证件过期");
        messagesZh.put(ErrorCode.LICENSE_USER_COUNT_EXCEEDED.name(), "超出许可用户数");
        messagesZh.put(ErrorCode.BILLING_TYPE_CORRUPTED.name(), "数据库中的计费类型已损坏");
        messagesZh.put(ErrorCode.HTTP_AUTH_CODE_INVALID.name(), "HTTP 授权不成功");
        messagesZh.put(ErrorCode.NOT_SUPPORTED.name(), "方法不受支持");
        messagesZh.put(ErrorCode.EXT_AUTH_TEMPLATE_NOT_FOUND.name(), "未找到扩展身份验证模板");
        messagesZh.put(ErrorCode.EXT_AUTH_FAILED.name(), "扩展身份验证失败");
        messagesZh.put(ErrorCode.EXT_AUTH_TYPE_NOT_SUPPORTED.name(), "不支持这种类型的扩展身份验证");
        messagesZh.put(ErrorCode.EXT_AUTH_NEEDED.name(), "需要扩展身份验证");
        messagesZh.put(ErrorCode.USER_IS_BLOCKED.name(), "用户被锁定");
        messagesZh.put(ErrorCode.KEY_EXPIRED.name(), "密钥已过期");
        messagesZh.put(ErrorCode.LICENSE_NOT_FOUND.name(), "未找到许可证");
        messagesZh.put(ErrorCode.PUSH_NOT_FOUND.name(), "设备ID未找到");
        messagesZh.put(ErrorCode.SCORING_SETTINGS_IS_NULL.name(), "未设置评分设置");
        messagesZh.put(ErrorCode.AUTOSING_SIGNATURE_IS_INVALID.name(), "自动签名无效");
        messagesZh.put(ErrorCode.SERVER_SCORING_SETTINGS_INCORRECT.name(), "服务器提供的评分设置无效");
        messagesZh.put(ErrorCode.SCORING_FAILED.name(), "未收到评分结果");
        messagesZh.put(ErrorCode.HIGH_SCORING_RISK_LEVEL.name(), "风险等级太高");
        messagesZh.put(ErrorCode.AUTOSIGN_FAILED.name(), "自动签名不成功");
        messagesZh.put(ErrorCode.AUTOSIGN_NOT_ALLOWED.name(), "不允许自动签名");
        messagesZh.put(ErrorCode.ATTEMPT_ID_IS_NULL.name(), "尝试 ID 为空");
        messagesZh.put(ErrorCode.FLEXIBLE_LICENSE_ERROR.name(), "灵活许可证错误");
        messagesZh.put(ErrorCode.UNSUPPORTED_BILLING_TYPE.name(), "结算类型不受支持");
        messagesZh.put(ErrorCode.LICENSE_ERROR.name(), "许可证错误");
        messagesZh.put(ErrorCode.OPERATION_NOT_EXISTS.name(), "操作不存在");
        messagesZh.put(ErrorCode.TRANSACTION_IS_NOT_IN_OPERATION.name(), "交易未纳入操作中");
        messagesZh.put(ErrorCode.OPERATION_STATUS_INVALID.name(), "操作状态无效");
        messagesZh.put(ErrorCode.CREATE_OPERATION_ERROR.name(), "操作创建失败");
        messagesZh.put(ErrorCode.REMOTE_UPDATE_ERROR.name(), "使用扩展身份验证更新密钥失败");
        messagesZh.put(ErrorCode.REMOTE_UPDATE_ERROR_BLOCK.name(), "由于使用扩展身份验证更新密钥失败，用户被阻止");
        messagesZh.put(ErrorCode.REMOTE_UPDATE_DISABLED.name(), "无法使用扩展身份验证更新密钥");
        messagesZh.put(ErrorCode.OPERATION_EXPIRED.name(), "操作已过期");
        messagesZh.put(ErrorCode.DN_IS_NULL.name(), "必须设置专有名称值");
        messagesZh.put(ErrorCode.CERT_REQUEST_PARAMS_IS_NULL.name(), "必须设置证书请求值");
        messagesZh.put(ErrorCode.CERT_ISSUE_ERROR.name(), "证书颁发错误");
        messagesZh.put(ErrorCode.NO_CERT_REQUEST.name(), "既没有证书也没有证书请求");
        messagesZh.put(ErrorCode.NO_CERT.name(), "证书丢失");
        messagesZh.put(ErrorCode.NO_PKI_SETTINGS_DEFINED.name(), "没有PKI设置文件");
        messagesZh.put(ErrorCode.CAN_NOT_USE_CERTIFICATE_CHAIN.name(), "无法建立证书链");
        messagesZh.put(ErrorCode.CERT_STATUS_INVALID.name(), "证书状态无效");
        messagesZh.put(ErrorCode.CERT_REVOKE_ERROR.name(), "发生证书吊销错误");
        messagesZh.put(ErrorCode.KEY_INDEX_OBSOLETED.name(), "此密钥不再相关。 被重新发射。");
        messagesZh.put(ErrorCode.KEY_INDEX_WRONG.name(), "密钥版本错误");
        messagesZh.put(ErrorCode.DEVICE_FINGERPRINT_MISMATCH.name(), "设备指纹无效");
        messagesZh.put(ErrorCode.KEY_NOT_ACTIVATED.name(), "未激活密钥");
        messagesZh.put(ErrorCode.ACTIVATION_ATTEMPTS_EXCEEDED.name(), "超过激活尝试");
        messagesZh.put(ErrorCode.ACTIVATION_CODE_INCORRECT.name(), "激活码不正确");
        messagesZh.put(ErrorCode.PASSWORD_ATTEMPTS_EXCEEDED.name(), "超过密码尝试次数");
        messagesZh.put(ErrorCode.PASSWORD_INCORRECT.name(), "输入的密码不正确");
        messagesZh.put(ErrorCode.PASSWORD_NOT_SET.name(), "密码尚未设置");
        // This is the last put. Each map ends without entries for
        // REQUEST_IS_LOCKED_BY_ANOTHER_REQUEST and GOST_IMIT_DOESNT_MATCH, matching the other two
        // maps.
        messagesZh.put(ErrorCode.CREDENTIALS_NOT_INITIALIZED.name(), "密码设置机制尚未初始化");
    }
}
