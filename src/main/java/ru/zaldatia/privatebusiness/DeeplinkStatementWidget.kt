/*
 * A home-screen widget that opens the app at the account_statement deep link when tapped. It works
 * the same way as the other single-link widgets. onUpdate attaches a broadcast PendingIntent,
 * aimed back at this provider with INTENT_ACTION_OPEN_APP_LINK, to each instance. onReceive picks
 * that action out and hands the parsed URI to the IOpenAppLinkService found in DiContainer.
 */
package ru.zaldatia.privatebusiness

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

private const val DEEP_LINK_URL = "privatebusiness://account_statement"

class DeeplinkStatementWidget : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Any other broadcast is left to super.onReceive, so only taps on this widget open the
        // link.
        if (intent.action == INTENT_ACTION_OPEN_APP_LINK) {
            openAppLink(context)
        }
    }

    private fun openAppLink(context: Context) {
        // The container must hold IOpenAppLinkService before resolve runs; otherwise the lookup
        // throws.
        Startup().start()
        val openAppLinkService = DiContainer.getInstance().resolve<IOpenAppLinkService>()
        val uri = Uri.parse(DEEP_LINK_URL)
        openAppLinkService.openAppLink(uri, context)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.deeplink_statement_widget).apply {
                setOnClickPendingIntent(
                    R.id.deeplink_statement_layout,
                    PendingIntent.getBroadcast(
                        context,
                        0,
                        Intent(context, DeeplinkStatementWidget::class.java).apply { action = INTENT_ACTION_OPEN_APP_LINK },
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
            }
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
