/*
 * Tracks running request tasks in one static list and maps API methods to task types. createTask
 * wraps a thread in a PCTask, records it and starts it. removeTaskById drops every task whose
 * thread has the given id. Both hold the class lock. toTaskType groups API methods by purpose; for
 * example, every registration method maps to REGISTER_USER.
 */
package tech.brisavik.sdk.v5;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TasksManager {

    /**
     * The task is added to the list before it starts, so removal by thread id can find it once it
     * finishes. On any exception an empty PCTask is returned instead of null.
     */
    static synchronized PCTask createTask(Thread thread, TaskType type) {
        try {
            PCTask t = new PCTask(thread, type);
            // ArrayList.add always returns true, so this log line always shows true.
            PCSDKLogger.verbose("PCTasksManager", "Adding a new task to task queue: " + tasks.add(t));
            PCSDKLogger.verbose("PCTasksManager", "Queue size after adding a task: " + tasks.size());
            t.start();
            return t;
        } catch (Exception e) {
            PCSDKLogger.errorWithThrowable("PCTasksManager", "Task wasn't added to queue. Exception caught", e);
            return new PCTask();
        }
    }

    /**
     * Walks the whole list and removes every match, not only the first. Removal goes through the
     * iterator so the loop does not throw ConcurrentModificationException. An unknown id leaves
     * the list unchanged.
     */
    static synchronized void removeTaskById(long id) {
        Iterator<PCTask> i = tasks.iterator();
        while (i.hasNext()) {
            PCTask t = i.next();
            if (t.thread.getId() == id) {
                PCSDKLogger.verbose("PCTasksManager", "Removing task " + t);
                i.remove();
            }
        }
    }

    /**
     * Not synchronized, since it reads only its argument. Methods not listed map to UNDEFINED, and
     * a null method throws NullPointerException from the switch.
     */
    static TaskType toTaskType(ApiRequest.ApiMethod method) {
        switch (method) {
            // Health check and the security event methods, such as incorrect activation code,
            // invalid password, root detection, high-risk apps and METHOD_EVENT_V3, all count as
            // SYSTEM tasks.
            case METHOD_HEALTH_CHECK:
                return TaskType.SYSTEM;
            // Auto-sign key registration and scoring settings share AUTOSIGNER.
            case METHOD_REGISTER_AUTOSIGN_PUBLIC_KEY:
                return TaskType.AUTOSIGNER;
            case METHOD_GET_SCORING_SETTINGS:
                return TaskType.AUTOSIGNER;
            case METHOD_AUTOCONFIRM_TRANSACTION_V3:
                return TaskType.AUTOSIGNER_CONFIRM_TRANSACTION;
            case METHOD_GET_AUTOCONFIRM_TRANSACTIONS_V3:
                return TaskType.AUTOSIGNER_GET_TRANSACTIONS;
            case METHOD_GET_OPERATIONS_V4:
                return TaskType.LOAD_OPERATION_LIST;
            case METHOD_GET_OPERATION_DATA_V4:
                return TaskType.LOAD_OPERATION;
            case METHOD_PROCESS_OPERATION_V4:
                return TaskType.PROCESS_OPERATION;
            // Versioned and unversioned forms of a call share a type; for example,
            // METHOD_GET_TRANSACTIONS and METHOD_GET_TRANSACTIONS_V3 both give
            // LOAD_TRANSACTION_LIST.
            case METHOD_GET_TRANSACTIONS:
                return TaskType.LOAD_TRANSACTION_LIST;
            case METHOD_GET_TRANSACTION_DATA:
                return TaskType.LOAD_TRANSACTION;
            case METHOD_GET_TRANSACTIONS_V3:
                return TaskType.LOAD_TRANSACTION_LIST;
            case METHOD_GET_TRANSACTION_DATA_V3:
                return TaskType.LOAD_TRANSACTION;
            // Binary data and METHOD_LOQ_GET_TRANSACTION_ID_V3 count as loading a transaction too.
            case METHOD_GET_BINARY_DATA_V3:
                return TaskType.LOAD_TRANSACTION;
            case METHOD_LOQ_GET_TRANSACTION_ID_V3:
                return TaskType.LOAD_TRANSACTION;
            case METHOD_CONFIRM_TRANSACTION:
                return TaskType.PROCESS_TRANSACTION;
            case METHOD_CONFIRM_TRANSACTION_V3:
                return TaskType.PROCESS_TRANSACTION;
            case METHOD_DECLINE_TRANSACTION:
                return TaskType.PROCESS_TRANSACTION;
            case METHOD_DECLINE_TRANSACTION_V3:
                return TaskType.PROCESS_TRANSACTION;
            // The fingerprint, device and public key requests sent by NetworkInteractorV1 all map
            // to REGISTER_USER, like METHOD_REGISTER.
            case METHOD_REGISTER_FINGERPRINT:
                return TaskType.REGISTER_USER;
            case METHOD_REGISTER_DEVICE:
                return TaskType.REGISTER_USER;
            case METHOD_REGISTER_PUBLIC_KEY:
                return TaskType.REGISTER_USER;
            case METHOD_REGISTER:
                return TaskType.REGISTER_USER;
            case METHOD_KEY_RENEW_CHALLENGE_V4:
                return TaskType.RENEW_USER;
            case METHOD_KEY_RENEW_RESPONSE_V4:
                return TaskType.RENEW_USER;
            case METHOD_GET_TEMPLATES_V3:
                return TaskType.EXTENDED_AUTH;
            case METHOD_REMOTE_TEMPLATES_V3:
                return TaskType.EXTENDED_AUTH;
            case METHOD_KEY_UPDATE_V4:
                return TaskType.UPDATE_USER;
            case METHOD_PKI_GET_CERTIFICATE_STATUS_V4:
                return TaskType.PKI;
            case METHOD_ACTIVATION_CODE_INCORRECT:
                return TaskType.SYSTEM;
            case METHOD_INVALID_PASSWORD:
                return TaskType.SYSTEM;
            case METHOD_ROOT_DETECTED:
                return TaskType.SYSTEM;
            case METHOD_HIGH_RISK_APPS_DETECTED:
                return TaskType.SYSTEM;
            case METHOD_EVENT_V3:
                return TaskType.SYSTEM;
            default:
                return TaskType.UNDEFINED;
        }
    }

    public enum TaskType {
        AUTOSIGNER,
        AUTOSIGNER_CONFIRM_TRANSACTION,
        AUTOSIGNER_GET_TRANSACTIONS,
        LOAD_OPERATION_LIST,
        LOAD_OPERATION,
        PROCESS_OPERATION,
        LOAD_TRANSACTION_LIST,
        LOAD_TRANSACTION,
        PROCESS_TRANSACTION,
        REGISTER_USER,
        RENEW_USER,
        EXTENDED_AUTH,
        UPDATE_USER,
        PKI,
        SYSTEM,
        UNDEFINED
    }

    /**
     * Private and touched only by the two synchronized methods, so every access holds the
     * TasksManager class lock.
     */
    private static List<PCTask> tasks = new ArrayList<>();
}
