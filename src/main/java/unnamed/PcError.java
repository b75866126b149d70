/*
 * Turns an integer error code into a readable message in the language of the JVM's default locale,
 * and can carry an exception whose message is appended. The code is passed to BaseErrorCode and
 * read back as the inherited type field. It indexes one of four parallel message tables chosen by
 * getMessages, which consults the locale helpers on every call. getDescription joins the table
 * entry with the cause's message, and toString wraps that text together with the code. Nothing is
 * cached, so a change to the default locale shows up the next time a description is built.
 */
package unnamed;

import java.io.Serializable;
import java.util.Locale;

public class PcError  extends BaseErrorCode implements Serializable {

    /**
     * Optional wrapped exception. It stays null when the one-argument constructor is used, and
     * descriptions then come from the table alone. It is kept in the serialized form, which works
     * because Exception is itself serializable.
     */
    private Exception cause;


    /**
     * Creates an error that reports only the table message for the given code. Codes outside 0 to
     * 51 still construct, but describe themselves as an empty string.
     */
    public PcError(int type) {
        super(type);
    }

    /**
     * Creates an error whose description ends with the cause's message. A null cause behaves
     * exactly like the one-argument constructor.
     */
    public PcError(int type, Exception cause) {
        super(type);
        this.cause = cause;
    }



    /**
     * True for the Russian, Belarusian and Ukrainian language codes, so all three receive the
     * Russian table. The comparison ignores case, and the locale is read afresh on each call
     * rather than stored.
     */
    protected static boolean isRussian() {
        String language = Locale.getDefault().getLanguage();
        return (language.equalsIgnoreCase("ru") || language.equalsIgnoreCase("be") || language.equalsIgnoreCase("uk"));
    }

    /**
     * True only for the bare "zh" language code. Region and script are not examined, so every
     * Chinese locale, simplified or traditional, gets the same table.
     */
    protected static boolean isChinese() {
        String language = Locale.getDefault().getLanguage();
        return (language.equalsIgnoreCase("zh"));
    }

    /**
     * True only when the default locale's language code is "in". A locale reporting any other
     * language code falls through to the tables checked after this one.
     */
    protected static boolean isIndonesian() {
        String language = Locale.getDefault().getLanguage();
        return (language.equalsIgnoreCase("in"));
    }

    @Override
    public String getDescription() {
        // The bounds check keeps a bad code from throwing ArrayIndexOutOfBoundsException. With 52
        // entries, type 51 yields the last message, while type 52 or -1 yields an empty string.
        // getMessages is called twice on this line and builds a fresh array each time.
        String description = ((type >= 0) && (type < getMessages().length)) ? getMessages()[type] : "";
        // With a cause, an empty table text is replaced by the cause's message alone; otherwise
        // the two are joined with a colon. For example, type 5 under an English locale with a
        // cause whose message is "timeout" gives "Wrong password: timeout". A cause without a
        // message adds the text "null" after the colon, or makes the whole result null when the
        // table text is empty.
        if (cause != null)
            description = description.isEmpty() ? cause.getMessage() : (description + ": " + cause.getMessage());
        return description;
    }

