/*
 * Checks, signs and declines transactions for a user, and sends raw transaction text to a matching
 * parser. The synchronous paths are sign, prepareDecline, confirmOffline and declineOffline. They
 * check the transaction data, fill a missing label and account id from the user, and compute codes
 * through signOffline or declineTransaction, using the corrected time as the timestamp. The
 * asynchronous paths give the transaction list to a KeysProcessor. confirmOnly and declineOnly
 * then send each error-free result to the server through PCInteractionManager and post every
 * callback to the main thread. parseTransaction picks a parser through detectSourceType and
 * SourceType.createParser.
 */
package tech.brisavik.sdk.v5;

import java.util.List;

import unnamed.BaseErrorCode;
import unnamed.BinaryDataCallback;
import unnamed.ConfirmCallback;
import unnamed.ConfirmTransactionsCallback;
import unnamed.DeclineTransactionsCallback;
import unnamed.TransactionListCallback;
import unnamed.GetTransactionCallback;
import unnamed.KeysProcessor;
import unnamed.PCNetError;
import unnamed.PcError;
import unnamed.TransactionCallback;
import unnamed.SigningTask;

public class TransactionsManager {

    /**
     * Computes the confirmation code for one transaction without contacting the server. The
     * returned holder has either its error set or a Confirmation with the hex code, the decimal
     * code and the timestamp. The label and account id defaults are written into d itself, so the
     * caller's object changes.
     */
    private static SessionHolder signOffline(PcUser u, TransactionData d, long timestamp, byte[] kAux) {
        PCSDKLogger.info("PCTransactionsManager", "   --- signOffline");
        SessionHolder h = new SessionHolder();
        h.transaction = d;
        // Error 19 is set when there is neither confirmation data nor a binary file. Error 32 is
        // set when the transaction declares binary data but its file has not been downloaded.
        if (null == d.confirmationData && null == d.binaryFile) {
            PCSDKLogger.warn("PCTransactionsManager",
                    "   transaction data is not set. NULL will be returned");
            h.error = new PcError(19);
        } else if (d.hasData() && null == d.binaryFile) {
            PCSDKLogger.warn("PCTransactionsManager",
                    "Transaction has binary data but it wasn't downloaded. NULL will be returned");
            h.error = new PcError(32);
        } else {
            if (null == d.label || d.label.isEmpty()) {
                d.label = u.userId;
            }

            if (null == d.accountId || d.accountId.isEmpty()) {
                d.accountId = u.systemId;
            }
            // kAux is passed through unchanged; confirmOffline calls this with null.
            CryptoHelper.CryptoResult code = PCUsersManager.signTransaction(u, d, timestamp, kAux);
            if (null != code.error) {
                h.error = code.error;
            } else {
                String confirmCode = ByteUtils.toHexString(code.data);
                // A negative sequence falls back to TimeSyncHelper.DEFAULT_CODE_LENGTH as the second
                // argument to formatCode.
                String decimalConfirmCode = CryptoHelper.formatCode(code.data, d.getSequence() >= 0 ? d.getSequence() : TimeSyncHelper.DEFAULT_CODE_LENGTH);
                PCSDKLogger.info("PCTransactionsManager", "   confirm decimalConfirmCode = " + decimalConfirmCode + ", fullConfirmCode = " + confirmCode);
                // No signature exists at this point; sign fills confirmation.signature afterwards.
                h.confirmation = new Confirmation(null, confirmCode, decimalConfirmCode, timestamp);
            }
        }
        return h;
    }

