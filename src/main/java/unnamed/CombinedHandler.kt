/*
 * Merges six plan-instance handler interfaces into one type and adds an activity query.
 */
package unnamed

internal interface CombinedHandler : PlanInstanceHandler,
    PlanInstanceExecutionStartedHandler,
    PlanInstanceFinishedHandler,
    PlanInstanceFailedHandler,
    PlanInstanceNodeExecutionStartedHandler,
    PlanInstanceNodeExecutionFinishedHandler {
    fun isActive(): Boolean
}
