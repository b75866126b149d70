/*
 * Widget whose tap opens the payment order deep link. onUpdate attaches a broadcast PendingIntent
 * with INTENT_ACTION_OPEN_APP_LINK aimed at this class. onReceive passes every intent to the base
 * class first, then for that action runs Startup and hands DEEP_LINK_URL to the
 * IOpenAppLinkService from DiContainer.
 */
package ru.zaldatia.privatebusiness

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

private const val DEEP_LINK_URL = "privatebusiness://payment_order"

class DeeplinkBusinessWidget : AppWidgetProvider() {

    private fun openAppLink(context: Context) {
        // Called before resolving the service, on every tap.
        Startup().start()
        val service = DiContainer.getInstance().resolve<IOpenAppLinkService>()
        val deepLink = Uri.parse(DEEP_LINK_URL)
        service.openAppLink(deepLink, context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Any other action is left to AppWidgetProvider's own dispatch.
        if (intent.action == INTENT_ACTION_OPEN_APP_LINK) openAppLink(context)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.deeplink_business_widget)

            // Targeting this class explicitly ties the tap to this provider only.
            val intent = Intent(context, DeeplinkBusinessWidget::class.java)
            intent.action = INTENT_ACTION_OPEN_APP_LINK

            // The shared request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
            // all ids.
            views.setOnClickPendingIntent(
                R.id.deeplink_business_layout,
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