    /**
     * Produces the confirmation code and the signature from one corrected timestamp, so both
     * describe the same moment. The checks run in a fixed order: 19, then 32, then 38 for a CMS or
     * PDF transaction whose raw data is null or empty. Label and account id defaults are written
     * into d.
     */
    static SessionHolder sign(PcUser u, TransactionData d, byte[] kAux, byte[] signKey) {
        SessionHolder res = new SessionHolder();
        res.transaction = d;
        if (null == d.confirmationData && null == d.binaryFile) {
            res.error = new PcError(19);
        } else if (d.hasData() && null == d.binaryFile) {
            res.error = new PcError(32);
        } else if ((d.type == TransactionData.TransactionType.CMS || d.type == TransactionData.TransactionType.PDF)
                && (d.rawData == null || d.rawData.length == 0)) {
            res.error = new PcError(38);
        } else {
            if (null == d.label || d.label.isEmpty()) {
                d.label = u.userId;
            }

            if (null == d.accountId || d.accountId.isEmpty()) {
                d.accountId = u.systemId;
            }

            long timestamp = TimeSyncHelper.timeSource.getCorrectedTimeSeconds();
            try {
                // signOffline repeats the data checks and defaults, which already pass here, so
                // only a signing error can come back from it.
                SessionHolder signed = signOffline(u, d, timestamp, kAux);
                if (null != signed.error) {
                    return signed;
                }
                // The signature is computed with the same timestamp that was used for the
                // confirmation code.
                CryptoHelper.CryptoResult signatureResult = u.signData(d, timestamp, signKey);
                if (signatureResult.error != null) {
                    signed.error = signatureResult.error;
                    return signed;
                }
                // confirmation is set whenever signOffline reports no error, so it can be read safely
                // here.
                signed.confirmation.signature = ByteUtils.toHexString(signatureResult.data);
                PCSDKLogger.info("PCTransactionsManager", "   signature = " + signed.confirmation.signature);
                return signed;
            } catch (Exception e) {
                PCSDKLogger.errorWithThrowable("PCTransactionsManager", "Exception caught while calculating confirmation code and signature", e);
                res.error = new PcError(7, e);
            }
        }
        return res;
    }

    /**
     * Signs the fixed reason "not authorized" with the corrected time. The result holds either an
     * error or a Decline with the hex code, the decimal code, the reason and the timestamp. It
     * makes no data checks itself; prepareDecline and declineOffline check the data before calling
     * it.
     */
    private static InteractionBase declineTransaction(PcUser u, TransactionData d, byte[] kAux) {
        InteractionBase h = new InteractionBase();
        h.transaction = d;
        long timestamp = TimeSyncHelper.timeSource.getCorrectedTimeSeconds();
        PCSDKLogger.info("PCTransactionsManager", "   decline_reason set to \"not authorized\"");
        CryptoHelper.CryptoResult declineCode = PCUsersManager.signTransactionField(u, d, "not authorized", timestamp, kAux);

        if (declineCode.error != null) {
            PCSDKLogger.error("PCTransactionsManager", "Failed to calculate confirmation code");
            h.error = declineCode.error;
            return h;
        } else {
            String fullDeclineCode = ByteUtils.toHexString(declineCode.data);
            String decimalDeclineCode = CryptoHelper.formatCode(declineCode.data, d.getSequence() >= 0 ? d.getSequence() : TimeSyncHelper.DEFAULT_CODE_LENGTH);
            PCSDKLogger.info("PCTransactionsManager", "   decline decimalDeclineCode = " + decimalDeclineCode + ", fullDeclineCode = " + fullDeclineCode + ", T = " + timestamp);

            h.decline = new Decline(fullDeclineCode, decimalDeclineCode, "not authorized", timestamp);
        }
        return h;
    }

    /**
     * Classifies raw text by its shape. Text wrapped in braces is tested for "answer" first:
     * {"answer":1} gives v3Answer even if transaction_id is also present. Otherwise
     * {"transaction_id":"x"} gives qrValueV3, and {} gives v1Answer. The contains checks match
     * anywhere in the text, values included. Other text has its CRLF turned into LF, and
     * "abc\r\nrest" gives qrValue because its first line has three characters. Null, empty text,
     * or a first line of any other length gives null.
     */
    protected static SourceType detectSourceType(String data) {
        SourceType res = null;
        if (null != data && !data.isEmpty()) {
            if (data.startsWith("{") && data.endsWith("}")) {
                res = data.contains("answer") ? SourceType.v3Answer : (data.contains("transaction_id") ? SourceType.qrValueV3 : SourceType.v1Answer);
            } else {
                String replaced = data.replaceAll("\r\n", "\n");
                // Only the first line is inspected; the limit of 7 merely stops splitting after
                // seven pieces.
                String[] excerpts = replaced.split("\n", 7);
                if (excerpts.length > 0 && excerpts[0].length() == 3) {
                    res = SourceType.qrValue;
                }
            }
        }
        return res;
    }

