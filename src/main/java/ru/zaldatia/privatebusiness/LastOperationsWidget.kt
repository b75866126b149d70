/*
 * Drives a home-screen widget that shows recent payments saved by the home_widget plugin under
 * WIDGET_TAG. onUpdate reads and parses that JSON, and setupState turns its state into one of four
 * layouts. The result is placed inside the base layout, and a tap launches MainActivity. onEnabled
 * schedules LastOperationsWorker every 15 minutes under a unique name, and onDisabled cancels work
 * under that same name.
 */
package ru.zaldatia.privatebusiness

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import androidx.annotation.Keep

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.concurrent.TimeUnit

import ru.zaldatia.privatebusiness.entities.HomeWidgetStateReference
import ru.zaldatia.privatebusiness.entities.PaymentWidgetDataEntity

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import es.antonborri.home_widget.HomeWidgetPlugin

/**
 * Serves as the key for the plugin's stored JSON and as the widgetName in the update URI.
 */
private const val WIDGET_TAG: String = "LastOperationsWidget"
private const val UPDATE_URL: String = "privatebusiness://widget-update?widgetName=$WIDGET_TAG"

@Keep
class LastOperationsWidget : AppWidgetProvider() {
    private fun setupState(
        context: Context,
        widgetData: PaymentWidgetDataEntity
    ): RemoteViews {
        // The when is an expression with no else branch, so these four branches must cover every
        // value of state.
        return when (widgetData.state) {
            HomeWidgetStateReference.fulfilled -> RemoteViews(
                context.packageName,
                R.layout.operations_widget_fulfilled_state
            ).apply {
                setTextViewText(R.id.operations_layout_title, "Последние операции")

                // Shows at most three operations; a list of one or two gives that many rows, and
                // an empty list gives none.
                widgetData.data.take(3).forEach {
                    // The formatter uses the default locale's number style with the item's
                    // currency code uppercased, so "rub" becomes "RUB". Currency.getInstance
                    // throws on a code it does not know.
                    val formatter = NumberFormat.getCurrencyInstance()?.apply {
                        Currency.getInstance(it.currency.uppercase(Locale.getDefault())).symbol
                        currency = Currency.getInstance(it.currency.uppercase(Locale.getDefault()))
                    }
                    // Only the last four characters are kept, e.g. "40817810" shows as "#7810".
                    // Shorter non-empty numbers go through padStart, and an empty number
                    // shows no suffix at all.
                    val accountNumberText = if (it.accountNumber.length > 4) {
                        "#${it.accountNumber.substring(it.accountNumber.length - 4, it.accountNumber.length)}"
                    } else {
                        // Padding to one character less than the current length never adds zeros,
                        // so "123" shows as "#123".
                        if (it.accountNumber.isNotEmpty()) "#${
                            it.accountNumber.padStart(
                                it.accountNumber.length - 1, '0'
                            )
                        }" else ""
                    }
                    // Each row is inflated as its own RemoteViews and then appended to the state
                    // layout's container.
                    val item = RemoteViews(context.packageName, R.layout.payment_presentation_item_layout).apply {
                        setTextViewText(R.id.name, it.name)
                        setTextViewText(R.id.account_number, "Оплата по счёту $accountNumberText")
                        setTextViewText(
                            R.id.amount,
                            formatter?.format(it.amount)
                        )
                    }
                    addView(R.id.operations_widget_fulfilled_state, item)
                }
            }
            HomeWidgetStateReference.empty -> RemoteViews(
                context.packageName,
                R.layout.operations_widget_empty_state
            ).apply {
                setTextViewText(R.id.textView, "Список операций пуст")
            }
            // Each of these three remaining states shows a single fixed message in its own layout.
            HomeWidgetStateReference.loggedOut ->RemoteViews(
                context.packageName,
                R.layout.operations_widget_logged_out_state
            ).apply {
                setTextViewText(R.id.textView, "Войдите в аккаунт, чтобы посмотреть историю операций")
            }
            HomeWidgetStateReference.error -> RemoteViews(
                context.packageName,
                R.layout.operations_widget_error_state
            ).apply {
                setTextViewText(R.id.textView, "Последние операции недоступны. Попробуйте перезайти в приложение, чтобы решить проблему")
            }
        }
    }

    @Suppress("LocalVariableName")
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.last_operations_widget)
            // If nothing is stored under WIDGET_TAG, PaymentWidgetDataEntity.empty() is used
            // instead of parsing.
            val widgetData = HomeWidgetPlugin.getData(context)
                .getString(WIDGET_TAG, null).let {
                    if (it != null) PaymentWidgetDataEntity.fromJson(it) else PaymentWidgetDataEntity.empty()
                }
            val stateViews = setupState(
                context,
                widgetData,
            )
            // Clears the container before inserting, so only the chosen state view sits inside it.
            views.removeAllViews(R.id.last_operations_layout)
            views.addView(R.id.last_operations_layout, stateViews)

            val intent = Intent(context, MainActivity::class.java).apply {
                // This is the launch action string that the home_widget plugin uses for widget
                // taps.
                action = "es.antonborri.home_widget.action.LAUNCH"
            }
            // Unlike the deep-link widgets, this one opens MainActivity directly rather than
            // broadcasting to itself first.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // The click is bound to the same container that holds the state view, so a tap
            // anywhere in that area launches the app.
            views.setOnClickPendingIntent(R.id.last_operations_layout, pendingIntent)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        // Fifteen minutes is the shortest interval WorkManager accepts for periodic work.
        @Suppress("UNCHECKED_CAST") val request = PeriodicWorkRequest.Builder(
            LastOperationsWorker::class.java, 15, TimeUnit.MINUTES
        ).build()

        context?.let {
            // Unique naming keeps a single schedule; with UPDATE, placing another instance updates
            // the existing work instead of adding a second one.
            WorkManager.getInstance(it).enqueueUniquePeriodicWork(
                "LastOperationsWorker",
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
        }
    }

    override fun onDisabled(context: Context) {
        // The name must match the one in onEnabled, or the periodic work would keep running after
        // the last instance is removed.
        WorkManager.getInstance(context).cancelUniqueWork("LastOperationsWorker")
    }
}
