/*
 * Tappable widget for the budget payment deep link. Each tap sends INTENT_ACTION_OPEN_APP_LINK to
 * this provider, which then runs Startup, resolves IOpenAppLinkService from DiContainer and opens
 * DEEP_LINK_URL. onUpdate only binds that click action to every widget id.
 */
package ru.zaldatia.privatebusiness

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

private const val DEEP_LINK_URL = "privatebusiness://payment_order_budget"

class DeeplinkBudgetWidget : AppWidgetProvider() {

    private fun openAppLink(context: Context) {
        // Startup runs before resolve on each tap.
        Startup().start()
        val service = DiContainer.getInstance().resolve<IOpenAppLinkService>()
        val deepLink = Uri.parse(DEEP_LINK_URL)
        service.openAppLink(deepLink, context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Other actions are handled only by the base class.
        if (intent.action == INTENT_ACTION_OPEN_APP_LINK) openAppLink(context)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.deeplink_budget_widget)

            // The explicit class target keeps this broadcast from reaching the sibling deeplink
            // widgets.
            val intent = Intent(context, DeeplinkBudgetWidget::class.java)
            intent.action = INTENT_ACTION_OPEN_APP_LINK

            // Request code 0 and FLAG_UPDATE_CURRENT give all ids one shared PendingIntent.
            views.setOnClickPendingIntent(
                R.id.deeplink_budget_layout,
                PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