    /**
     * Each constant builds its own parser in createParser. The default branch returns null, which
     * parseTransaction treats as no result.
     */
    enum SourceType {
        qrValue,
        qrValueV3,
        v3Answer,
        v1Answer;

        public TransactionParser createParser() {
            switch (this) {
                case qrValue:
                    return new QrTransactionParser();
                case qrValueV3:
                    return new JsonTransactionParser();
                case v3Answer:
                    return new TransactionApiV3Parser();
                case v1Answer:
                    return new TransactionApiV1Parser();
                default:
                    return null;
            }
        }
    }

    /**
     * Makes the same checks as sign, except the CMS/PDF raw data check. When they pass, the object
     * from declineTransaction replaces res, so the caller receives that one.
     */
    static InteractionBase prepareDecline(PcUser u, TransactionData d, byte[] aux) {
        InteractionBase res = new InteractionBase();
        res.transaction = d;
        if (null == d.confirmationData && null == d.binaryFile) {
            res.error = new PcError(19);
        } else if (d.hasData() && null == d.binaryFile) {
            res.error = new PcError(32);
        } else {
            if (null == d.label || d.label.isEmpty()) {
                d.label = u.userId;
            }

            if (null == d.accountId || d.accountId.isEmpty()) {
                d.accountId = u.systemId;
            }

            res = declineTransaction(u, d, aux);
        }

        return res;
    }
    /**
     * Returns immediately. declineOnly runs on a new thread, and the callback is invoked on the
     * main thread.
     */
    public static void declineAsync(final PcUser user, final List<TransactionData> transactions, final KeysProcessor generator, final DeclineTransactionsCallback callback) {
        PCSDKLogger.info("PCTransactionsManager", "   --- decline");
        new Thread(() -> declineOnly(generator, user, transactions, callback)).start();
    }

    /**
     * Returns null in several cases, with only the log telling them apart. When validateRequest
     * gives a non-zero value, nothing is logged at all. The other null cases are missing or
     * undownloaded data and a failed decline code. The decline is computed with a null aux key.
     */
    public static Decline declineOffline(PcUser u, TransactionData d) {
        PCSDKLogger.info("PCTransactionsManager", "   --- declineOffline");
        Decline res = null;
        int validation = TimeSyncHelper.validateRequest(u);
        if (validation == 0) {
            if (null == d.confirmationData && null == d.binaryFile) {
                PCSDKLogger.info("PCTransactionsManager",
                        "   transaction data is not set. NULL will be returned");
            } else if (d.hasData() && null == d.binaryFile) {
                PCSDKLogger.info("PCTransactionsManager",
                        "Transaction has binary data but it wasn't downloaded. NULL will be returned");
            } else {
                if (null == d.label || d.label.isEmpty()) {
                    d.label = u.userId;
                }

                if (null == d.accountId || d.accountId.isEmpty()) {
                    d.accountId = u.systemId;
                }

                InteractionBase declineResult = declineTransaction(u, d, null);
                if (null != declineResult.error) {
                    PCSDKLogger.error("PCTransactionsManager", "Failed to calculate declination code: " + declineResult.error.getDescription());
                } else {
                    res = declineResult.decline;
                }
            }
        }
        return res;
    }

    /**
     * Delegates to PCInteractionManager; the result arrives through callback.
     */
    public static void getTransaction(PcUser u, String transaction_id, GetTransactionCallback callback) {
        PCSDKLogger.info("PCTransactionsManager", "   --- getTransaction::transactionId = " + transaction_id);
        PCInteractionManager.getInstance().getTransactionData(u, transaction_id, callback);
    }

