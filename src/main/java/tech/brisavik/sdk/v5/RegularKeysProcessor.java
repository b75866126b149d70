/*
 * Confirms and declines batches of transactions for one user on a thread pool, and generates a
 * signature key pair on a separate thread. processTransactions unwraps the user's kHMAC once, plus
 * the signing key when there are confirmations, and hands the same decrypted material to every
 * task. Any setup failure is posted to the main thread before a task is submitted. Per-transaction
 * results then reach the callback directly from pool threads, one onConfirmed or onDeclined per
 * transaction.
 */
package tech.brisavik.sdk.v5;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.KeyPairCallback;
import unnamed.KeysProcessor;
import unnamed.PcError;
import unnamed.TransactionCallback;

public final class RegularKeysProcessor implements KeysProcessor {
    /**
     * Set on the first getInstance call and returned unchanged afterwards.
     */
    private static RegularKeysProcessor instance;

    private static void processDeclination(TransactionData transaction, PcUser user, CryptoHelper.CryptoResult decodeResult, TransactionCallback callback) {
        PCSDKLogger.debug("PCRegularKeysProcessor", "Getting declination result for transaction " + transaction.transactionId);

        // Declination uses only the decrypted kHMAC data; no signing key is involved.
        InteractionBase declinationTarget = TransactionsManager.prepareDecline(user, transaction, decodeResult.data);

        PCSDKLogger.debug("PCRegularKeysProcessor", "Got declination result for transaction " + transaction.transactionId);
        callback.onDeclined(declinationTarget);
    }

    private static void processConfirmation(TransactionData transaction, PcUser user, CryptoHelper.CryptoResult decodeResult, byte[] signKey, TransactionCallback callback) {
        PCSDKLogger.debug("PCRegularKeysProcessor", "Getting confirmation result for transaction " + transaction.transactionId);
        SessionHolder result;

        // signKey is null when the user has no signPrivateKeyData, and it is passed through
        // unchanged.
        result = TransactionsManager.sign(user, transaction, decodeResult.data, signKey);

        PCSDKLogger.debug("PCRegularKeysProcessor", "Got confirmation result for transaction " + transaction.transactionId);

        callback.onConfirmed(result);
    }

    private static void generateKeyPair(PcUser user, KeyPairCallback keyPairCallback) {
        PCSDKLogger.info("PCRegularKeysProcessor", "Generating keypair");
        // Runs on the thread started by generateKeysAsync; only the callback moves to the main
        // thread. A null error means success, and the public key is read from the user afterwards.
        PcError err = user.generateKeyPair(PcUser.KeyPairType.SIGNATURE);
        PCSDKLogger.info("PCRegularKeysProcessor", "Done with result " + err);
        if (null == err) {
            PCSDK.runOnMainThread(() -> deliverPublicKey(keyPairCallback, user));
        } else {
            PCSDK.runOnMainThread(() -> deliverKeyPairError(keyPairCallback, err));
        }
    }

    public static RegularKeysProcessor getInstance() {
        if (null == instance)
            instance = new RegularKeysProcessor();
        return instance;
    }

