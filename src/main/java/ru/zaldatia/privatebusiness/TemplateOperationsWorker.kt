/*
 * Periodic WorkManager job, enqueued by TemplateOperationsWidget, that sends a home_widget
 * background broadcast carrying the drafts widget's update URI. It returns success right after
 * sending.
 */
package ru.zaldatia.privatebusiness

import android.content.Context
import android.net.Uri

import androidx.annotation.Keep
import androidx.work.Worker
import androidx.work.WorkerParameters

import es.antonborri.home_widget.HomeWidgetBackgroundIntent

@Keep
class TemplateOperationsWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        HomeWidgetBackgroundIntent
            .getBroadcast(applicationContext, Uri.parse("privatebusiness://widget-update?widgetName=TemplateOperationsWidget"))
            .send()
        return Result.success()
    }
}