    public static void getTransactionList(PcUser u, TransactionListCallback callback) {
        PCSDKLogger.info("PCTransactionsManager", "   --- getTransactionList");
        PCInteractionManager.getInstance().getTransactionList(u, callback);
    }

    /**
     * Returns null for null, empty or unrecognized text. Otherwise it returns whatever the chosen
     * parser returns, which may itself be null.
     */
    public static TransactionData parseTransaction(String rawData) {
        TransactionData res = null;
        SourceType type = detectSourceType(rawData);
        PCSDKLogger.info("PCTransactionsManager", "SourceType is " + type + " for " + rawData);
        if (null != type) {
            TransactionParser parser = type.createParser();
            if (null != parser) {
                res = parser.parse(rawData);
            }
        }
        return res;
    }

    /**
     * Returns immediately, and SigningTask runs on a new thread. The log message always reports
     * extended authentication as false.
     */
    public static void signTransactions(final PcUser user, final List<TransactionData> transactions, KeysProcessor cb, ScoringSettings settings, AbstractOperation operation, ConfirmTransactionsCallback callback) {
        PCSDKLogger.info("PCTransactionsManager", "   --- sign " + transactions.size() + " transactions (with extended authentication: " + false + ")");
        new Thread(new SigningTask(cb, user, transactions, callback, operation, settings)).start();
    }

    /**
     * Validates the user's key, then computes the confirmation code offline with a null kAux and
     * no signature. It returns null when validation fails or signing reports an error, and the
     * error is only logged.
     */
    public static Confirmation confirmOffline(PcUser u, TransactionData d) {
        Confirmation res = null;
        int validation = TimeSyncHelper.validateRequest(u);
        if (validation != 0) {
            PCSDKLogger.info("PCTransactionsManager", "Key validation failed: " + new PcError(validation));
        } else {
            long timestamp = TimeSyncHelper.timeSource.getCorrectedTimeSeconds();
            SessionHolder code = signOffline(u, d, timestamp, null);
            if (null != code.error) {
                PCSDKLogger.error("PCTransactionsManager", "Failed to calculate confirmation code: " + code.error.getDescription());
            } else {
                res = code.confirmation;
            }
        }
        return res;
    }

    /**
     * Runs confirmOnly on the caller's thread; no thread is started here.
     */
    public static void startSigning(KeysProcessor generator, PcUser user, List transactions, ConfirmTransactionsCallback callback, AbstractOperation operation, ScoringSettings scoring) {
        TransactionsManager.confirmOnly(generator, user, transactions, callback, operation, scoring);
    }

    /**
     * Requests confirmations only: transactions go in the confirmation slot and the decline slot
     * is null. Each error-free result is sent to the server, and the outcome is written into
     * result.error. Success, cancellation and server error all go to callback.onSuccess, so
     * per-transaction failures never reach callback.onError. That method is used only for the
     * processor's own errors and for an unexpected decline, error 37.
     */
    private static void confirmOnly(final KeysProcessor generator, final PcUser user, final List transactions, final ConfirmTransactionsCallback callback, final AbstractOperation operation, final ScoringSettings settings) {
        generator.processTransactions(user, transactions, null, new TransactionCallback() {
            @Override
            public void onDeclined(InteractionBase result) {
                PCSDKLogger.error("PCTransactionsManager", "Suddenly got declination result while waiting for confirmations only");
                PCSDK.runOnMainThread(() -> {
                    callback.onError(new PcError(37));
                });
            }

            @Override
            public void onConfirmed(final SessionHolder result) {
                // A result that already carries an error is forwarded as is, without contacting
                // the server.
                if (result.error != null) {
                    PCSDK.runOnMainThread(() -> {
                        callback.onSuccess(result);
                    });
                } else {
                    ConfirmCallback c = new ConfirmCallback() {
                        @Override
                        public void onSuccess() {
                            PCSDKLogger.debug("PCTransactionsManager", "Confirmed transaction " + result.transaction.transactionId);
                            // The binary file is deleted only after the server accepts the
                            // confirmation, and any earlier error is cleared.
                            result.transaction.deleteBinaryFile();
                            result.error = null;
                            PCSDK.runOnMainThread(() -> {
                                callback.onSuccess(result);
                            });
                        }

                        @Override
                        public void onCancelled() {
                            PCSDKLogger.debug("PCTransactionsManager", "Interrupted confirmation of transaction " + result.transaction.transactionId);
                            // A cancelled server call is reported as PCNetError 12 in the result.
                            result.error = new PCNetError(12);
                            PCSDK.runOnMainThread(() -> {
                                callback.onSuccess(result);
                            });
                        }

                        @Override
                        public void onError(PcError err, PCNetError neterr) {
                            PCSDKLogger.error("PCTransactionsManager", "Failed to confirm transaction " + result.transaction.transactionId);
                            // The local error wins; the network error is used only when err is
                            // null.
                            result.error = err != null ? err : neterr;
                            PCSDK.runOnMainThread(() -> {
                                callback.onSuccess(result);
                            });
                        }

                        @Override
                        public void onTaskStarted(PCTask apiErrorJson) {

                        }
                    };
                    // When settings is null, a null note is sent.
                    PCInteractionManager.getInstance().confirmTransaction(user, result.transaction.getTransactionId(), result.confirmation, settings == null ? null : settings.getNote(), c);
                }

            }

            @Override
            public void onError(final BaseErrorCode error) {
                PCSDK.runOnMainThread(() -> {
                    callback.onError(error);
                });
            }
        });
    }

