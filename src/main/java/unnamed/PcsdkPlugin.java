/*
 * Bridges the Flutter method channel "pcsdk" to the SDK's static managers and to one PCSDK
 * instance, answering each call through its Result either at once or from an SDK callback.
 * onMethodCall dispatches on the method name, parses the JSON-string arguments, resolves users
 * through findUser and transactions through findTransaction, and then calls the SDK. Two buffers
 * are shared across calls: users and transactionBuffers. A transaction becomes usable by the
 * confirm, decline and binary-data calls only after getTransaction or importTransaction has
 * buffered it. The sdk field exists only after "initialize", and the calls that use it depend on
 * that order. Failures become code, message and type triples, built from ErrorCode for the
 * plugin's own checks or from ErrorInfo for SDK errors.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.PCSDK;

/**
 * One instance is both the engine plugin and the handler of its own channel, so the buffers and
 * sdk live as long as this object stays attached.
 */
public class PcsdkPlugin implements FlutterPlugin, MethodCallHandler {
  /**
   * Created in onAttachedToEngine, and its handler is cleared in onDetachedFromEngine.
   */
  private MethodChannel channel;
  /**
   * The application context stored at attach time; "initialize" hands it to sdk.init, so attaching
   * must come before that call.
   */
  Context context;

  /**
   * Held here and passed to the SDK only inside "initialize". A later setLogLevel updates this
   * field but does not touch an sdk that already exists. For example, setLogLevel 3 followed by
   * initialize calls sdk.setLogLevel(3).
   */
  int logLevel = 0;


  /**
   * Null until "initialize". Each later "initialize" replaces it with a fresh PCSDK, and the
   * buffers are left as they were.
   */
  PCSDK sdk;
  /**
   * Null until the first bufferUser call. It is filled by importUser and by the user fallback in
   * the batch and binary-data calls, emptied by removeAllUsers and reset, and trimmed by
   * deleteUser.
   */
  List<tech.brisavik.sdk.v5.PcUser> users;
  /**
   * Maps a user id string, stored exactly as given, to that user's buffered transactions.
   * getTransaction keys by pcUser.getUserId() and importTransaction by getLabel(). Both
   * removeAllUsers and reset set the map to null.
   */
  HashMap<String, List<tech.brisavik.sdk.v5.TransactionData>> transactionBuffers;

  /**
   * Keeps at most one buffered transaction per pair of getTransactionId() and getLabel() under userId. A second
   * transaction with the same pair replaces the first, so the newest copy is the one that
   * findTransaction returns. The list for a user is created on first use, and transactionBuffers
   * itself is created lazily.
   */
  private void bufferTransaction(String userId, tech.brisavik.sdk.v5.TransactionData transaction) {
    if(transactionBuffers == null)
      transactionBuffers = new HashMap<>();

    List<tech.brisavik.sdk.v5.TransactionData> userTransactions = transactionBuffers.get(userId);
    if(userTransactions == null) {
      Log.i("PcsdkPlugin", "No transactions for user " + userId + ", adding the first one");
      transactionBuffers.put(userId, new ArrayList<tech.brisavik.sdk.v5.TransactionData>());
      // Reads back the list that was just stored, so the local variable and the map share the same
      // list object and the add below lands in the map.
      userTransactions = transactionBuffers.get(userId);
    }

    Iterator<tech.brisavik.sdk.v5.TransactionData> allTransactions = userTransactions.iterator();
    while(allTransactions.hasNext()) {
      tech.brisavik.sdk.v5.TransactionData currentTransaction = allTransactions.next();
      // Both ids and both labels are compared with exact equals(), so a null id or label on a
      // buffered entry would throw here.
      if(currentTransaction.getTransactionId().equals(transaction.getTransactionId()) &&
      currentTransaction.getLabel().equals(transaction.getLabel())) {
        Log.i("PcsdkPlugin", "Transaction with ID " + transaction.getLabel() +
                " is already in buffer, replacing");
        // Removing through the iterator keeps the loop valid. The break is enough because this
        // method never lets two entries with the same id and label pair exist.
        allTransactions.remove();
        break;
      }
    }

    // The new entry always goes to the end of the list, whether it replaced an old one or not.
    userTransactions.add(transaction);
  }

  /**
   * Keeps at most one buffered user per getUserId(), compared case-sensitively. An incoming user replaces
   * any earlier entry with the same getUserId(), and users is created on first use.
   */
  private void bufferUser(tech.brisavik.sdk.v5.PcUser user) {
    if(users == null)
      users = new ArrayList<>();

    Iterator<tech.brisavik.sdk.v5.PcUser> allUsers = users.iterator();
    while(allUsers.hasNext()) {
      // The user ids are compared with exact equals(), while findUser looks ids up with
      // equalsIgnoreCase. Ids "Abc" and "abc" can therefore both stay buffered here.
      if(allUsers.next().getUserId().equals(user.getUserId())) {
        Log.i("PcsdkPlugin", "User with ID " + user.getUserId() +
                " is already in buffer, replacing");
        allUsers.remove();
        break;
      }
    }

    // Appended last. findUser returns the first case-insensitive match, so among ids that differ
    // only in case, the one buffered earliest is returned.
    users.add(user);
  }

  /**
   * Converts any BaseErrorCode into a Flutter error. The type string becomes the error details.
   * For a subclass other than PcError or PCNetError, ErrorInfo leaves both code and type null. For
   * example, a PCNetError with server code 0 and error code 1 produces code
   * PCIS_ERROR_NO_CONNECTION and type "PCNetError".
   */
  private void sendError(@NonNull final Result result, BaseErrorCode errorCode) {
    ErrorInfo errorInfo = new ErrorInfo(errorCode);
    result.error(errorInfo.code, errorInfo.message, errorInfo.type);
  }

