/*
 * Home-screen widget that lists up to three documents awaiting signature, taken from JSON stored
 * by the home_widget plugin, or shows a message for the empty, logged-out or error state. onUpdate
 * reads the stored JSON, setupState turns it into one of four layouts, and that layout replaces
 * the children of the widget's container. onEnabled starts a unique 15-minute SignOperationsWorker
 * that sends an update broadcast, and onDisabled cancels it by the same unique name, so both names
 * must stay in step.
 */
package ru.zaldatia.privatebusiness

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import java.text.NumberFormat
import java.util.Currency
import java.util.concurrent.TimeUnit

import ru.zaldatia.privatebusiness.entities.HomeWidgetStateReference
import ru.zaldatia.privatebusiness.entities.PaymentWidgetDataEntity

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import es.antonborri.home_widget.HomeWidgetPlugin

private const val WIDGET_TAG = "SignOperationsWidget"
private const val UPDATE_URL = "privatebusiness://widget-update?widgetName=$WIDGET_TAG"

/**
 * Implementation of App Widget functionality.
 */
class SignOperationsWidget : AppWidgetProvider() {

    /**
     * Builds the inner view for one data snapshot. The when has no else branch, so for it to
     * compile its four cases must cover every HomeWidgetStateReference value, and a new state
     * needs a branch here.
     */
    private fun setupState(context: Context, widgetData: PaymentWidgetDataEntity): RemoteViews {
        return when (widgetData.state) {
            HomeWidgetStateReference.fulfilled -> {
                val remoteViews = RemoteViews(
                    context.packageName, R.layout.operations_widget_fulfilled_state
                )
                remoteViews.setTextViewText(R.id.operations_layout_title, "Документы на подпись")

                // Only the first three items are shown, in list order. Each is inflated from its
                // own item layout and appended to the fulfilled layout's root, and an empty list
                // leaves only the title.
                widgetData.data.take(3).forEach { item ->
                    val presentationItem = RemoteViews(
                        context.packageName, R.layout.payment_presentation_item_layout
                    )
                    // Shows the last four characters of the account number, so "40702810" becomes
                    // "#2810". A number of one to four characters is shown whole, so "123" becomes
                    // "#123", and an empty number gives an empty suffix.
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
                    // The amount uses the device's default locale but the item's upper-cased
                    // currency code, so the symbol follows the item. Currency.getInstance throws
                    // IllegalArgumentException for a code that is not an ISO 4217 currency, and
                    // that exception propagates out of onUpdate.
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
                    "Документы на подпись отсутствуют"
                )
                remoteViews
            }
            HomeWidgetStateReference.loggedOut -> {
                val remoteViews = RemoteViews(
                    context.packageName, R.layout.operations_widget_logged_out_state
                )
                remoteViews.setTextViewText(
                    R.id.textView,
                    "Войдите в аккаунт, чтобы посмотреть документы на подпись"
                )
                remoteViews
            }
            HomeWidgetStateReference.error -> {
                val remoteViews = RemoteViews(
                    context.packageName, R.layout.operations_widget_error_state
                )
                remoteViews.setTextViewText(
                    R.id.textView,
                    "Документы на подпись недоступны. Попробуйте перезайти в приложение, чтобы решить проблему"
                )
                remoteViews
            }
        }
    }

    /**
     * Runs when the first instance of this widget is placed. UPDATE changes an already enqueued
     * job of this name instead of adding a second one. Fifteen minutes is WorkManager's minimum
     * periodic interval.
     */
    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        val periodicRequestBuilder =
            PeriodicWorkRequest.Builder(SignOperationsWorker::class.java, 15, TimeUnit.MINUTES)
        if (context != null) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "SignOperationsWorker",
                ExistingPeriodicWorkPolicy.UPDATE,
                periodicRequestBuilder.build()
            )
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {

            // Each instance gets a fresh RemoteViews built from the same stored snapshot, so all
            // instances show the same content.
            val views =
                RemoteViews(context.packageName, R.layout.sign_operations_widget)
            // The JSON is read under this widget's class name. When nothing has been stored yet,
            // PaymentWidgetDataEntity.empty() is used instead.
            val data =
                HomeWidgetPlugin.getData(context).getString("SignOperationsWidget", null)
            val widgetData = if (data != null) PaymentWidgetDataEntity.fromJson(data) else PaymentWidgetDataEntity.empty()
            val remoteState = setupState(context, widgetData)
            // Removing the container's children before adding the state layout leaves exactly one
            // state view inside it after every update.
            views.removeAllViews(R.id.sign_operations_layout)
            views.addView(R.id.sign_operations_layout, remoteState)

            // Tapping anywhere in the container opens MainActivity with the home_widget launch
            // action.
            val intent = Intent(context, MainActivity::class.java).apply {
                action = "es.antonborri.home_widget.action.LAUNCH"
            }

            // Request code 0 and FLAG_UPDATE_CURRENT: every data widget, of any kind and instance,
            // shares this one PendingIntent, so none cancels another's.
            views.setOnClickPendingIntent(
                R.id.sign_operations_layout, PendingIntent.getActivity(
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
     * Runs when the last instance is removed. Cancelling by the name used in onEnabled stops the
     * periodic worker.
     */
    override fun onDisabled(context: Context) {
        WorkManager.getInstance(context)
            .cancelUniqueWork("SignOperationsWorker")
    }
}