    /**
     * Mirror of confirmOnly for declines: transactions go in the decline slot and each error-free
     * decline is sent with declineTransaction. Outcomes are reported through onSuccess in
     * result.error. An unexpected confirmation yields error 37.
     */
    private static void declineOnly(final KeysProcessor generator, final PcUser user, final List transactions, final DeclineTransactionsCallback callback) {
        generator.processTransactions(user, null, transactions, new TransactionCallback() {
            @Override
            public void onDeclined(final InteractionBase result) {
                if (result.error != null) {
                    PCSDK.runOnMainThread(() -> {
                        callback.onSuccess(result);
                    });
                } else {
                    ConfirmCallback c = new ConfirmCallback() {
                        @Override
                        public void onSuccess() {
                            // The binary file is removed only after the server accepts the
                            // decline.
                            result.transaction.deleteBinaryFile();
                            result.error = null;
                            PCSDK.runOnMainThread(() -> {
                                callback.onSuccess(result);
                            });
                        }

                        @Override
                        public void onCancelled() {
                            result.error = new PCNetError(12);
                            PCSDK.runOnMainThread(() -> {
                                callback.onSuccess(result);
                            });
                        }

                        @Override
                        public void onError(PcError err, PCNetError neterr) {
                            result.error = err != null ? err : neterr;
                            PCSDK.runOnMainThread(() -> {
                                callback.onSuccess(result);
                            });
                        }

                        @Override
                        public void onTaskStarted(PCTask apiErrorJson) {

                        }
                    };
                    PCInteractionManager.getInstance().declineTransaction(user, result.transaction.getTransactionId(), result.decline, c);
                }

            }

            @Override
            public void onConfirmed(SessionHolder confirmation) {
                PCSDKLogger.error("PCTransactionsManager", "Suddenly got confirmation result while waiting for declinations only");
                PCSDK.runOnMainThread(() -> {
                    callback.onError(new PcError(37));
                });
            }

            @Override
            public void onError(BaseErrorCode error) {
                PCSDK.runOnMainThread(() -> {
                    callback.onError(error);
                });
            }
        });
    }

    /**
     * Requests the binary data of d through PCInteractionManager; the outcome arrives through
     * callback.
     */
    public static void submit(PcUser u, TransactionData d, BinaryDataCallback callback) {
        PCInteractionManager.getInstance().getTransactionBinaryData(u, d, callback);
    }
    /**
     * Passes null settings and null operation to signTransactions.
     */
    public static void signAllAsync(PcUser user, List<TransactionData> transactions, KeysProcessor generator, ConfirmTransactionsCallback callback) {
        TransactionsManager.signTransactions(user, transactions, generator, null, null, callback);
    }
}