    @Override
    public void processTransactions(final PcUser user,
                                    final List<TransactionData> confirmations,
                                    final List<TransactionData> declinations,
                                    final TransactionCallback callback) {

        // Null and empty lists both count as zero transactions here and in the checks below.
        PCSDKLogger.info("PCRegularKeysProcessor", " --- processing transactions: " + (confirmations == null ? 0 : confirmations.size()) + " to be confirmed; " + (declinations == null ? 0 : declinations.size()) + " to be declined");

        PCSDKLogger.info("PCRegularKeysProcessor", "STEP 1. Checking if PCUser is in valid state");
        // validateRequest's non-zero code becomes the PcError code unchanged and stops processing.
        int errorCode = TimeSyncHelper.validateRequest(user);
        if (errorCode != 0) {
            PCSDKLogger.error("PCRegularKeysProcessor", "User " + user.userId + " is in inappropriate state to perform confirmation or declination");
            PCSDK.runOnMainThread(() -> failUserState(callback, errorCode));
            return;
        }

        PCSDKLogger.info("PCRegularKeysProcessor", "STEP 2. Extracting kHMAC to reuse for processing all transactions");

        // The unwrap steps run once here on the caller's thread, so no task decrypts a key itself.
        final byte[] decodedMacKey = user.getHardwareHelper().decrypt(user.getKHmac());
        if (null == decodedMacKey) {
            PCSDK.runOnMainThread(() -> failNoKey(callback));
            return;
        }

        final CryptoHelper.KeyResult kekResult = user.getCryptoHelper().deriveKek(KeyCache.getKey(user.credentialsHandle), user.userId.getBytes());
        if (kekResult.error != null) {
            PCSDKLogger.error("PCRegularKeysProcessor", "Failed to generate KEK");
            PCSDK.runOnMainThread(() -> failKek(callback, kekResult));
            return;
        }

        final CryptoHelper.CryptoResult hmacResult = user.decryptKey(kekResult.key, decodedMacKey, 1);

        if (hmacResult.error != null) {
            PCSDK.runOnMainThread(() -> failHmac(callback, hmacResult));
            return;
        }

        PCSDKLogger.info("PCRegularKeysProcessor", "STEP 3. Preparing thread pool to process transactions in parallel");

        boolean hasConfirmations = null != confirmations && confirmations.size() > 0;
        boolean hasDeclinations = null != declinations && declinations.size() > 0;
        int total = 0;
        if (hasConfirmations) total += confirmations.size();
        if (hasDeclinations) total += declinations.size();
        int threadCount = computeThreadCount(total);
        PCSDKLogger.info("PCRegularKeysProcessor", "Processing " + total + " transactions in " + threadCount + " threads");
        ExecutorService executor;
        try {
            // If the fixed pool cannot be created, a single-thread executor takes over and the
            // tasks run one after another.
            executor = Executors.newFixedThreadPool(threadCount);
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("PCRegularKeysProcessor", "Failed to allocate " + threadCount + " threads", e);
            executor = Executors.newSingleThreadExecutor();
        }

        PCSDKLogger.info("PCRegularKeysProcessor", "STEP 4. Executing confirmation tasks");
        if (hasConfirmations) {
            final byte[] decodedSignKey;
            // Without signPrivateKeyData, the signing key step is skipped entirely and
            // confirmations run with a null key.
            if (null != user.signPrivateKeyData) {
                PCSDKLogger.info("PCRegularKeysProcessor", "STEP 4.1. Extracting private key to sign all the transactions");

                final byte[] encodedSignKey = user.getHardwareHelper().decrypt(user.getSignData());
                if (null == encodedSignKey) {
                    // No task has been submitted yet, so shutting down here only releases the pool
                    // before returning.
                    executor.shutdown();
                    PCSDK.runOnMainThread(() -> failPrivateKeyNull(callback));
                    return;
                }

                // Uses the same KEK as the kHMAC but passes 6 as the third argument instead of 1.
                final CryptoHelper.CryptoResult signKeyResult = user.decryptKey(kekResult.key, encodedSignKey, 6);

                PCSDKLogger.info("PCRegularKeysProcessor", "Private key was extracted: " + (signKeyResult.data != null));
                if (signKeyResult.error != null) {
                    executor.shutdown();
                    PCSDK.runOnMainThread(() -> failPrivateKey(callback, signKeyResult));
                    return;
                }
                decodedSignKey = signKeyResult.data;
            } else
                decodedSignKey = null;

            for (TransactionData pcTransaction : confirmations) {
                // Tasks run concurrently, so the callback can be called from several threads at
                // once and in any order, with confirmations and declinations interleaved.
                executor.submit(() -> processConfirmation(pcTransaction, user, hmacResult, decodedSignKey, callback));
            }
        }

        PCSDKLogger.info("PCRegularKeysProcessor", "STEP 5. Executing declination tasks");
        if (hasDeclinations) {
            for (TransactionData pcTransaction : declinations) {
                executor.submit(() -> processDeclination(pcTransaction, user, hmacResult, callback));
            }
        }
        // The submitted tasks still run; the pool's threads end once they are done.
        executor.shutdown();

    }

    @Override
    public void generateKeysAsync(PcUser user, KeyPairCallback keyPairCallback) {
        // Returns at once; the result or error arrives later on the main thread through
        // keyPairCallback.
        new Thread(() -> generateKeyPair(user, keyPairCallback)).start();
    }

    private RegularKeysProcessor() {
    }

    private static void deliverKeyPairError(KeyPairCallback keyPairCallback, PcError err) {
        keyPairCallback.onError(err);
    }

    private static void deliverPublicKey(KeyPairCallback keyPairCallback, PcUser user) {
        keyPairCallback.onSuccess(user.publicKey);
    }

    private static void failNoKey(TransactionCallback callback) {
        callback.onError(new PcError(16));
    }

    private static void failUserState(TransactionCallback callback, int errorCode) {
        callback.onError(new PcError(errorCode));
    }

    private static void failHmac(TransactionCallback callback, CryptoHelper.CryptoResult hmacResult) {
        callback.onError(hmacResult.error);
    }

    private static void failKek(TransactionCallback callback, CryptoHelper.KeyResult kekResult) {
        callback.onError(kekResult.error);
    }

    private static void failPrivateKeyNull(TransactionCallback callback) {
        callback.onError(new PcError(16));
    }

    private static void failPrivateKey(TransactionCallback callback, CryptoHelper.CryptoResult signKeyResult) {
        callback.onError(signKeyResult.error);
    }

    /**
     * Uses one fewer than the available processors, capped by the work size, and raises 0 to 1.
     * For example, 8 processors and 3 transactions give min(7, 3) = 3; one processor gives 0,
     * which becomes 1; zero transactions also yield 1.
     */
    int computeThreadCount(int total) {
        int result = Runtime.getRuntime().availableProcessors() - 1;
        result = Math.min(result, total);
        if (0 == result)
            result = 1;

        return result;
    }
}
