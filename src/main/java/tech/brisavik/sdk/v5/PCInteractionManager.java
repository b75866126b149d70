/*
 * Routes each user operation to a network interactor chosen by the user's API version. Each
 * operation method checks the user's contactId, in most cases after a null check on the user, and
 * then calls detectInteractor. Its callback either forwards the request to the resolved
 * RequestService or posts the failure to the main thread. The version comes from user.apiVersion,
 * then from the in-memory interactorVersions map, and otherwise from probing the server, stepping
 * down through interactor versions until one answers. The answer is written back to both the user
 * and the map.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;

import java.util.HashMap;
import java.util.UUID;

import unnamed.BaseErrorCode;
import unnamed.BinaryDataCallback;
import unnamed.ConfirmCallback;
import unnamed.TransactionListCallback;
import unnamed.GetTransactionCallback;
import unnamed.RequestCallback;
import unnamed.KeysProcessor;
import unnamed.PCNetError;
import unnamed.PcError;
import unnamed.RegisterCallback;
import unnamed.ResultCallback;
import unnamed.StatusCallback;

class PCInteractionManager {

	private static final String TAG = "PCInteractionManager";

	/**
	 * Set by every constructor call, so getInstance returns the most recently created manager, or
	 * null before any has been created.
	 */
	static PCInteractionManager instance;

	/**
	 * Detected API versions, keyed by systemId and userId joined with "_". The map lives in memory
	 * only, so it is empty again after a restart.
	 */
	private final HashMap<String, Integer> interactorVersions;
	private Context context;

	protected PCInteractionManager(Context context) {
		this.context = context;
		instance = this;
		interactorVersions = new HashMap<>();
	}

	/**
	 * Validation and detection failures are posted to the main thread. Once an interactor is
	 * found, the caller's callback is passed to it as is, so the thread of the success path
	 * depends on that interactor.
	 */
	protected void registerAutoSignPublicKey(final PcUser user, final ResultCallback callback) {
		if (user == null) {
			PCSDK.runOnMainThread(() -> callback.onError(new PCNetError(3)));
			return;
		}
		String contactId = user.getContactId();
		if (contactId == null || contactId.isEmpty()) {
			PCSDK.runOnMainThread(() -> callback.onError(new PCNetError(4)));
			return;
		}
		detectInteractor(user, new InteractorCallback() {
			@Override
			public void onInteractor(RequestService interactor) {
				interactor.registerAutoSignPublicKey(user, callback);
			}

			@Override
			public void onFailure(final PCNetError error) {
				PCSDK.runOnMainThread(() -> callback.onError(error));
			}
		});
	}

	/**
	 * Same validation and routing as registerAutoSignPublicKey: a null user gives PCNetError 3 and
	 * an empty contactId gives PCNetError 4.
	 */
	protected void getTransactionList(PcUser user, final TransactionListCallback callback) {
		if (user == null) {
			PCSDK.runOnMainThread(() -> callback.onError(new PCNetError(3)));
			return;
		}
		if (user.getContactId() == null || user.getContactId().isEmpty()) {
			PCSDK.runOnMainThread(() -> callback.onError(new PCNetError(4)));
			return;
		}
		detectInteractor(user, new InteractorCallback() {
			@Override
			public void onInteractor(RequestService interactor) {
				interactor.getTransactionList(user, callback);
			}

			@Override
			public void onFailure(final PCNetError error) {
				PCSDK.runOnMainThread(() -> callback.onError(error));
			}
		});
	}

	/**
	 * BinaryDataCallback errors use two slots, with the local PcError first and the PCNetError
	 * second, and the other slot null. A null user gives PcError 11 here rather than a network
	 * error.
	 */
	protected void getTransactionBinaryData(final PcUser user, final TransactionData transaction, final BinaryDataCallback callback) {
		if (user == null) {
			PCSDK.runOnMainThread(() -> callback.onError(new PcError(11), null));
			return;
		}
		String contactId = user.getContactId();
		if (contactId == null || contactId.isEmpty()) {
			PCSDK.runOnMainThread(() -> callback.onError(null, new PCNetError(4)));
			return;
		}
		detectInteractor(user, new InteractorCallback() {
			@Override
			public void onInteractor(RequestService interactor) {
				// API versions below 3 only accept a non-empty file
				if (interactor.getInteractorVersion() < 3) {
					// Below version 3 the server is never asked, so the result depends only on the
					// file already attached to the transaction.
					if (transaction.binaryFile != null && transaction.binaryFile.length() != 0) {
						PCSDK.runOnMainThread(() -> callback.onSuccess(transaction));
						return;
					} else {
						PCSDK.runOnMainThread(() -> callback.onError(new PcError(31), null));
						return;
					}
				}
				// From version 3 on, a non-empty file already held is returned without a request,
				// and an empty one with no data gives PcError 31. Only otherwise is the server
				// asked. For example, binaryFile of length 0 with hasData() true leads to
				// interactor.getTransactionBinaryData.
				if (transaction.binaryFile != null && transaction.binaryFile.length() > 0) {
					PCSDK.runOnMainThread(() -> callback.onSuccess(transaction));
				} else if (!transaction.hasData()) {
					PCSDK.runOnMainThread(() -> callback.onError(new PcError(31), null));
				} else {
					interactor.getTransactionBinaryData(user, transaction, callback);
				}
			}

			@Override
			public void onFailure(final PCNetError error) {
				PCSDK.runOnMainThread(() -> callback.onError(null, error));
			}
		});
	}

	protected void registerUser(
			PcUser user,
			String pushId,
			PushProvider provider,
			final RegisterCallback callback
	) {
		// The same flow as registerWithKeyGenerator, using the regular key generator. Any error that is not
		// a PCNetError is reported as PCNetError 3.
		registerWithKeyGenerator(user, pushId, provider, RegularKeysProcessor.getInstance(), new ResultCallback() {
			@Override
			public void onError(BaseErrorCode result) {
				if (result instanceof PCNetError) {
					PCSDK.runOnMainThread(() -> callback.onError((PCNetError) result));
				} else {
					PCSDK.runOnMainThread(() -> callback.onError(new PCNetError(3)));
				}
			}

			@Override
			public void onSuccess() {
				PCSDK.runOnMainThread(callback::onSuccess);
			}
		});
	}

	/**
	 * The caller's user object is changed on the success path, because a missing externalAlias is
	 * filled in before detection starts.
	 */
	protected void registerWithKeyGenerator(
			final PcUser user,
			final String pushId,
			final PushProvider provider,
			final KeysProcessor keyGenerator,
			final ResultCallback callback
	) {
		if (user == null) {
			PCSDK.runOnMainThread(() -> callback.onError(new PCNetError(3)));
			return;
		}
		if (user.getContactId() == null || user.getContactId().isEmpty()) {
			PCSDK.runOnMainThread(() -> callback.onError(new PCNetError(4)));
			return;
		}
		// A random UUID alias is assigned at most once: an alias that is already set, even an
		// empty one, is kept.
		if (user.externalAlias == null) {
			user.externalAlias = UUID.randomUUID().toString();
		}
		detectInteractor(user, new InteractorCallback() {
			@Override
			public void onInteractor(RequestService interactor) {
				// Additionally report about low security status
				if (interactor.getInteractorVersion() >= 3) {
					// The root and high-risk-app events are sent without waiting. Their outcomes
					// are only logged, and requestRegistration below runs whether they succeed or
					// not.
					if (user.isFlagCollectEvents()) {
						// Report about rooting
						if (PCSDK.getInstance().checkRoot()) {
							PCSDKLogger.warn(TAG, "Root access detected, sending event for user " + user.userId);
							SecurityEvent event = new SecurityEvent(SecurityEvent.EventType.RootDetected);
							// sendEvent runs its own checks, so for a user without flag 2 this
							// call only ends in a logged PCNetError 7.
							sendEvent(user, event, new ConfirmCallback() {
								@Override
								public void onError(final PcError sw, final PCNetError net) {
									// Picks the local error if there is one, else the network
									// error; when both are null the log says "unknown reason".
									PCSDKLogger.warn(TAG, "Could not send event about the root access for user " + user.userId + ": " + (sw == null && net == null ? "unknown reason" : (sw == null ? net : sw).getDescription()));
								}

								@Override
								public void onSuccess() {
									PCSDKLogger.info(TAG, "Event about the root access for user " + user.userId + " was registered");
								}
							});
						}
						HashMap<String, String> spyApps = PCSDK.getInstance().getSpyAppsList();
						// Report about high risk apps
						if (!spyApps.isEmpty()) {
							PCSDKLogger.warn(TAG, "High risk apps detected, sending event for user " + user.userId);
							// The map from getSpyAppsList becomes the event's params, and is sent
							// only when it is not empty.
							SecurityEvent event = new SecurityEvent(SecurityEvent.EventType.HighRiskAppsDetected, spyApps);
							sendEvent(user, event, new ConfirmCallback() {
								@Override
								public void onError(final PcError sw, final PCNetError net) {
									PCSDKLogger.warn(TAG, "Could not send event about high risk apps for user " + user.userId + ": " + (sw == null && net == null ? "unknown reason" : (sw == null ? net : sw).getDescription()));
								}

								@Override
								public void onSuccess() {
									PCSDKLogger.info(TAG, "Event about high risk apps for user " + user.userId + " was registered");
								}
							});
						}
					}
				}
				// Registration goes ahead for every detected version, with the caller's callback
				// passed straight through.
				interactor.requestRegistration(user, pushId, provider, keyGenerator, callback);
			}

			@Override
			public void onFailure(final PCNetError error) {
				PCSDK.runOnMainThread(() -> callback.onError(error));
			}
		});
	}

	/**
	 * Uses the two-slot ConfirmCallback like getTransactionBinaryData: a null user gives PcError
	 * 11 and an empty contactId gives PCNetError 4.
	 */
	protected void declineTransaction(final PcUser user, final String transactionId, final Decline decline, final ConfirmCallback callback) {
		if (user == null) {
			PCSDK.runOnMainThread(() -> callback.onError(new PcError(11), null));
			return;
		}
		String contactId = user.getContactId();
		if (contactId == null || contactId.isEmpty()) {
			PCSDK.runOnMainThread(() -> callback.onError(null, new PCNetError(4)));
			return;
		}
		detectInteractor(user, new InteractorCallback() {
			@Override
			public void onInteractor(RequestService interactor) {
				interactor.declineTransaction(user, transactionId, decline, callback);
			}

			@Override
			public void onFailure(final PCNetError error) {
				PCSDK.runOnMainThread(() -> callback.onError(null, error));
			}
		});
	}

	protected void checkCredentials(PcUser user, String password, final StatusCallback callback) {
		// No null check is done on user here, so a null user throws a NullPointerException instead
		// of producing error 3. The same applies to setCredentials, activateKey and getCredentialsSalt.
		String contactId = user.contactId;
		if (contactId == null || contactId.isEmpty()) {
			PCSDK.runOnMainThread(() -> callback.onError(new PCNetError(4)));
			return;
		}
		detectInteractor(user, new InteractorCallback() {
			@Override
			public void onInteractor(RequestService interactor) {
				interactor.checkCredentials(user, password, callback);
			}

			@Override
			public void onFailure(final PCNetError error) {
				PCSDK.runOnMainThread(() -> callback.onError(error));
			}
		});
	}

	/**
	 * Same flow as checkCredentials, handing the password to setCredentials of the resolved
	 * interactor.
	 */
	protected void setCredentials(PcUser user, String password, final StatusCallback callback) {
		String contactId = user.contactId;
		if (contactId == null || contactId.isEmpty()) {
			PCSDK.runOnMainThread(() -> callback.onError(new PCNetError(4)));
			return;
		}
		detectInteractor(user, new InteractorCallback() {
			@Override
			public void onInteractor(RequestService interactor) {
				interactor.setCredentials(user, password, callback);
			}

			@Override
			public void onFailure(final PCNetError error) {
				PCSDK.runOnMainThread(() -> callback.onError(error));
			}
		});
	}

	/**
	 * Same flow as checkCredentials, passing the activation code through to the resolved
	 * interactor.
	 */
	protected void activateKey(PcUser user, String activationCode, final StatusCallback callback) {
		String contactId = user.contactId;
		if (contactId == null || contactId.isEmpty()) {
			PCSDK.runOnMainThread(() -> callback.onError(new PCNetError(4)));
			return;
		}
		detectInteractor(user, new InteractorCallback() {
			@Override
			public void onInteractor(RequestService interactor) {
				interactor.activateKey(user, activationCode, callback);
			}

			@Override
			public void onFailure(final PCNetError error) {
				PCSDK.runOnMainThread(() -> callback.onError(error));
			}
		});
	}

	/**
	 * Rejects through a single-argument callback: a null user gives PCNetError 3 and an empty
	 * contactId gives PCNetError 4.
	 */
	protected void getTransactionData(final PcUser user, final String transactionId, final GetTransactionCallback callback) {
		if (user == null) {
			PCSDK.runOnMainThread(() -> callback.onError(new PCNetError(3)));
			return;
		}
		String contactId = user.getContactId();
		if (contactId == null || contactId.isEmpty()) {
			PCSDK.runOnMainThread(() -> callback.onError(new PCNetError(4)));
			return;
		}
		detectInteractor(user, new InteractorCallback() {
			@Override
			public void onInteractor(RequestService interactor) {
				interactor.getTransactionData(user, transactionId, callback);
			}

			@Override
			public void onFailure(final PCNetError error) {
				PCSDK.runOnMainThread(() -> callback.onError(error));
			}
		});
	}

	/**
	 * Has three gates before any detection: a null user or event gives PcError 37, an empty
	 * contactId gives PCNetError 4, and a user without flag 2 gives PCNetError 7. A rejected event
	 * therefore never triggers a version probe.
	 */
	protected void sendEvent(
			final PcUser user,
			final SecurityEvent event,
			final ConfirmCallback callback
	) {
		if (user == null || event == null) {
			PCSDK.runOnMainThread(() -> callback.onError(new PcError(37), null));
			return;
		}
		String contactId = user.getContactId();
		if (contactId == null || contactId.isEmpty()) {
			PCSDK.runOnMainThread(() -> callback.onError(null, new PCNetError(4)));
			return;
		}
		if (!BitFlags.hasFlag2(user.flags)) {
			// Event sending disabled
			PCSDK.runOnMainThread(() -> callback.onError(null, new PCNetError(7)));
			return;
		}
		detectInteractor(user, new InteractorCallback() {
			@Override
			public void onInteractor(RequestService interactor) {
				interactor.requestEventReport(user, event, callback);
			}

			@Override
			public void onFailure(final PCNetError error) {
				PCSDK.runOnMainThread(() -> callback.onError(null, error));
			}
		});
	}

	/**
	 * transactionId and scoringSessionId are not checked here; they reach the interactor as given.
	 */
	protected void confirmTransaction(
			final PcUser user,
			String transactionId,
			final Confirmation confirmation,
			String scoringSessionId,
			final ConfirmCallback callback
	) {
		if (user == null) {
			PCSDK.runOnMainThread(() -> callback.onError(new PcError(11), null));
			return;
		}
		String contactId = user.getContactId();
		if (contactId == null || contactId.isEmpty()) {
			PCSDK.runOnMainThread(() -> callback.onError(null, new PCNetError(4)));
			return;
		}
		detectInteractor(user, new InteractorCallback() {
			@Override
			public void onInteractor(RequestService interactor) {
				interactor.confirmTransaction(user, transactionId, confirmation, scoringSessionId, callback);
			}

			@Override
			public void onFailure(final PCNetError error) {
				PCSDK.runOnMainThread(() -> callback.onError(null, error));
			}
		});
	}

	/**
	 * Same flow as checkCredentials, with no payload besides the user.
	 */
	protected void getCredentialsSalt(PcUser user, final StatusCallback callback) {
		String contactId = user.contactId;
		if (contactId == null || contactId.isEmpty()) {
			PCSDK.runOnMainThread(() -> callback.onError(new PCNetError(4)));
			return;
		}
		detectInteractor(user, new InteractorCallback() {
			@Override
			public void onInteractor(RequestService interactor) {
				interactor.getCredentialsSalt(user, callback);
			}

			@Override
			public void onFailure(final PCNetError error) {
				PCSDK.runOnMainThread(() -> callback.onError(error));
			}
		});
	}

	/**
	 * Resolves the interactor for a user. The cached version in user.apiVersion is checked first,
	 * then the versions table, and otherwise the version is probed over the network starting at
	 * version 5.
	 */
	void detectInteractor(final PcUser user, final InteractorCallback listener) {
		// Here the listener's onFailure is posted to the main thread, while onInteractor below is
		// called on the current thread.
		if (user == null) {
			PCSDK.runOnMainThread(() -> listener.onFailure(new PCNetError(3)));
			return;
		}

		PCSDKLogger.info(TAG, "Detecting interactor for " + user.userId);
		String contactId = user.contactId;
		// Detect version
		PCSDKLogger.info(TAG, "API version from user props: " + user.apiVersion);
		// A nonzero user.apiVersion wins over the table. A table value is copied into the user
		// only when it is nonzero, so 0 means unknown in both places. For example, apiVersion 0
		// with a table entry of 4 sets user.apiVersion to 4 and picks NetworkInteractorV4.
		int version = user.apiVersion;
		if (version == 0) {
			version = getApiVersion(user);
			PCSDKLogger.info(TAG, "API version from versions table: " + version);
			if (version != 0) user.apiVersion = version;
		}
		RequestService interactor;
		// Versions 1 to 7 each map to one interactor class. Any other value, including 0, leaves
		// interactor null and starts probing.
		switch (version) {
			case 1:
				interactor = new NetworkInteractorV1(contactId, context);
				break;
			case 2:
				interactor = new NetworkEventInteractor(contactId, context);
				break;
			case 3:
				interactor = new NetworkInteractorV3(contactId, context);
				break;
			case 4:
				interactor = new NetworkInteractorV4(contactId, context);
				break;
			case 5:
				interactor = new NetworkInteractorV5(contactId, context);
				break;
			case 6:
				interactor = new NetworkInteractorV6(contactId, context);
				break;
			case 7:
				interactor = new ThirdPartyInteractor(contactId, context);
				break;
			default:
				interactor = null;
				break;
		}

		if (interactor == null) {
			PCSDKLogger.warn(TAG, "No interactor defined yet, trying to detect");
			// version is unknown - check it
			checkApiVersion(user, listener, new NetworkInteractorV5(user.contactId, context));
		} else {
			PCSDKLogger.info(TAG, "Network interactor is already defined: " + interactor.getInteractorVersion());
			listener.onInteractor(interactor);
		}
	}

	/**
	 * Works recursively: each failed probe builds the next lower interactor and probes again. It
	 * stops when a version is reported, when the error code is 1, or when version 1 fails, which
	 * ends with PCNetError 11.
	 */
	private void checkApiVersion(
			final PcUser user,
			final InteractorCallback listener,
			final RequestService interactor
	) {
		PCSDKLogger.info(TAG, "Checking for supporting API version " + interactor.getInteractorVersion());
		interactor.requestApiVersion(new VersionCallback() {
			@Override
			public void onVersion(int version) {
				// The version reported by the server is used, not the version of the interactor
				// that made the request.
				saveInteractor(user, listener, version);
			}

			@Override
			public void onFailure(PCNetError error) {
				// Error code 1 stops the fallback and is passed to the listener as is; a null
				// error or any other code tries the next lower version. For example, if V5 fails
				// with code 2, V4 is probed next.
				if (error == null || error.getErrorCode() != 1) {
					// Fall back to the next lower API version
					switch (interactor.getInteractorVersion()) {
						case 1:
							listener.onFailure(new PCNetError(11));
							break;
						case 2:
							checkApiVersion(user, listener, new NetworkInteractorV1(user.contactId, context));
							break;
						case 3:
							checkApiVersion(user, listener, new NetworkEventInteractor(user.contactId, context));
							break;
						case 4:
							checkApiVersion(user, listener, new NetworkInteractorV3(user.contactId, context));
							break;
						case 5:
							checkApiVersion(user, listener, new NetworkInteractorV4(user.contactId, context));
							break;
						case 6:
							checkApiVersion(user, listener, new NetworkInteractorV5(user.contactId, context));
							break;
						case 7:
							checkApiVersion(user, listener, new NetworkInteractorV6(user.contactId, context));
							break;
						// For an interactor version outside 1 to 7, neither listener callback is
						// called.
						default:
							break;
					}
				} else {
					listener.onFailure(error);
				}
			}
		});
	}

	/**
	 * Version 0 is stored on the user as 1 but in the table as 0, and getApiVersion reads 0 as no
	 * entry, so the next detection takes the version from user.apiVersion. Any value outside 2 to
	 * 7 gets NetworkInteractorV1. A value such as 9 stays 9 on the user, so a later
	 * detectInteractor finds no case for it and probes again.
	 */
	private void saveInteractor(PcUser user, InteractorCallback listener, int version) {
		// Detected - save
		PCSDKLogger.info(TAG, "saveInteractor::interactor version = " + version);
		RequestService interactor;
		user.apiVersion = version == 0 ? 1 : version;
		saveApiVersion(user, version);
		if (version == 2) {
			interactor = new NetworkEventInteractor(user.contactId, context);
		} else if (version == 3) {
			interactor = new NetworkInteractorV3(user.contactId, context);
		} else if (version == 4) {
			interactor = new NetworkInteractorV4(user.contactId, context);
		} else if (version == 5) {
			interactor = new NetworkInteractorV5(user.contactId, context);
		} else if (version == 6) {
			interactor = new NetworkInteractorV6(user.contactId, context);
		} else if (version == 7) {
			interactor = new ThirdPartyInteractor(user.contactId, context);
		} else {
			interactor = new NetworkInteractorV1(user.contactId, context);
		}
		listener.onInteractor(interactor);
	}

	protected void saveApiVersion(PcUser user, int version) {
		// The key is built as systemId + "_" + userId. For example, systemId "123" and userId "ab" give
		// the key "123_ab". A null field appears as "null".
		interactorVersions.put(user.systemId + "_" + user.userId, version);
	}

	/**
	 * Uses the same key as saveApiVersion, so after removal getApiVersion returns 0 and detection
	 * falls back to user.apiVersion or to probing.
	 */
	protected void removeApiVersion(PcUser user) {
		interactorVersions.remove(user.systemId + "_" + user.userId);
	}

	/**
	 * A missing entry returns 0, the same value detectInteractor treats as unknown.
	 */
	protected int getApiVersion(PcUser user) {
		Integer version = interactorVersions.get(user.systemId + "_" + user.userId);
		return version == null ? 0 : version;
	}

	protected static PCInteractionManager getInstance() {
		return instance;
	}

	protected Context getContext() {
		return context;
	}

	/**
	 * Carries the result of requestApiVersion: onVersion gets the server's version, and the error
	 * code passed to onFailure decides whether checkApiVersion falls back.
	 */
	interface VersionCallback extends RequestCallback {
		void onVersion(int version);

		void onFailure(PCNetError error);
	}

	/**
	 * Carries the result of detectInteractor: onInteractor receives the resolved RequestService,
	 * and onFailure receives the error that ended detection.
	 */
	interface InteractorCallback {
		void onInteractor(RequestService interactor);

		void onFailure(PCNetError error);
	}
}
