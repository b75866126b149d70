/*
 * A periodic background job that asks the home_widget plugin to refresh LastOperationsWidget.
 */
package ru.zaldatia.privatebusiness

import android.content.Context
import android.net.Uri

import androidx.annotation.Keep
import androidx.work.Worker
import androidx.work.WorkerParameters

import es.antonborri.home_widget.HomeWidgetBackgroundIntent

@Keep
class LastOperationsWorker(ctx: Context, params: WorkerParameters) :
    Worker(ctx, params) {
    override fun doWork(): Result {
        // The URI text equals UPDATE_URL in LastOperationsWidget, and the two must stay identical.
        HomeWidgetBackgroundIntent.getBroadcast(
            applicationContext, Uri.parse("privatebusiness://widget-update?widgetName=LastOperationsWidget")
        ).send()

        // The job reports success no matter what.
        return Result.success()
    }
}
