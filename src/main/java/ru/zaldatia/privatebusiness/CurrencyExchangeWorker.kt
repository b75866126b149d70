package ru.zaldatia.privatebusiness

import android.content.Context
import android.net.Uri
import androidx.annotation.Keep
import androidx.work.Worker
import androidx.work.WorkerParameters
import unnamed.UpdateIntents

@Keep
class CurrencyExchangeWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        UpdateIntents.buildIntent(applicationContext, Uri.parse(UPDATE_URL)).send()
        return Result.success()
    }
}