  /**
   * Looks up a transaction that was buffered by getTransaction or importTransaction. It returns
   * null when the JSON lacks "transactionId" or "userId", when nothing is buffered yet, or when
   * nothing matches. It never asks the SDK, so a transaction that has not been buffered cannot be
   * found here.
   */
  private tech.brisavik.sdk.v5.TransactionData findTransaction(JSONObject transaction) {
    try {
      // getString throws JSONException when a key is absent. The catch below turns that into a
      // null result and a log line.
      String searchId = transaction.getString("transactionId");
      String userId = transaction.getString("userId");

      Log.i("PcsdkPlugin", "Searching transaction with ID " + searchId);

      if(transactionBuffers == null)
        return null;

      // The map's keys are walked in HashMap order. Keys that differ only in case are all
      // candidates, and the first one holding a matching transaction is returned.
      for (String currentUserId : transactionBuffers.keySet()) {
        // userId is compared case-insensitively
        if(userId.equalsIgnoreCase(currentUserId)) {
          List<tech.brisavik.sdk.v5.TransactionData> userTransactions = transactionBuffers.get(currentUserId);
          if(userTransactions == null || userTransactions.isEmpty()) {
            Log.w("PcsdkPlugin", "No transactions found for user " + currentUserId);
            // The search ends at the first matching user without transactions
            return null;
          }

          Log.i("PcsdkPlugin", "Found " + userTransactions.size() + " for user " + userId);
          for(tech.brisavik.sdk.v5.TransactionData currentTransaction : userTransactions) {
            // The transaction id is matched case-insensitively here, but bufferTransaction
            // deduplicates on an exact equals() of getTransactionId() and getLabel().
            if (currentTransaction.getTransactionId().equalsIgnoreCase(searchId)) {
              Log.i("PcsdkPlugin", "Found transaction in buffer");
              return currentTransaction;
            }
          }

          // A user key whose list has entries but none matching searchId does not end the search.
          // The loop moves on to any other key equal to userId when case is ignored.
          Log.i("PcsdkPlugin", "There is no target transaction for user " + userId);
        }
      }

      return null;
    } catch(JSONException exc) {
      Log.e("PcsdkPlugin", "Failed to get PCUser by given json", exc);
    }

    return null;
  }

