/*
 * A four-tile home-screen widget in which each tile opens a different deep link. For every placed
 * instance, onUpdate binds each tile's layout to a broadcast PendingIntent with
 * INTENT_ACTION_OPEN_APP_LINK. Each broadcast is addressed to another provider class, so the
 * action is handled there. This class overrides no onReceive and never opens a link itself; it
 * only builds and pushes the views.
 */
package ru.zaldatia.privatebusiness

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

class DeeplinkStackWidget: AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.deeplink_stack_widget).apply {
                // All four PendingIntents use request code 0, yet they stay distinct because
                // intent matching includes the target component. For example, the intent aimed at
                // DeeplinkBetweenWidget never overwrites the one aimed at DeeplinkHcsWidget.
                setOnClickPendingIntent(
                    R.id.deeplink_stack_between_layout,
                    PendingIntent.getBroadcast(
                        context,
                        0,
                        Intent(context, DeeplinkBetweenWidget::class.java).apply { action = INTENT_ACTION_OPEN_APP_LINK },
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
                setOnClickPendingIntent(
                    R.id.deeplink_stack_business_layout,
                    PendingIntent.getBroadcast(
                        context,
                        0,
                        Intent(context, DeeplinkBusinessWidget::class.java).apply { action = INTENT_ACTION_OPEN_APP_LINK },
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
                // This tile reaches DeeplinkHcsWidget.onReceive, so it follows the same Startup,
                // resolve and openAppLink path as the standalone HCS widget.
                setOnClickPendingIntent(
                    R.id.deeplink_stack_hcs_layout,
                    PendingIntent.getBroadcast(
                        context,
                        0,
                        Intent(context, DeeplinkHcsWidget::class.java).apply { action = INTENT_ACTION_OPEN_APP_LINK },
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
                setOnClickPendingIntent(
                    R.id.deeplink_stack_budget_layout,
                    PendingIntent.getBroadcast(
                        context,
                        0,
                        Intent(context, DeeplinkBudgetWidget::class.java).apply { action = INTENT_ACTION_OPEN_APP_LINK },
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
            }
            // Pushes the full view set for this instance, so every tile's click binding is re-sent
            // on each update.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
