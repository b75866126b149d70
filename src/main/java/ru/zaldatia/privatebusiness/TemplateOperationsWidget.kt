/*
 * Home-screen widget for drafts, built like the signature widget. onUpdate reads the JSON that the
 * home_widget plugin keeps under "TemplateOperationsWidget", setupState picks one of four layouts,
 * and onEnabled and onDisabled start and cancel a unique 15-minute TemplateOperationsWorker.
 * Unlike the signature widget, onReceive also answers every system update broadcast with a delayed
 * background update broadcast. A redraw from stored data is therefore followed by the same
 * broadcast the worker sends.
 */
package ru.zaldatia.privatebusiness

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

import java.text.NumberFormat
import java.util.Currency
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import ru.zaldatia.privatebusiness.constants.WidgetConstants
import ru.zaldatia.privatebusiness.entities.HomeWidgetStateReference
import ru.zaldatia.privatebusiness.entities.PaymentWidgetDataEntity

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import es.antonborri.home_widget.HomeWidgetBackgroundIntent
import es.antonborri.home_widget.HomeWidgetPlugin

private const val WIDGET_TAG = "TemplateOperationsWidget"
private const val UPDATE_URL = "privatebusiness://widget-update?widgetName=$WIDGET_TAG"

/**
 * Implementation of App Widget functionality.
 */
class TemplateOperationsWidget : AppWidgetProvider() {

    /**
     * Maps the snapshot's state to a layout. There is no else branch, so for this to compile the
     * four cases must cover every HomeWidgetStateReference value, and a new state needs a branch
     * here.
     */
    private fun setupState(context: Context, widgetData: PaymentWidgetDataEntity): RemoteViews {
        return when (widgetData.state) {
            HomeWidgetStateReference.fulfilled -> {
                val remoteViews = RemoteViews(
                    context.packageName, R.layout.operations_widget_fulfilled_state
                )
                remoteViews.setTextViewText(R.id.operations_layout_title, "Черновики")

                // At most the first three drafts are shown, in list order, each in its own item
                // layout appended to the fulfilled layout's root. An empty list leaves only the
                // "Черновики" title.
                widgetData.data.take(3).forEach { item ->
                    val presentationItem = RemoteViews(
                        context.packageName, R.layout.payment_presentation_item_layout
                    )
                    // The suffix is the last four characters of the account number, so "40702810"
                    // becomes "#2810". One to four characters are shown whole, so "123" becomes
                    // "#123", and an empty number gives no suffix.
                    val accountId = when {
                        item.accountNumber.length > 4 ->
                            "#" + item.accountNumber.substring(
                                item.accountNumber.length - 4,
                                item.accountNumber.length
                            )
                        item.accountNumber.isNotEmpty() ->
                            "#" + item.accountNumber.padStart(item.accountNumber.length - 1, '0')
                        else -> ""
                    }
                    presentationItem.setTextViewText(R.id.name, item.name)
                    presentationItem.setTextViewText(R.id.account_number, "Оплата по счёту $accountId")
                    // The default-locale currency format is given the item's upper-cased currency
                    // code, so the symbol follows the item. An unknown code makes
                    // Currency.getInstance throw IllegalArgumentException, and that exception ends
                    // the whole onUpdate.
                    presentationItem.setTextViewText(
                        R.id.amount, NumberFormat.getCurrencyInstance()
                            ?.apply {
                                Currency.getInstance(item.currency.toUpperCase()).symbol
                                currency = Currency.getInstance(item.currency.toUpperCase())
                            }
                            ?.format(item.amount)
                    )

                    remoteViews.addView(R.id.operations_widget_fulfilled_state, presentationItem)
                }
                remoteViews
            }
            HomeWidgetStateReference.empty -> {
                val remoteViews = RemoteViews(
                    context.packageName, R.layout.operations_widget_empty_state
                )
                remoteViews.setTextViewText(
                    R.id.textView,
                    "Черновики отсутствуют"
                )
                remoteViews
            }
            HomeWidgetStateReference.loggedOut -> {
                val remoteViews = RemoteViews(
                    context.packageName, R.layout.operations_widget_logged_out_state
                )
                remoteViews.setTextViewText(
                    R.id.textView,
                    "Войдите в аккаунт, чтобы посмотреть черновики"
                )
                remoteViews
            }
            HomeWidgetStateReference.error -> {
                val remoteViews = RemoteViews(
                    context.packageName, R.layout.operations_widget_error_state
                )
                remoteViews.setTextViewText(
                    R.id.textView,
                    "Черновики недоступны. Попробуйте перезайти в приложение, чтобы решить проблему"
                )
                remoteViews
            }
        }
    }

    /**
     * Runs when the first instance is placed. UPDATE changes an already enqueued job of this name
     * instead of adding a second one, and fifteen minutes is WorkManager's minimum periodic
     * interval.
     */
    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        val periodicRequestBuilder =
            PeriodicWorkRequest.Builder(TemplateOperationsWorker::class.java, 15L, TimeUnit.MINUTES)
        if (context != null) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "TemplateOperationsWorker",
                ExistingPeriodicWorkPolicy.UPDATE,
                periodicRequestBuilder.build()
            )
        }
    }

    /**
     * super.onReceive runs first, so for an update broadcast AppWidgetProvider has already called
     * onUpdate and drawn the stored data before the delayed broadcast is scheduled.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            // Each update broadcast creates a new Timer with its own thread. The task runs once,
            // WidgetConstants.INTENT_ACTION_WIDGET_UPDATE_DURATION milliseconds later, and sends
            // the same broadcast as TemplateOperationsWorker.
            val timer = Timer()
            val timerTask = object : TimerTask() {
                override fun run() {
                    HomeWidgetBackgroundIntent
                        .getBroadcast(context, Uri.parse("privatebusiness://widget-update?widgetName=TemplateOperationsWidget"))
                        .send()
                }
            }
            timer.schedule(timerTask, WidgetConstants.INTENT_ACTION_WIDGET_UPDATE_DURATION)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {

            // Each instance gets a fresh RemoteViews from the same snapshot, so every draft widget
            // shows the same list.
            val views =
                RemoteViews(context.packageName, R.layout.template_operations_widget)
            // If no JSON has been stored under this key yet, the widget falls back to
            // PaymentWidgetDataEntity.empty().
            val data =
                HomeWidgetPlugin.getData(context).getString("TemplateOperationsWidget", null)
            val widgetData = if (data != null) PaymentWidgetDataEntity.fromJson(data) else PaymentWidgetDataEntity.empty()
            val remoteState = setupState(context, widgetData)
            // Clearing the container before adding keeps exactly one state layout inside it across
            // repeated updates.
            views.removeAllViews(R.id.template_operations_layout)
            views.addView(R.id.template_operations_layout, remoteState)

            // A tap anywhere in the container opens MainActivity with the home_widget launch
            // action.
            val intent = Intent(context, MainActivity::class.java).apply {
                action = "es.antonborri.home_widget.action.LAUNCH"
            }

            // Request code 0 with FLAG_UPDATE_CURRENT: all data widgets share this one intent.
            views.setOnClickPendingIntent(
                R.id.template_operations_layout, PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Runs when the last instance is removed. It cancels the worker by the unique name that
     * onEnabled used.
     */
    override fun onDisabled(context: Context) {
        WorkManager.getInstance(context)
            .cancelUniqueWork("TemplateOperationsWorker")
    }
}
