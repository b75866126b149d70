/*
 * Declares WorkSpec storage operations for WorkManager: lookup by id, name or tag, limited
 * queries, counts, state, time and output updates, insertion and deletion.
 */
package unnamed

import android.annotation.SuppressLint

import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.impl.model.WorkSpec

/**
 * Silences the lint check that flags members lacking explicit nullability annotations.
 */
@SuppressLint("UnknownNullness")
interface WorkSpecDao {
    /**
     * Nullable result, so callers must handle a missing WorkSpec.
     */
    fun getWorkSpec(id: String): WorkSpec?

    fun getAllWorkSpecs(): List<WorkSpec>

    fun getUnfinishedWork(): List<WorkSpec>

    fun getScheduledWork(schedulerLimit: Int): List<WorkSpec>

    fun hasUnfinishedWorkSpecs(): Boolean
    fun insertWorkSpec(workSpec: WorkSpec)
    fun deleteWorkSpec(id: String)
    fun deleteWorkSpecById(id: String)
    fun getWorkSpecsWithLimit(maxLimit: Int): List<WorkSpec>
    fun getWorkSpecsStartingAt(startingAt: Long): List<WorkSpec>
    fun getState(id: String): WorkInfo.State?
    fun getWorkSpecIdsByName(name: String): List<String>
    fun getWorkSpecIdsByTag(tag: String): List<String>
    /**
     * Unlike the other list queries, this one may return null, so callers need a null check.
     */
    fun getWorkInfoPojosByName(name: String): List<WorkSpec.WorkInfoPojo>?
    fun countAllWorkSpecs(): Int
    fun countUnfinishedById(id: String): Int
    fun updateState(state: WorkInfo.State, id: String): Int
    fun updateStartTime(id: String, startTime: Long): Int
    fun updateLastEnqueueTime(id: String, enqueueTime: Long)
    fun getRunAttemptCount(id: String): Int
    fun updateWorkSpec(workSpec: WorkSpec)
    fun setOutput(id: String, output: Data)
    fun getInputsByWorkSpecId(id: String): List<Data>
}
