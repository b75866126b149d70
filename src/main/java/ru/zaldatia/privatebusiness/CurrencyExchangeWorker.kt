/*
 * Periodic WorkManager job, scheduled by CurrencyExchangeRateWidget, that sends a home-widget
 * background broadcast with the widget-update URI and then reports success without waiting for the
 * refresh.
 */
package ru.zaldatia.privatebusiness

import android.content.Context
import android.net.Uri
import androidx.annotation.Keep
import androidx.work.Worker
import androidx.work.WorkerParameters
import es.antonborri.home_widget.HomeWidgetBackgroundIntent

@Keep
class CurrencyExchangeWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        // Must match UPDATE_URL in the widget file.
        HomeWidgetBackgroundIntent.getBroadcast(applicationContext, Uri.parse("privatebusiness://widget-update?widgetName=CurrencyExchangeRateWidget")).send()
        return Result.success()
    }
}
