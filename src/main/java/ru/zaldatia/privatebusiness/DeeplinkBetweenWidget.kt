/*
 * Home screen widget that opens a fixed in-app deep link when tapped. onUpdate binds a click
 * PendingIntent that broadcasts INTENT_ACTION_OPEN_APP_LINK back to this same provider class.
 * onReceive recognises that action and calls openAppLink, which runs Startup and then asks an
 * IOpenAppLinkService resolved from DiContainer to open the link.
 */
package ru.zaldatia.privatebusiness

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import io.flutter.Log

private const val DEEP_LINK_URL = "privatebusiness://payment_between_accounts"

class DeeplinkBetweenWidget : AppWidgetProvider() {

    private fun openAppLink(context: Context) {
        // Runs on every tap, before the service is resolved from DiContainer.
        Startup().start()
        val service = DiContainer.getInstance().resolve<IOpenAppLinkService>()
        val deepLink = Uri.parse(DEEP_LINK_URL)
        service.openAppLink(deepLink, context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base call comes first so that standard widget broadcasts still reach onUpdate.
        super.onReceive(context, intent)

        Log.d("Widget", "onReceive ${intent.action}")
        if (intent.action == INTENT_ACTION_OPEN_APP_LINK) {
            Log.d("Widget", "INTENT_ACTION_OPEN_APP_LINK")
            openAppLink(context)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d("Widget", "widget onUpdate")
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.deeplink_between_widget)

            // The explicit component means only this provider receives the tap.
            val intent = Intent(context, DeeplinkBetweenWidget::class.java)
            intent.action = INTENT_ACTION_OPEN_APP_LINK

            // Request code 0 is shared by all ids. Because intent equality includes the component,
            // this does not collide with the other deeplink widgets.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            views.setOnClickPendingIntent(R.id.deeplink_between_layout, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