  /**
   * Takes the user from the buffer first, matching getUserId() case-insensitively, and otherwise
   * falls back to PCUsersManager.findUserByName(userId). It returns null only when "userId" is
   * missing from the JSON or when findUserByName itself returns null. Users that come from the
   * fallback are not added to the buffer.
   */
  private tech.brisavik.sdk.v5.PcUser findUser(JSONObject user) {
    try {
      String userId = user.getString("userId");

      Log.i("PcsdkPlugin", "Searching user with ID " + userId);

      if(users != null) {
        for (tech.brisavik.sdk.v5.PcUser currentUser : users) {
          // userId is compared case-insensitively
          if (currentUser.getUserId().equalsIgnoreCase(userId)) {
            Log.i("PcsdkPlugin", "Found user in buffer");
            return currentUser;
          }
        }
      }

      // Only JSONException is caught in this method, so anything thrown by findUserByName reaches
      // the calling branch.
      return tech.brisavik.sdk.v5.PCUsersManager.findUserByName(userId);
    } catch(JSONException exc) {
      Log.e("PcsdkPlugin", "Failed to get PCUser by given json", exc);
    }

    return null;
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // The channel name has to match the one the Dart side opens. Calls on any other channel never
    // reach this handler.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "pcsdk");
    channel.setMethodCallHandler(this);

    // The application context is kept rather than an activity context, so the reference is not
    // tied to any single screen.
    context = flutterPluginBinding.getApplicationContext();
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull final Result result) {
    // Every branch answers result exactly once, directly or from an SDK callback. A return after
    // result.error ends the call in the same way a break does.
    Log.i("PcsdkPlugin", "Called " + call.method);

    switch(call.method) {
      case "registerUser": {
        try {
          if(!call.hasArgument("user")) {
            ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
            result.error(errorCode.code, errorCode.message, null);
            return;
          }

          // The "user" argument arrives as a JSON string. The cast and the parse can both throw,
          // and the broad catch in this branch reports either one as MISSING_ARGUMENTS.
          JSONObject userJson = new JSONObject((String)call.argument("user"));
          // The push token is passed to registerUser unchanged, even when it is absent or null.
          String push = call.argument("pushToken");

          tech.brisavik.sdk.v5.PcUser user = findUser(userJson);
          if (user == null) {
            ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            return;
          }

          String pushServiceType = call.argument("pushServiceType");
          // When no push service type is given, Firebase is used. Any other value must match a PushProvider
          // constant name exactly, or valueOf throws, and the catch below answers with an error.
          tech.brisavik.sdk.v5.PushProvider pushService = pushServiceType == null
                  ? tech.brisavik.sdk.v5.PushProvider.Firebase
                  : tech.brisavik.sdk.v5.PushProvider.valueOf(pushServiceType);

          // The answer waits for the SDK's callback. onError forwards the PCNetError, whose
          // ErrorInfo type is "PCNetError".
          tech.brisavik.sdk.v5.PCUsersManager.registerUser(user, push, pushService, new RegisterCallback() {
            @Override
            public void onSuccess() {
              result.success(null);
            }

            @Override
            public void onError(PCNetError pcError) {
              sendError(result, pcError);
            }
          });
        } catch(Exception exc) {
          // This branch catches every Exception, which covers the ClassCastException from the cast
          // and the IllegalArgumentException from valueOf. All of them reach the Dart side as
          // MISSING_ARGUMENTS.
          Log.e("PcsdkPlugin", "Failed to parse arguments", exc);
          ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
          result.error(errorCode.code, errorCode.message, null);
        }
        break;
      }
      case "analyzeQR": {
        if(!call.hasArgument("value")) {
          ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
          result.error(errorCode.code, errorCode.message, null);
          return;
        }
        // hasArgument is true even for an explicit null, so qrDeeplink can still be null here.
        String qrDeeplink = call.argument("value");
        // When no argument is given, flow.name() throws NullPointerException if resolveFlow returns null.
        Enum<?> flow = PCSDK.resolveFlow(qrDeeplink);
        // The answer is the enum constant's name as a string, not its ordinal.
        result.success(flow.name());
        break;
      }
      // The user comes from findUser, so it may be unbuffered, but the transaction must already be
      // in the buffer from getTransaction or importTransaction. Both requests need the arguments
      // "user" and "transaction".
      case "confirmTransactionOffline":
      case "declineTransactionOffline": {
        // Both variables are declared outside the try but are only assigned and read inside it.
        JSONObject user = null;
        JSONObject transaction = null;

        try {
          if(!call.hasArgument("user") || !call.hasArgument("transaction")) {
            ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
            result.error(errorCode.code, errorCode.message, null);
            return;
          }

          // The user must be resolved before the transaction, so a call where both are unknown
          // answers USER_NOT_FOUND.
          user = new JSONObject((String)call.argument("user"));
          tech.brisavik.sdk.v5.PcUser pcUser = findUser(user);
          if(pcUser == null) {
            ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            return;
          }

          transaction = new JSONObject((String)call.argument("transaction"));
          tech.brisavik.sdk.v5.TransactionData pcTransaction = findTransaction(transaction);
          if(pcTransaction == null) {
            ErrorCode errorCode = ErrorCode.TRANSACTION_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            return;
          }

          // Both SDK calls are synchronous, so the answer is sent before onMethodCall returns.
          if(call.method.equals("confirmTransactionOffline")) {
            tech.brisavik.sdk.v5.Confirmation response = tech.brisavik.sdk.v5.TransactionsManager.confirmOffline(pcUser, pcTransaction);
            // A null confirmation is reported through sendError with a PcError built from 7.
            // ErrorInfo has no PcError case for 7, so its code falls to the default.
            if(response == null)
              sendError(result, new PcError(7));
            else {
              // The response gets an empty signature before it is mapped to JSON.
              response.setSignature("");
              result.success(PCObjectsMapper.toConfirmationJson(response).toString());
            }
          } else {
            tech.brisavik.sdk.v5.Decline response = tech.brisavik.sdk.v5.TransactionsManager.declineOffline(pcUser, pcTransaction);
            // The decline path mirrors the confirm path but maps the response with toDeclineJson
            // and sets no signature first.
            if(response == null)
              sendError(result, new PcError(7));
            else
              result.success(PCObjectsMapper.toDeclineJson(response).toString());
          }
        } catch(JSONException exc) {
          Log.e("PcsdkPlugin", "Failed to parse arguments", exc);
          ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
          result.error(errorCode.code, errorCode.message, null);
        }
        break;
      }
      case "getFingerPrint":
        // Uses a static manager call, so it works before "initialize".
        result.success(tech.brisavik.sdk.v5.PCUsersManager.deviceFingerprint());
        break;
      case "checkRoot":
        // Calls the sdk instance, so "initialize" must have run first.
        result.success(sdk.checkRoot());
        break;
      // Transactions that cannot be found in the buffer are skipped silently. An error is returned
      // only when none of them is found. The user comes from the first transaction's getLabel() alone, so
      // transactions that belong to other users are still sent under that user.
      case "confirmTransactions":
      case "declineTransactions": { //Both methods share everything except the SDK call
        JSONArray transactionsJson = null;
        try {
          if(!call.hasArgument("transactions")) {
            ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
            result.error(errorCode.code, errorCode.message, null);
            return;
          }

          List<tech.brisavik.sdk.v5.TransactionData> transactions = new ArrayList<>();
          // The "transactions" argument is a JSON array string. Each element is handed to
          // findTransaction, so each one needs its own "transactionId" and "userId".
          transactionsJson = new JSONArray((String)call.argument("transactions"));
          for(int i = 0; i < transactionsJson.length(); i++) {
            // getJSONObject throws when an element is not an object, and the catch at the end
            // turns that into MISSING_ARGUMENTS for the whole batch. A well-formed element that is
            // simply not buffered is skipped instead.
            tech.brisavik.sdk.v5.TransactionData pcTransaction = findTransaction(transactionsJson.getJSONObject(i));
            if(pcTransaction == null) {
              Log.w("PcsdkPlugin", "Failed to parse transaction");
              continue;
            }
            transactions.add(pcTransaction);
          }

          if(transactions.isEmpty()) {
            ErrorCode errorCode = ErrorCode.TRANSACTION_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            // Leaving with break here has the same effect as the return used elsewhere, because
            // nothing follows the switch.
            break;
          }
          // getLabel() is treated as the owner's user id. For example, if the batch resolves to
          // transactions labelled "u1" and "u2", both are sent under the user "u1".
          String userId = transactions.get(0).getLabel();

          tech.brisavik.sdk.v5.PcUser user = null;
          if(users != null) {
            for(tech.brisavik.sdk.v5.PcUser currentUser : users) {
              // This lookup uses exact equals(), unlike findUser, so a label that differs from the
              // stored id only in case falls through to the SDK lookup below.
              if(currentUser.getUserId().equals(userId)) {
                user = currentUser;
                break;
              }
            }
          }

          if(user == null) {
            // The fallback reads every user from the SDK and buffers the match, so the next batch
            // for the same id finds it in users.
            List<tech.brisavik.sdk.v5.PcUser> allUsers = tech.brisavik.sdk.v5.PCUsersManager.getAllUsers();
            for(tech.brisavik.sdk.v5.PcUser currentUser : allUsers) {
              if(currentUser.getUserId().equals(userId)) {
                user = currentUser;
                bufferUser(user);
                break;
              }
            }
          }

          if(user == null) {
            ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            return;
          }

          // The callbacks append their results to this shared list. It is final so the anonymous
          // callbacks can capture it.
          final List<tech.brisavik.sdk.v5.SdkBase> results = new ArrayList<>();

          if(call.method.equals("confirmTransactions")) {
            // signAllAsync calls onSuccess once per transaction, and the answer is held back until
            // the list is full. For example, with three transactions only the third onSuccess
            // builds and sends the array. onError answers right away with the error alone.
            tech.brisavik.sdk.v5.TransactionsManager.signAllAsync(user, transactions,
                    tech.brisavik.sdk.v5.RegularKeysProcessor.getInstance(), new ConfirmTransactionsCallback() {
                      @Override
                      public void onSuccess(tech.brisavik.sdk.v5.SessionHolder confirmationResult) {
                        results.add(confirmationResult);
                        // The answer is sent when the count equals the number of transactions that
                        // were found, not the number of JSON elements sent in. Elements skipped
                        // above are not counted.
                        if(results.size() == transactions.size()) {
                          JSONArray resultJson = new JSONArray();
                          for (tech.brisavik.sdk.v5.SdkBase confirmation : results) {
                            JSONObject current = new JSONObject();
                            try {
                              // Each entry is {"transactionId": getTransaction().getTransactionId()}, plus an "error" object
                              // when getError() is not null. The order is the order in which the
                              // callbacks arrived.
                              current.put("transactionId", confirmation.getTransaction().getTransactionId());
                              if (confirmation.getError() != null)
                                current.put("error", new ErrorInfo(confirmation.getError()).toJson());
                              resultJson.put(current);
                            } catch (JSONException exc) {
                              // An entry that fails to serialize is logged and left out, so the
                              // array can hold fewer entries than results.
                              Log.e("PcsdkPlugin", "Failed to add result " + confirmation, exc);
                            }
                          }

                          result.success(resultJson.toString());
                        }
                      }

                      @Override
                      public void onError(BaseErrorCode baseErrorCode) {
                        sendError(result, baseErrorCode);
                      }
                    });
          } else {
            tech.brisavik.sdk.v5.TransactionsManager.declineAsync(user, transactions, tech.brisavik.sdk.v5.RegularKeysProcessor.getInstance(),
                    new DeclineTransactionsCallback() {
                      @Override
                      public void onSuccess(tech.brisavik.sdk.v5.InteractionBase interaction) {
                        // Decline results use the same counting and the same JSON shape as the
                        // confirm branch, with one entry per onSuccess in arrival order.
                        results.add(interaction);
                        if(results.size() == transactions.size()) {
                          JSONArray resultJson = new JSONArray();
                          for (tech.brisavik.sdk.v5.SdkBase confirmation : results) {
                            JSONObject current = new JSONObject();
                            try {
                              current.put("transactionId", confirmation.getTransaction().getTransactionId());
                              if (confirmation.getError() != null)
                                current.put("error", new ErrorInfo(confirmation.getError()).toJson());
                              resultJson.put(current);
                            } catch (JSONException exc) {
                              Log.e("PcsdkPlugin", "Failed to add result " + confirmation, exc);
                            }
                          }

                          result.success(resultJson.toString());
                        }
                      }

                      @Override
                      public void onError(BaseErrorCode baseErrorCode) {
                        sendError(result, baseErrorCode);
                      }
                    });
          }
        } catch(JSONException exc) {
          Log.e("PcsdkPlugin", "Failed to parse arguments", exc);
          ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
          result.error(errorCode.code, errorCode.message, null);
        }
        break;
      }
      case "setRequestTimeout": {
        // This is a deliberate no-op that still answers success, so a shared Dart call sequence
        // does not fail on this platform.
        Log.w("PcsdkPlugin", "Request timeout cannot be changed for Android platform");
        result.success(null);
        break;
      }
      case "isReadyToSign":
      case "isActivated":
        try {
          if(!call.hasArgument("user")) {
            ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
            result.error(errorCode.code, errorCode.message, null);
            return;
          }

          // findUser can fall back to the SDK, so a user that was never buffered can still be
          // checked.
          tech.brisavik.sdk.v5.PcUser pcUser = findUser(new JSONObject((String)call.argument("user")));
          if(pcUser == null) {
            ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            return;
          }

          // isActivated returns isActivated(), and isReadyToSign returns isReadyToSign().
          result.success(call.method.equals("isActivated")
                  ? pcUser.isActivated() : pcUser.isReadyToSign());
        } catch(JSONException exc) {
          Log.e("PcsdkPlugin", "Failed to parse arguments", exc);
          ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
          result.error(errorCode.code, errorCode.message, null);
        }
        break;
      case "getTransactionBinaryData":
        try {
          if(!call.hasArgument("transaction")) {
            ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
            result.error(errorCode.code, errorCode.message, null);
            return;
          }

          // The transaction must have been buffered by getTransaction or importTransaction. Its
          // "userId" is used only to find it in the buffer.
          tech.brisavik.sdk.v5.TransactionData pcTransaction = findTransaction(new JSONObject((String)call.argument("transaction")));
          if(pcTransaction == null) {
            ErrorCode errorCode = ErrorCode.TRANSACTION_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            return;
          }

          // The user that owns the transaction is taken from its label, as in the batch calls, and
          // not from the JSON's "userId".
          String userId = pcTransaction.getLabel();

          tech.brisavik.sdk.v5.PcUser user = null;
          if(users != null) {
            for(tech.brisavik.sdk.v5.PcUser currentUser : users) {
              if(currentUser.getUserId().equals(userId)) {
                user = currentUser;
                break;
              }
            }
          }

          if(user == null) {
            List<tech.brisavik.sdk.v5.PcUser> allUsers = tech.brisavik.sdk.v5.PCUsersManager.getAllUsers();
            for(tech.brisavik.sdk.v5.PcUser currentUser : allUsers) {
              if(currentUser.getUserId().equals(userId)) {
                user = currentUser;
                bufferUser(user);
                break;
              }
            }
          }

          if(user == null) {
            ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            return;
          }

          // submit works through a callback. Its onSuccess answers null, so the TransactionData it
          // receives is neither returned nor buffered again.
          tech.brisavik.sdk.v5.TransactionsManager.submit(user, pcTransaction, new BinaryDataCallback() {
            @Override
            public void onSuccess(tech.brisavik.sdk.v5.TransactionData transaction) {
              result.success(null);
            }

            @Override
            public void onError(PcError pcError, PCNetError pcNetError) {
              // The PcError is preferred when present. Otherwise the PCNetError is sent, which
              // decides whether the details say "PCError" or "PCNetError".
              sendError(result, pcError == null? pcNetError : pcError);
            }
          });
        } catch(JSONException exc) {
          Log.e("PcsdkPlugin", "Failed to parse arguments", exc);
          ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
          result.error(errorCode.code, errorCode.message, null);
        }
        break;
      case "getTransactionsList": {
        try {
          if (!call.hasArgument("user")) {
            ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
            result.error(errorCode.code, errorCode.message, null);
            return;
          }

          tech.brisavik.sdk.v5.PcUser user = findUser(new JSONObject((String)call.argument("user")));
          if (user == null) {
            ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            return;
          }

          // Only the transaction id strings come back from this call. Nothing is buffered, so
          // getTransaction is still needed before any id can be confirmed or declined.
          tech.brisavik.sdk.v5.TransactionsManager.getTransactionList(user, new TransactionListCallback() {
            @Override
            public void onSuccess(String[] transactions) {
              JSONArray transactionsJson = new JSONArray();
              // Each string is copied into the array in the order the SDK gave them, and the array
              // is sent as its JSON text.
              for (String currentTransaction : transactions) {
                transactionsJson.put(currentTransaction);
              }

              result.success(transactionsJson.toString());
            }

            @Override
            public void onError(PCNetError pcNetError) {
              sendError(result, pcNetError);
            }

          });
        } catch(JSONException exc) {
          Log.e("PcsdkPlugin", "Failed to parse arguments", exc);
          ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
          result.error(errorCode.code, errorCode.message, null);
        }
        break;
      }
      case "getVersion":
        // Static, so it answers even before "initialize".
        result.success(PCSDK.getVersion());
        break;
      case "setLogLevel": {
        if(!call.hasArgument("value")) {
          ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
          result.error(errorCode.code, errorCode.message, null);
          return;
        }
        // The value is read as an Integer. A present but null value leaves the stored level as it
        // was, and the call still succeeds.
        Integer logLevel = call.argument("value");
        Log.i("PcsdkPlugin", "Passed log level " + logLevel);
        if(logLevel != null)
          PcsdkPlugin.this.logLevel = logLevel;
        result.success(null);
        break;
      }
      case "setFixedApiVersion": {
        if(!call.hasArgument("value")) {
          ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
          result.error(errorCode.code, errorCode.message, null);
          return;
        }
        // Unlike the log level, this goes straight to the current sdk, so "initialize" must come
        // first. A null value changes nothing.
        Boolean apiVersionFixed = call.argument("value");
        Log.i("PcsdkPlugin", "Passed log level " + apiVersionFixed);
        if(apiVersionFixed != null)
          sdk.setApiVersionFixed(apiVersionFixed);
        result.success(null);
        break;
      }
      case "getPlatformVersion":
        // Build.VERSION.RELEASE is the user-visible Android version string, such as "14".
        result.success("Android " + android.os.Build.VERSION.RELEASE);
        break;
      case "removeAllUsers":
        // The buffered users and transactions go with the SDK's users.
        sdk.removeAllUsers();
        users = null;
        transactionBuffers = null;
        result.success(null);
        break;
      case "clearCaches":
        // Only the SDK's temporary files are cleared. The users and transactions buffers stay as
        // they were.
        sdk.clearCacheTempFiles();
        result.success(null);
        break;
      case "reset":
        // Clears both buffers the same way removeAllUsers does, after the SDK state is reset.
        sdk.resetState();
        users = null;
        transactionBuffers = null;
        result.success(null);
        break;
      case "initialize":
        // Every call builds a new PCSDK, applies the stored log level, and answers success without
        // checking the result of init.
        sdk = new PCSDK();
        sdk.init(context);
        sdk.setLogLevel(logLevel);
        result.success(null);
        break;
      case "getBinaryDataUrl": {
        JSONObject transactionData = null;
        try {
          if(!call.hasArgument("transaction")) {
            ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
            result.error(errorCode.code, errorCode.message, null);
            return;
          }

          transactionData = new JSONObject((String)call.argument("transaction"));
          tech.brisavik.sdk.v5.TransactionData transaction = findTransaction(transactionData);
          if(transaction == null) {
            ErrorCode errorCode = ErrorCode.TRANSACTION_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            return;
          }

          // Returns the file path of the transaction's getBinaryFile() file. The transaction must already be
          // in the buffer.
          Uri documentUri = Uri.fromFile(transaction.getBinaryFile());
          // getPath on a file Uri yields that file's absolute path as a string, which is what the
          // Dart side receives.
          result.success(documentUri.getPath());
        } catch(JSONException exc) {
          Log.e("PcsdkPlugin", "Failed to parse arguments", exc);
          ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
          result.error(errorCode.code, errorCode.message, null);
        }
        break;
      }
      case "storeUser":
        try {
          if(!call.hasArgument("user")) {
            ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
            result.error(errorCode.code, errorCode.message, null);
            return;
          }

          JSONObject userJson = new JSONObject((String)call.argument("user"));
          // name and password are read without any checks, so either can be null. Unlike
          // submitPassword, no MISSING_PASSWORD check is made here.
          String name = call.argument("name");
          String password = call.argument("password");

          tech.brisavik.sdk.v5.PcUser user = findUser(userJson);
          if(user == null) {
            ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            return;
          }

          // The call answers from the callback, and an error goes through ErrorInfo with its real
          // type.
          tech.brisavik.sdk.v5.PCUsersManager.setPassword(user, name, password, new StoreUserCallback() {
            @Override
            public void onSuccess() {
              result.success(null);
            }

            @Override
            public void onError(BaseErrorCode errorCode) {
              sendError(result, errorCode);
            }
          });
        } catch(JSONException exc) {
          Log.e("PcsdkPlugin", "Failed to parse arguments", exc);
          ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
          result.error(errorCode.code, errorCode.message, null);
        }
        break;
        // This calls resetFree() on the user and answers success without waiting for anything.
        case "resetUser":
          try {
            if (!call.hasArgument("user")) {
              ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
              result.error(errorCode.code, errorCode.message, null);
              return;
            }

            // The user may come from the SDK fallback in findUser, so resetting does not depend on
            // the buffer.
            tech.brisavik.sdk.v5.PcUser user = findUser(new JSONObject((String)call.argument("user")));
            if(user == null) {
              ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
              result.error(errorCode.code, errorCode.message, null);
              return;
            }

            user.resetFree();
            result.success(null);
          } catch (JSONException exc) {
            Log.e("PcsdkPlugin", "Failed to parse arguments", exc);
            ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
            result.error(errorCode.code, errorCode.message, null);
          }
          break;
      case "deleteUser":
        try {
          if(!call.hasArgument("user")) {
            ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
            result.error(errorCode.code, errorCode.message, null);
            return;
          }

          tech.brisavik.sdk.v5.PcUser user = findUser(new JSONObject((String)call.argument("user")));
          if(user == null) {
            ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            return;
          }

          // The user is dropped from the buffer before the SDK deletion, so it is gone from the
          // buffer even if resetUser fails. Matching here is exact, on getUserId().
          if(users != null) {
            //Remove from buffer if user is there
            Iterator<tech.brisavik.sdk.v5.PcUser> bufferUsersIterator = users.iterator();
            while (bufferUsersIterator.hasNext()) {
              if(bufferUsersIterator.next().getUserId().equals(user.getUserId())) {
                Log.i("PcsdkPlugin", "User with ID " + user.getUserId() +
                        " is in buffer, deleting it");
                bufferUsersIterator.remove();
                break;
              }
            }
          }

          // resetUser returns a boolean. False becomes a PcError built from 7, and true answers
          // null.
          if(!tech.brisavik.sdk.v5.PCUsersManager.resetUser(user)) {
            sendError(result, new PcError(7));
          } else {
            result.success(null);
          }
        } catch(JSONException exc) {
          Log.e("PcsdkPlugin", "Failed to parse arguments", exc);
          ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
          result.error(errorCode.code, errorCode.message, null);
        }
        break;
      case "listUsers":
        // Reads straight from the SDK instead of the buffer and buffers nothing, so the list also
        // holds users that were never imported in this session.
        List<tech.brisavik.sdk.v5.PcUser> allUsers = tech.brisavik.sdk.v5.PCUsersManager.getAllUsers();
        JSONArray usersArray = new JSONArray();
        for(tech.brisavik.sdk.v5.PcUser currentUser : allUsers) {
          // Each user is mapped with toSystemInfoJson, the same shape that importUser returns for
          // one user.
          usersArray.put(PCObjectsMapper.toSystemInfoJson(currentUser));
        }

        Log.i("PcsdkPlugin", "Returning " + usersArray.length() + " users");
        result.success(usersArray.toString());
        break;
      case "getTransaction": {
        try {
          // Fetches the transaction from the SDK and buffers it under the user's getUserId(). This is what
          // makes the transaction findable by the other transaction methods.
          if (call.hasArgument("user") && call.hasArgument("transactionId")) {
            tech.brisavik.sdk.v5.PcUser pcUser = findUser(new JSONObject((String)call.argument("user")));
            if (pcUser == null) {
              ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
              result.error(errorCode.code, errorCode.message, null);
              return;
            }

            String transactionId = call.argument("transactionId");
            tech.brisavik.sdk.v5.TransactionsManager.getTransaction(pcUser, transactionId, new GetTransactionCallback() {
              @Override
              public void onSuccess(tech.brisavik.sdk.v5.TransactionData transaction) {
                // The transaction is buffered under pcUser.getUserId() exactly as stored.
                // findTransaction later matches that key while ignoring case.
                bufferTransaction(pcUser.getUserId(), transaction);
                // The transaction is buffered before the answer goes out, so a confirm sent right
                // after this reply can already find it.
                result.success(PCObjectsMapper.toTransactionJson(transaction).toString());
              }

              @Override
              public void onError(PCNetError pcNetError) {
                // Only network errors reach this callback, so the error type sent is "PCNetError".
                sendError(result, pcNetError);
              }
            });
          } else {
            ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
            result.error(errorCode.code, errorCode.message, null);
            return;
          }
        } catch(JSONException exc) {
          Log.e("PcsdkPlugin", "Failed to parse arguments", exc);
          ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
          result.error(errorCode.code, errorCode.message, null);
        }
        break;
      }
      case "activateUser":
        try {
          if (call.hasArgument("user") && call.hasArgument("activationCode")) {
            JSONObject userJson = new JSONObject((String)call.argument("user"));
            String code = call.argument("activationCode");
            // The activation code is checked before the user lookup. An empty code with an unknown
            // user answers MISSING_ACTIVATION_CODE.
            if(code == null || code.isEmpty()) {
              ErrorCode errorCode = ErrorCode.MISSING_ACTIVATION_CODE;
              result.error(errorCode.code, errorCode.message, null);
              return;
            }

            tech.brisavik.sdk.v5.PcUser user = findUser(userJson);
            if (user == null) {
              ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
              result.error(errorCode.code, errorCode.message, null);
              return;
            }

            tech.brisavik.sdk.v5.PCUsersManager.activate(user, code, new ActivateCallback() {
              @Override
              public void onSuccess() {
                Log.i("PcsdkPlugin", "User has been activated");
                result.success(null);
              }

              @Override
              public void onError(BaseErrorCode baseErrorCode) {
                sendError(result, baseErrorCode);
              }
            });
          } else {
            ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
            result.error(errorCode.code, errorCode.message, null);
          }
        } catch(JSONException exc) {
          Log.e("PcsdkPlugin", "Failed to parse arguments", exc);
          ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
          result.error(errorCode.code, errorCode.message, null);
        }
        break;
      case "submitPassword":
        try {
          if(call.hasArgument("user") && call.hasArgument("password")) {
            JSONObject userJson = new JSONObject((String)call.argument("user"));
            String password = call.argument("password");
            tech.brisavik.sdk.v5.PcUser user = findUser(userJson);
            if (user == null) {
              ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
              result.error(errorCode.code, errorCode.message, null);
              return;
            }

            // The password is checked only after the user lookup. An unknown user with an empty
            // password answers USER_NOT_FOUND.
            if(password == null || password.isEmpty()) {
              ErrorCode errorCode = ErrorCode.MISSING_PASSWORD;
              result.error(errorCode.code, errorCode.message, null);
              return;
            }

            // The SDK checks the password asynchronously, and success answers null.
            tech.brisavik.sdk.v5.PCUsersManager.submitPasswordAsync(user, password, new PasswordCallback() {
              @Override
              public void onSuccess() {
                result.success(null);
              }

              @Override
              public void onError(BaseErrorCode baseErrorCode) {
                sendError(result, baseErrorCode);
              }
            });
          } else {
            ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
            result.error(errorCode.code, errorCode.message, null);
          }
        } catch(JSONException exc) {
          Log.e("PcsdkPlugin", "Failed to parse arguments", exc);
          ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
          result.error(errorCode.code, errorCode.message, null);
        }
        break;
      case "importUser": {
        if(!call.hasArgument("source")) {
          ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
          result.error(errorCode.code, errorCode.message, null);
          return;
        }

        String jsonToImport = call.argument("source");
        // hasArgument passes an explicit null, which is caught here and reported with the
        // import-specific code.
        if(jsonToImport == null) {
          ErrorCode errorCode = ErrorCode.MISSING_JSON_TO_IMPORT;
          result.error(errorCode.code, errorCode.message, null);
          return;
        }

        tech.brisavik.sdk.v5.PcUser resultUser = tech.brisavik.sdk.v5.PCUsersManager.importUser(jsonToImport);
        // A source that the SDK cannot import gets the same code as a missing one, so the Dart
        // side cannot tell the two cases apart.
        if(resultUser == null) {
          ErrorCode errorCode = ErrorCode.MISSING_JSON_TO_IMPORT;
          result.error(errorCode.code, errorCode.message, null);
          return;
        }

        // Buffering replaces any earlier user with the same exact id, so importing a user again
        // refreshes the buffered object.
        bufferUser(resultUser);
        result.success(PCObjectsMapper.toSystemInfoJson(resultUser).toString());
        break;
      }
      case "importTransaction": {
        if(!call.hasArgument("source")) {
          ErrorCode errorCode = ErrorCode.MISSING_ARGUMENTS;
          result.error(errorCode.code, errorCode.message, null);
          return;
        }

        String jsonToImport = call.argument("source");
        if(jsonToImport == null) {
          ErrorCode errorCode = ErrorCode.MISSING_JSON_TO_IMPORT;
          result.error(errorCode.code, errorCode.message, null);
          return;
        }

        // The imported transaction is buffered under its user, as getTransaction buffers a fetched one.
        tech.brisavik.sdk.v5.TransactionData resultTransaction = tech.brisavik.sdk.v5.TransactionsManager.parseTransaction(jsonToImport);
        if(resultTransaction == null) {
          ErrorCode errorCode = ErrorCode.MISSING_JSON_TO_IMPORT;
          result.error(errorCode.code, errorCode.message, null);
          return;
        }
        // The label serves as the buffer key, the same assumption the batch calls make when they
        // resolve a user from it.
        bufferTransaction(resultTransaction.getLabel(), resultTransaction);

        result.success(PCObjectsMapper.toTransactionJson(resultTransaction).toString());
        break;
      }
      default:
        // Any unknown method name is answered as not implemented instead of as an error.
        result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Only the handler is detached. The sdk and both buffers stay on the instance.
    channel.setMethodCallHandler(null);
  }

  /**
   * The plugin's own validation errors. Each constant's code and message are sent with null
   * details, so they never carry a type.
   */
  enum ErrorCode {
    MISSING_ARGUMENTS("ARGUMENTS_ARE_MISSING", "Arguments are missing"),
    MISSING_JSON_TO_IMPORT("IMPORT_JSON_IS_MISSING", "Provide json value to import a user"),
    USER_NOT_FOUND("USER_NOT_FOUND", "User is not found. Import it before."),
    MISSING_ACTIVATION_CODE("MISSING_ACTIVATION_CODE", "Activation code is missing. Provide activation code."),
    MISSING_PASSWORD("MISSING_PASSWORD", "Password is missing. Provide password to store user."),
    TRANSACTION_NOT_FOUND("TRANSACTION_NOT_FOUND", "Transaction not found. Try to get the transactions list again");

    ErrorCode(String code, String message) {
      this.code = code;
      this.message = message;
    }

    String code;
    String message;
  }

  static class ErrorInfo {
    String code;
    String message;
    String type;

    /**
     * message is always copied. code and type are set only for PcError and PCNetError, and stay
     * null for any other subclass.
     */
    ErrorInfo(BaseErrorCode error) {
      message = error.getMessage();
      if(error instanceof PcError) {
        type = "PCError";
        // Codes 2 and 12 share one name, and any value without a case, such as 7 or 9, becomes
        // PC_ERROR_GENERAL. For example, 5 maps to PC_ERROR_PASS_INCORRECT.
        switch(error.getErrorCode()) {
          case 3:
            code = "PC_ERROR_NAME_EMPTY";
            break;
          case 4:
            code = "PC_ERROR_PASS_EMPTY";
            break;
          case 5:
            code = "PC_ERROR_PASS_INCORRECT";
            break;
          case 6:
            code = "PC_ERROR_KEY_SAVE_FAILED";
            break;
          case 1:
            code = "PC_ERROR_USER_IS_EXPIRED";
            break;
          case 8:
            code = "PC_ERROR_NAME_EXISTS";
            break;
          case 10:
            code = "PC_ERROR_MAX_RECORDS_COUNT_EXCEEDED";
            break;
          case 11:
            code = "PC_ERROR_USER_NOT_FOUND";
            break;
          case 2:
          case 12:
            code = "PC_ERROR_ACTIVATION_CODE_INCORRECT";
            break;
          case 13:
            code = "PC_ERROR_HANDLE_INVALID";
            break;
          case 14:
            code = "PC_ERROR_KEYPAIR_EXISTS";
            break;
          case 15:
            code = "PC_ERROR_OPERATION_NOT_SUPPORTED";
            break;
          case 16:
            code = "PC_ERROR_HARDWARE_DECRYPTION";
            break;
          case 17:
            code = "PC_ERROR_PASS_POLICY_MISMATCH";
            break;
          case 18:
            code = "PC_ERROR_EXT_AUTH_NOT_FOUND";
            break;
          case 19:
            code = "PC_ERROR_MISSING_TRANSACTION_DATA";
            break;
          case 20:
            code = "PC_ERROR_ACTIVATION_REQUIRED";
            break;
          case 21:
            code = "PC_ERROR_SCORING_INIT_ERROR";
            break;
          case 22:
            code = "PC_ERROR_SCORING_DISABLED";
            break;
          case 23:
            code = "PC_ERROR_AUTOSIGN_UNAVAILABLE";
            break;
          case 24:
            code = "PC_ERROR_SCORING_NOT_INITIALIZED";
            break;
          case 25:
            code = "PC_ERROR_SCORING_UNAVAILABLE";
            break;
          case 26:
            code = "PC_ERROR_UNKNOWN_SYSTEM_ID";
            break;
          case 27:
            code = "PC_ERROR_QR_CODE_EXPIRED";
            break;
          case 28:
            code = "PC_ERROR_INVALID_QR";
            break;
          case 29:
            code = "PC_ERROR_NO_VALID_TRANSACTION_TO_LOGIN";
            break;
          case 30:
            code = "PC_ERROR_WRONG_USER_TO_LOGIN";
            break;
          case 31:
            code = "PC_ERROR_TRANSACTION_BINARY_DATA_UNAVAILABLE";
            break;
          case 32:
            code = "PC_ERROR_TRANSACTION_BINARY_DATA_IS_REQUIRED";
            break;
          case 33:
            code = "PC_ERROR_BACKUP_DATA_CORRUPTED";
            break;
          case 34:
            code = "PC_ERROR_REMOTE_UPDATE_DISABLED";
            break;
          case 35:
            code = "PC_ERROR_ALIEN_TRANSACTION_IN_OPERATION";
            break;
          case 36:
            code = "PC_ERROR_MISS_TRANSACTIONS_TO_PROCESS";
            break;
          case 37:
            code = "PC_ERROR_INVALID_METHOD_USAGE";
            break;
          case 38:
            code = "PC_ERROR_MISSING_CMS_AUTHENTICATED_ATTRIBUTES";
            break;
          case 39:
            code = "PC_ERROR_ACCESSING_KEY";
            break;
          default:
            code = "PC_ERROR_GENERAL";
            break;
        }
      }
      else if(error instanceof PCNetError) {
        type = "PCNetError";
        int serverErrorCode = ((PCNetError)error).getServerCode();
        // A positive server code takes priority over the client-side error code. The name becomes
        // "PC_SERVER_ERROR_" followed by the name of the constant that fromCode returns.
        if(serverErrorCode > 0) {
          try {
            PCNetError.ErrorCode errorCode = PCNetError.ErrorCode.fromCode(serverErrorCode);
            code = "PC_SERVER_ERROR_" + errorCode.name();
          } catch(Exception exc) {
            Log.e("PcsdkPlugin", "Failed to parse server error", exc);
            code = "PC_SERVER_ERROR_UNDEFINED";
          }
        } else {
          // Used when the server code is zero or negative. Codes 4, 7 and 10 carry the PC_ prefix
          // while the others carry PCIS_, and 3 or any unlisted code becomes PC_ERROR_GENERAL.
          switch (error.getErrorCode()) {
            case 1:
              code = "PCIS_ERROR_NO_CONNECTION";
              break;
            case 2:
              code = "PCIS_ERROR_SERVER_NOT_AVAILABLE";
              break;
            case 5:
              code = "PCIS_ERROR_USER_NOT_READY_TO_SIGN";
              break;
            case 6:
              code = "PCIS_ERROR_FINGERPRINT_ALREADY_SET";
              break;
            case 7:
              code = "PC_ERROR_API_IS_NOT_SUPPORTED";
              break;
            case 8:
              code = "PCIS_ERROR_REQUEST_TIMEOUT";
              break;
            case 9:
              code = "PCIS_ERROR_UNEXPECTED_ANSWER_FORMAT";
              break;
            case 10:
              code = "PC_ERROR_UNABLE_TO_STORE_BINARY_DATA";
              break;
            case 11:
              code = "PCIS_ERROR_CANNOT_DEFINE_API_VERSION";
              break;
            case 4:
              code = "PC_ERROR_ENDPOINT_UNAVAILABLE";
              break;
            default:
              code = "PC_ERROR_GENERAL";
              break;
          }
        }
      }
    }

    public JSONObject toJson() {
      // Holds only code and message. type is left out, and with org.json a null code is dropped
      // from the object instead of being stored as null.
      JSONObject result = new JSONObject();
      try {
        result.put("code", code);
        result.put("message", message);
      } catch(Exception exc) {
        Log.e("PcsdkPlugin", "Failed to construct error json", exc);
      }
      return result;
    }
  }
}