    /**
     * Returns the table for the current locale, checking Russian, then Chinese, then Indonesian,
     * with English as the fallback. Each of the four tables holds 52 entries in the same order,
     * with index 0 meaning success, so a code means the same thing in every language. A new code
     * must be added at the same position in all four tables, or getDescription will describe
     * different errors depending on the locale.
     */
    protected String[] getMessages() {
        if (isRussian())
            return
        new String[] {"Успешно", "Срок действия ключа истёк. Его использование невозможно",
        "Код активации не задан", "Имя не задано", "Пароль пустой", "Введенный пароль неверный", "Произошла ошибка при записи в хранилище",
        "Произошла неизвестная ошибка", "Такое имя уже существует", "Минимальная длина пароля - 6 символов",
        "Максимальное количество записей - 64", "Пользователь не найден", "Код активации неверный",
            "Требуется ввод пароля", "Ключевая пара уже существует", "Операция не поддерживается",
                "Ошибка извлечения ключа из аппаратного хранилища, ключ больше недоступен. Необходимо удалить ключ и внести его заново. Если ошибка будет повторяться, свяжитесь с поставщиком приложения",
                "Пароль не соответствует требованиям к сложности паролей", "Отсутствуют данные для дополнительной аутентификации",
                "Отсутствуют данные транзакции", "Требуется предъявить код активации", "Ошибка инициализации скоринга", "Скоринг отключен настройками пользователя",
                "Возможность автоподписи недоступна настройками пользователя или транзакции, либо произошла ошибка скоринга",
                "Скоринг не запущен", "Скоринг недоступен", "Нет ключей, зарегистрированных для данной прикладной системы",
                "Время жизни QR-кода истекло", "Отсканированный QR-код имеет неверный формат",
                "Невозможно выполнить процедуру входа. Возможно, QR-код устарел и больше не может быть использован",
                "Выбранный для входа в прикладную систему ключ не зарегистрирован в данной системе",
                "Для данной транзакции нет двоичных данных", "Для обработки транзакции необходимо загрузить двоичные данные",  "Данные для восстановления пользователя повреждены или имеют неверный формат",
                "Удалённое восстановление не доступно для данного пользователя",  "Попытка обработать транзакцию, которая не входит в операцию",
                "Не указаны транзакции для обработки",  "Метод использован неправильно. Перепроверьте параметры вызова метода",
                "Транзакция предусматривает подписание с использованием CMS, однако свойство Authenticated Attributes не задано или пустое",
                    "Не удалось получить доступ к ключевой информации",
                "Ошибка инициализации криптопровайдера",
                "Использование криптопровайдера недоступно",
                "Указанный алгоритм не поддерживается криптопровайдером",
                "Взаимодействие с криптопровайдером было прервано",
                "Не удалось сгенерировать ключ шифрования", "Не удалось сгенерировать ключи электронной подписи",
                "Не удалось зашифровать данные", "Не удалось расшифровать данные",
                "Не удалось сгенерировать код подтверждения", "Не удалось вычислить электронную подпись",
                "Не удалось вычислить контрольную сумму", "Некорректные данные для выполнения криптографической операции"};
        // Reached only when the Russian check has failed, so a locale can never match two tables.
        if (isChinese())
            return
        new String[] {"成功", "密钥的有效期已过无法再使用", "激活码为空", "用户名为空", "密码为空", "密码错误", "未知原因未保存记录",
                "未知错误", "这样的名字已经存在", "密码最小长度为6个字符", "密钥最大数为64", "用户未找到", "激活码错误", "需要密码",
                "密钥对已存在", "不支持该操作","从硬件存储中提取密钥时出错，密钥不再可用。 取出钥匙并重新插入。 如果错误重复出现，请联系应用程序提供商", "密码不符合密码政策", "需要扩展身份验证数据",
                "交易数据为空", "需要激活码", "评分初始化错误", "在用户的设置中禁用评分", "在用户或交易的设置中禁用自动签名，或者存在评分设置错误",
                "评分尚未开始", "无法评分", "没有任何与给定系统相关的密钥", "二维码已过期", "扫描的二维码格式无效",
                "无法进行登录。二维码可能已过期，必须更新", "选择登录的密钥不属于目标系统", "此交易没有二进制数据", "处理交易前必须下载二进制数据",
                "备份数据已损坏或以错误格式传递", "此用户无法进行远程更新", "尝试处理不属于操作的交易", "没有任何交易通过处理",
            "该方法使用不当。 检查方法参数", "交易应该是用 CMS 签名的，但验证的属性没有设置或为空", "无法访问密钥",  "加密提供者初始化错误",  "加密货币提供商不可用", "加密提供者不支持指定的算法",
                "与加密提供商的交互被中断", "生成加密密钥失败","生成数字签名密钥失败","加密数据失败", "解密数据失败", "生成验证码失败", "生成签名失败",  "生成哈希失败","为加密操作传递的数据不正确"};
        // The trailing comma after the last entry here and in the English table is allowed by Java
        // and adds no element, so both tables still hold 52 entries.
        if (isIndonesian())
            return
                    new String[] {"Berhasil",
                            "Masa berlaku kunci telah kedaluwarsa sehingga tidak bisa digunakan lagi",
                            "Kode aktivasi kosong",
                            "Kolom nama kosong",
                            "Kata sandi kosong",
                            "Kata sandi salah",
                            "Catatan tidak tersimpan karena alasan yang tidak diketahui",
                            "Kesalahan yang tidak diketahui",
                            "Nama tersebut sudah dipakai",
                            "Kata sandi minimal terdiri dari 6 karakter",
                            "Jumlah maksimal kunci adalah 64",
                            "Pengguna tidak ditemukan",
                            "Kode aktivasi salah",
                            "Diperlukan kata sandi",
                            "Pasangan kunci sudah ada",
                            "Pengoperasian tidak didukung",
                            "Eror saat ekstraksi kunci dari penyimpanan perangkat keras, kunci tidak tersedia lagi. Hapus kunci dan masukkan lagi. Jika kembali eror, hubungi penyedia aplikasi",
                            "Kata sandi tidak sesuai ketentuan",
                            "Butuh data autentikasi tambahan",
                            "Data transaksi kosong",
                            "Butuh kode aktivasi",
                            "Kesalahan inisialisasi skoring",
                            "Skoring dinonaktifkan dalam setelan pengguna",
                            "Tanda tangan otomatis dinonaktifkan di setelan atau transaksi pengguna, atau ada kesalahan pada getScoringSettings",
                            "Skoring belum dimulai",
                            "Skoring tidak tersedia",
                            "Tidak ada kunci apa pun yang terkait dengan sistem yang diberikan",
                            "Kode QR telah kedaluwarsa",
                            "Format kode QR yang dipindai tidak valid",
                            "Tidak dapat melakukan login. Kode QR mungkin telah kedaluwarsa dan harus diperbarui",
                            "Kunci yang dipilih untuk login, tidak termasuk dalam sistem target",
                            "Tidak ada data biner untuk transaksi ini",
                            "Data biner harus diunduh sebelum memproses transaksi",
                            "Data cadangan telah rusak atau dikirim dalam format yang salah",
                            "Pembaruan jarak jauh tidak tersedia untuk pengguna ini",
                            "Upaya memproses transaksi yang bukan merupakan bagian dari operasi",
                            "Tidak ada transaksi yang lolos untuk diproses",
                            "Metode yang digunakan tidak tepat. Periksa parameter metode",
                            "Transaksi seharusnya ditandatangani dengan CMS, tetapi atribut yang diautentikasi tidak disetel atau kosong",
                            "Kunci tidak dapat diakses",
                            "Kesalahan inisialisasi penyedia kripto",
                            "Penyedia kripto tidak tersedia",
                            "Algoritme yang ditentukan tidak didukung oleh penyedia kripto",
                            "Interaksi dengan penyedia kripto terputus",
                            "Gagal membuat kunci enkripsi",
                            "Gagal membuat kunci tanda tangan digital",
                            "Gagal mengenkripsi data",
                            "Gagal mendekripsi data",
                            "Gagal membuat kode verifikasi",
                            "Gagal membuat tanda tangan",
                            "Gagal membuat hash",
                            "Data yang salah diteruskan untuk operasi kriptografi",
                    };
        // Default for every language not matched above, including a locale whose language code is
        // empty.
        return
        new String[]{"Success", "The validity period of key has expired. It cannot be used any longer", "Activation code is empty",
                "The name is empty", "The password is empty", "Wrong password", "The record was not saved by unknown reason",
                "Unknown error", "Such name already exists", "Minimum password length is 6 symbols",
                "Maximum number of keys is 64", "User not found", "Activation code is wrong", "Password is required",
                "The key pair already exists", "Operation is not supported",
                "Error in key extraction from the hardware storage, the key is not available anymore. Remove the key and insert it again. If the error repeats, contact the application provider",
                "Password does not meet passwords policy", "Extended authentication data required", "Transaction data is empty", "Activation code required",
                "Scoring initialization error", "Scoring disabled in user's settings", "Autosign disabled in user's or transaction's settings, or there is getScoringSettings error",
                "Scoring has not been started", "Scoring unavailable", "There is no any key related to given system",
                "QR-code has already expired", "Scanned QR-code has invalid format", "Can't perform logging in. The QR-code has probably expired and must be renewed",
                "The key selected to log in does not belong to the target system", "There is no binary data for this transaction", "Binary data must be downloaded before processing transaction",
                "Backup data has been corrupted or passed in incorrect format", "The remote update is not available for this user", "An attempt to process the transaction which does not belong to the operation",
                "No any transactions passed to be processed", "The method is used inappropriately. Check the method params", "The transaction is supposed to be signed with CMS, but authenticated attributes are not set or empty",
                "The key could not be accessed",
                "Crypto provider initialization error",
                "Crypto provider not available",
                "The specified algorithm is not supported by the crypto provider",
                "Interaction with the crypto provider was interrupted",
                "Failed to generate encryption key",
                "Failed to generate digital signature keys",
                "Failed to encrypt data",
                "Failed to decrypt data",
                "Failed to generate verification code",
                "Failed to generate signature",
                "Failed to generate hash",
                "Incorrect data passed for a cryptographic operation",
        };
    }

    /**
     * Delegates to getDescription, so the text follows the current locale and includes any cause's
     * message. For example, type 0 under an English locale with no cause gives "PCError{type=0;
     * message=Success}".
     */
    @Override
    public String toString()
    {
        return "PCError{type=" + type + "; message=" + getDescription() + "}";
    }


}
