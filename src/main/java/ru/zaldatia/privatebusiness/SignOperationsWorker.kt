/*
 * Periodic WorkManager job, enqueued by SignOperationsWidget, that sends a home_widget background
 * broadcast carrying that widget's update URI. It reports success as soon as the broadcast is
 * sent.
 */
package ru.zaldatia.privatebusiness

import android.content.Context
import android.net.Uri

import androidx.annotation.Keep
import androidx.work.Worker
import androidx.work.WorkerParameters

import es.antonborri.home_widget.HomeWidgetBackgroundIntent

@Keep
class SignOperationsWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        HomeWidgetBackgroundIntent
            .getBroadcast(applicationContext, Uri.parse("privatebusiness://widget-update?widgetName=SignOperationsWidget"))
            .send()
        return Result.success()
    }
}
