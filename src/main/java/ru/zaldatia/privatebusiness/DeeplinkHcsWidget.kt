/*
 * A home-screen widget that opens the app at the payment_order_hcs deep link when tapped. onUpdate
 * gives every placed instance a broadcast PendingIntent that targets this same provider with
 * INTENT_ACTION_OPEN_APP_LINK. When the tap arrives, onReceive matches that action and calls
 * openAppLink. openAppLink runs Startup, resolves IOpenAppLinkService from DiContainer and passes
 * it the parsed URI.
 */
package ru.zaldatia.privatebusiness

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

/**
 * Top-level private constants are file-scoped, so each widget file can declare its own
 * DEEP_LINK_URL without a clash.
 */
private const val DEEP_LINK_URL = "privatebusiness://payment_order_hcs"

class DeeplinkHcsWidget : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        // The super call still dispatches the standard widget broadcasts, such as update, to
        // onUpdate; the custom action is checked afterwards.
        super.onReceive(context, intent)
        if (intent.action == INTENT_ACTION_OPEN_APP_LINK) {
            openAppLink(context)
        }
    }

    private fun openAppLink(context: Context) {
        // Must run before the lookup below, because resolve throws IllegalArgumentException if no
        // IOpenAppLinkService has been registered by then.
        Startup().start()
        val openAppLinkService = DiContainer.getInstance().resolve<IOpenAppLinkService>()
        val uri = Uri.parse(DEEP_LINK_URL)
        openAppLinkService.openAppLink(uri, context)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.deeplink_hcs_widget).apply {
                setOnClickPendingIntent(
                    R.id.deeplink_hcs_layout,
                    PendingIntent.getBroadcast(
                        context,
                        0,
                        Intent(context, DeeplinkHcsWidget::class.java).apply { action = INTENT_ACTION_OPEN_APP_LINK },
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
            }
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
