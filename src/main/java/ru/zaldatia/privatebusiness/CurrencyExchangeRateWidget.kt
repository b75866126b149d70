/*
 * Renders a home screen widget with buy and sell rates for up to three currencies and keeps it
 * refreshed. onUpdate reads a JSON string stored through HomeWidgetPlugin under WIDGET_TAG and
 * turns it into a CurrencyExchangeRateWidgetDataEntity, falling back to the empty one when nothing
 * is stored. setupState then picks one of four layouts by the entity's state. onEnabled schedules
 * CurrencyExchangeWorker under a unique work name and onDisabled cancels it by that same name, so
 * the two strings must match. Tapping the widget opens MainActivity.
 */
package ru.zaldatia.privatebusiness

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.annotation.Keep
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.text.NumberFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale
import java.util.concurrent.TimeUnit
import ru.zaldatia.privatebusiness.entities.CurrencyExchangeRateWidgetDataEntity
import ru.zaldatia.privatebusiness.entities.HomeWidgetStateReference
import es.antonborri.home_widget.HomeWidgetPlugin

/**
 * Implementation of App Widget functionality.
 */

private const val WIDGET_TAG = "CurrencyExchangeRateWidget"

/**
 * Same URI that CurrencyExchangeWorker builds inline for its broadcast.
 */
private const val UPDATE_URL = "privatebusiness://widget-update?widgetName=$WIDGET_TAG"

@Keep
class CurrencyExchangeRateWidget : AppWidgetProvider() {

    /**
     * Returns the RemoteViews of the chosen state, which onUpdate then places inside the outer
     * widget layout.
     */
    private fun setupState(
        context: Context,
        widgetData: CurrencyExchangeRateWidgetDataEntity
    ) = when (widgetData.state) {
        HomeWidgetStateReference.fulfilled -> {
            val views = RemoteViews(context.packageName, R.layout.currency_exchange_rate_fulfilled_state)
            // Below API 26 getCurrentDateTime returns null, so the label becomes an empty string
            // instead of the fixed prefix followed by the time.
            views.setTextViewText(R.id.currency_exchange_timestamp, getCurrentDateTime()?.let { "Актуально на $it" } ?: "")
            // take(3) caps the list at three rows. A shorter list gives fewer rows, and an empty
            // list leaves the container with no children.
            for ((index, item) in widgetData.data.take(3).withIndex()) {
                val itemView = RemoteViews(
                    context.packageName,
                    R.layout.currency_exchange_presentation_item_layout
                )

                itemView.setTextViewText(R.id.currency_name, item.currency.getCurrencyName())

                // Number layout follows the default locale, but the currency is set per item, so
                // the symbol matches the rate's currency.
                val currencyFormat = NumberFormat.getCurrencyInstance()?.apply {
                    // The currency's name upper-cased must be an ISO 4217 code, since
                    // Currency.getInstance throws for codes it does not know.
                    val currencyCode = item.currency.name.uppercase(Locale.getDefault())
                    Currency.getInstance(currencyCode).symbol
                    currency = Currency.getInstance(currencyCode)
                }
                itemView.setTextViewText(R.id.buy_price, currencyFormat?.format(item.buyRate))
                itemView.setTextViewText(R.id.sell_price, currencyFormat?.format(item.sellRate))
                // With five items, rows 0 to 2 are added and separators follow rows 0 and 1 only,
                // since minOf(5, 3) - 1 = 2.
                views.addView(R.id.operations_widget_fulfilled_state, itemView)
                // Separators go between the shown rows only.
                if (index < minOf(widgetData.data.size, 3) - 1) views.addView(R.id.operations_widget_fulfilled_state, RemoteViews(context.packageName,
                    R.layout.horizontal_separator
                ))
            }
            views
        }
        // Logged out, empty and error states each use their own layout with fixed text. Empty and
        // error show the same text.
        HomeWidgetStateReference.loggedOut -> {
            val views = RemoteViews(context.packageName, R.layout.operations_widget_logged_out_state)
            views.setTextViewText(R.id.textView, "Войдите в аккаунт, чтобы посмотреть курс валют")
            views
        }
        HomeWidgetStateReference.empty -> {
            val views = RemoteViews(context.packageName, R.layout.operations_widget_empty_state)
            views.setTextViewText(R.id.textView, "Курс валют недоступен")
            views
        }
        HomeWidgetStateReference.error -> {
            val views = RemoteViews(context.packageName, R.layout.operations_widget_error_state)
            views.setTextViewText(R.id.textView, "Курс валют недоступен")
            views
        }
    }

    /**
     * java.time needs API 26, hence the version check. The pattern gives, for example, "05.03 /
     * 14:07" in 24-hour device-local time.
     */
    fun getCurrentDateTime(): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val current = LocalDateTime.now()

            val formatter = DateTimeFormatter.ofPattern("dd.MM / HH:mm")
            current.format(formatter)
        } else {
            null
        }
    }

    /**
     * Fifteen minutes is the shortest periodic interval WorkManager accepts. UPDATE updates the
     * spec of work already enqueued under this name instead of adding a second job. A null context
     * schedules nothing.
     */
    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        val periodicWorkRequest =
            PeriodicWorkRequestBuilder<CurrencyExchangeWorker>(15, TimeUnit.MINUTES)
                .build()

        context?.let {
            WorkManager.getInstance(it)
                .enqueueUniquePeriodicWork(
                    "CurrencyExchangeWorker",
                    ExistingPeriodicWorkPolicy.UPDATE, periodicWorkRequest
                )
        }
    }
    
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // The stored JSON is read and parsed again for each widget id, and every id gets the same
        // content.
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.currency_exchange_rate_widget)

            val widgetDataJson = HomeWidgetPlugin.getData(context).getString(WIDGET_TAG, null)
            val widgetData = if (widgetDataJson != null) {
                CurrencyExchangeRateWidgetDataEntity.fromJson(widgetDataJson)
            } else {
                CurrencyExchangeRateWidgetDataEntity.empty()
            }

            val stateViews = setupState(context, widgetData)

            // Clears the container before adding the state layout, so exactly one state is shown.
            views.removeAllViews(R.id.currency_exchange_rate_layout)
            views.addView(R.id.currency_exchange_rate_layout, stateViews)

            val intent = Intent(context, MainActivity::class.java)
            intent.action = "es.antonborri.home_widget.action.LAUNCH"

            // Request code 0 with FLAG_UPDATE_CURRENT means all ids share one PendingIntent whose
            // extras are replaced each pass. Android 12 and later require a mutability flag such
            // as FLAG_IMMUTABLE.
            val pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            views.setOnClickPendingIntent(R.id.currency_exchange_rate_layout, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Runs when the last instance is removed and cancels the work enqueued by onEnabled.
     */
    override fun onDisabled(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork("CurrencyExchangeWorker")
    }
}
