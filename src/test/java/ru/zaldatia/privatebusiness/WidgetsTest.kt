package ru.zaldatia.privatebusiness

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * The Robolectric application; its shared preferences and its shadow keep stored JSON, started
     * activities and sent broadcasts for the length of one test.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the widget manager. createWidget places a provider with a layout under a new
     * widget id, and getViewFor returns the views inflated for that id.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    /** Stores the widget's JSON where the Flutter side writes it. */
    private fun store(key: String, json: String) {
        // commit writes synchronously, so the JSON is in place before the next render reads it.
        app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit().putString(key, json).commit()
    }

    /**
     * Each call creates a new widget id, and the provider builds its views from whatever JSON is
     * stored at that moment.
     */
    private fun render(provider: Class<out AppWidgetProvider>, layout: Int): View =
        widgets.getViewFor(widgets.createWidget(provider, layout))

    /**
     * The !! makes a missing view fail the test at once, rather than comparing its text against
     * null.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Returns only direct children, in layout order; the row and separator checks below depend on
     * that order.
     */
    private fun ViewGroup.children() = (0 until childCount).map { getChildAt(it) }

    /**
     * Idling runs the work the click posted to the main looper. nextStartedActivity then takes the
     * next recorded start off the queue. A click that started nothing makes the non-null return
     * fail.
     */
    private fun clickAndGetStarted(view: View): Intent {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Passes only if the tap started MainActivity with the home_widget launch action rather than a
     * deeplink.
     */
    private fun assertOpensApp(view: View) {
        val started = clickAndGetStarted(view)
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("es.antonborri.home_widget.action.LAUNCH", started.action)
    }

    /**
     * Builds a fulfilled payments payload with one entry per account. Each entry gets amount
     * 1500.5 in usd and the name Payee i by its index, so payments("a", "b") yields Payee 0 and
     * Payee 1.
     */
    private fun payments(vararg accounts: String) = """{"state":"fulfilled","errorDescription":null,"data":[""" +
        accounts.mapIndexed { i, a -> """{"name":"Payee $i","accountNumber":"$a","amount":1500.5,"currency":"usd"}""" }
            .joinToString(",") + "]}"

    @Test
    fun currencyWidgetShowsStoredRatesAndOpensApp() {
        // The stored order, usd then eur, is the order the rows are expected in.
        store("CurrencyExchangeRateWidget", """{"state":"fulfilled","errorDescription":null,"data":[
            {"sellRate":93.1,"buyRate":92.5,"currency":"usd"},{"sellRate":101.0,"buyRate":99.75,"currency":"eur"}]}""")

        val view = render(CurrencyExchangeRateWidget::class.java, R.layout.currency_exchange_rate_widget)

        // The filter keeps only children holding a currency name and skips the container's other
        // children.
        val rows = view.findViewById<ViewGroup>(R.id.operations_widget_fulfilled_state)!!.children()
            .filter { it.findViewById<View>(R.id.currency_name) != null }
        assertEquals(listOf("Доллар США", "Евро"), rows.map { it.text(R.id.currency_name) })
        // Rates show two decimals after the currency's sign: buy 92.5 becomes $92.50 and sell 93.1
        // becomes $93.10.
        assertEquals(listOf("$92.50", "$93.10"), listOf(rows[0].text(R.id.buy_price), rows[0].text(R.id.sell_price)))
        assertEquals("€99.75", rows[1].text(R.id.buy_price))
        // Only the shape, digits in the dd.dd / dd:dd form, is checked, since the value depends on
        // the current time.
        assertTrue(view.text(R.id.currency_exchange_timestamp).matches(Regex("Актуально на \\d\\d\\.\\d\\d / \\d\\d:\\d\\d")))
        assertOpensApp(view)
    }

    @Test
    fun lastOperationsWidgetShowsStoredPaymentsAndOpensApp() {
        // A single payment; only the last four characters of its account number reach the view.
        store("LastOperationsWidget", payments("40702810500001234"))

        val view = render(LastOperationsWidget::class.java, R.layout.last_operations_widget)

        assertEquals("Последние операции", view.text(R.id.operations_layout_title))
        assertEquals("Payee 0", view.text(R.id.name))
        assertEquals("Оплата по счёту #1234", view.text(R.id.account_number))
        // 1500.5 in usd renders with a thousands separator and two decimals, as $1,500.50.
        assertEquals("$1,500.50", view.text(R.id.amount))
        assertOpensApp(view)
    }

    @Test
    fun signAndTemplateWidgetsShowTheirOwnStoredDocumentsAndOpenApp() {
        // Each provider reads its own key, so the two different account numbers show which JSON
        // each widget picked up.
        store("SignOperationsWidget", payments("40702810500001111"))
        store("TemplateOperationsWidget", payments("40702810500002222"))

        // All placed first (a second documents widget too), then each tapped: they share one PendingIntent.
        val sign = render(SignOperationsWidget::class.java, R.layout.sign_operations_widget)
        val drafts = render(TemplateOperationsWidget::class.java, R.layout.template_operations_widget)
        val sign2 = render(SignOperationsWidget::class.java, R.layout.sign_operations_widget)
        assertEquals("Документы на подпись", sign.text(R.id.operations_layout_title))
        assertEquals("Оплата по счёту #1111", sign.text(R.id.account_number))
        assertEquals("Черновики", drafts.text(R.id.operations_layout_title))
        assertEquals("Оплата по счёту #2222", drafts.text(R.id.account_number))
        listOf(sign, drafts, sign2).forEach { assertOpensApp(it) }
    }

    @Test
    fun enabledWidgetsRefreshThroughTheirWorkersUntilDisabled() {
        val looper = shadowOf(Looper.getMainLooper())
        // Runs the same enable, wait, disable, wait cycle for each provider in turn, against one
        // shared broadcast history.
        for (provider in listOf(CurrencyExchangeRateWidget::class.java, LastOperationsWidget::class.java,
                SignOperationsWidget::class.java, TemplateOperationsWidget::class.java)) {
            // Broadcast history builds up over the whole test, so counts are taken relative to
            // before.
            fun updates() = shadowOf(app).broadcastIntents.filter { it.action == "es.antonborri.home_widget.action.BACKGROUND" }
            val before = updates().size
            // Addressed to the provider's component, so only that provider handles the enable.
            app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(ComponentName(app, provider)))
            looper.idle()
            // Between the enable and 15 simulated minutes, exactly two background broadcasts must
            // be sent.
            looper.idleFor(Duration.ofMinutes(15))

            val sent = updates().drop(before)
            assertEquals(provider.simpleName, 2, sent.size)
            // Each update names its widget by simple class name in the widget-update link and is
            // addressed to home_widget's background receiver.
            assertEquals("privatebusiness://widget-update?widgetName=${provider.simpleName}", sent[0].data.toString())
            assertEquals("es.antonborri.home_widget.HomeWidgetBackgroundReceiver", sent[0].component!!.className)

            app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(ComponentName(app, provider)))
            looper.idle()
            // Thirty more simulated minutes after disabling must add nothing, so the total stays
            // at before + 2.
            looper.idleFor(Duration.ofMinutes(30))
            assertEquals(provider.simpleName, before + 2, updates().size)
        }
    }

    @Test
    fun deeplinkWidgetsOpenTheirLinks() {
        // Pairs each deeplink provider with its layout and the link path its tap must open.
        for ((provider, layout, link) in listOf(
            Triple(DeeplinkBetweenWidget::class.java, R.layout.deeplink_between_widget, "payment_between_accounts"),
            Triple(DeeplinkBudgetWidget::class.java, R.layout.deeplink_budget_widget, "payment_order_budget"),
            Triple(DeeplinkBusinessWidget::class.java, R.layout.deeplink_business_widget, "payment_order"),
            Triple(DeeplinkHcsWidget::class.java, R.layout.deeplink_hcs_widget, "payment_order_hcs"),
            Triple(DeeplinkStatementWidget::class.java, R.layout.deeplink_statement_widget, "account_statement"),
        )) {
            val started = clickAndGetStarted(render(provider, layout))
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals("privatebusiness://$link", started.data.toString())
            // Only checks that the new-task bit is set; other flags may be set alongside it.
            assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
    }

    @Test
    fun stackWidgetTilesOpenFourLinks() {
        val view = render(DeeplinkStackWidget::class.java, R.layout.deeplink_stack_widget)

        // The tiles are tapped in this order, so the expected list below follows it.
        val links = listOf(R.id.deeplink_stack_between_layout, R.id.deeplink_stack_business_layout,
            R.id.deeplink_stack_hcs_layout, R.id.deeplink_stack_budget_layout)
            .map { clickAndGetStarted(view.findViewById<View>(it)!!).data.toString() }
        assertEquals(listOf("privatebusiness://payment_between_accounts", "privatebusiness://payment_order",
            "privatebusiness://payment_order_hcs", "privatebusiness://payment_order_budget"), links)
    }

    @Test
    fun accountNumberKeepsLastFourCharactersOrShortNumberWhole() {
        // Covers three cases. Eight characters keep the last four, two characters stay whole, and
        // an empty number leaves the prefix alone.
        store("LastOperationsWidget", payments("40817810", "12", ""))

        val view = render(LastOperationsWidget::class.java, R.layout.last_operations_widget)

        // The rows are the container's children after its first.
        val texts = view.findViewById<ViewGroup>(R.id.operations_widget_fulfilled_state)!!.children().drop(1)
            .map { it.text(R.id.account_number) }
        // 40817810 gives #7810 and 12 gives #12. The empty number gives the prefix with no # at
        // all.
        assertEquals(listOf("Оплата по счёту #7810", "Оплата по счёту #12", "Оплата по счёту "), texts)
    }

    @Test
    fun atMostThreeRowsWithSeparatorsOnlyBetweenThem() {
        // Four rates with identical values; only the number and layout of the rows matter here.
        store("CurrencyExchangeRateWidget", """{"state":"fulfilled","errorDescription":null,"data":[
            {"sellRate":1,"buyRate":1,"currency":"usd"},{"sellRate":1,"buyRate":1,"currency":"eur"},
            {"sellRate":1,"buyRate":1,"currency":"gbp"},{"sellRate":1,"buyRate":1,"currency":"jpy"}]}""")
        store("LastOperationsWidget", payments("1", "2", "3", "4"))

        // The first two children of the rates container are skipped before the row/separator
        // pattern is read.
        val rates = render(CurrencyExchangeRateWidget::class.java, R.layout.currency_exchange_rate_widget)
            .findViewById<ViewGroup>(R.id.operations_widget_fulfilled_state)!!.children().drop(2)
            .map { if (it.findViewById<View>(R.id.currency_name) != null) "row" else "separator" }
        val payments = render(LastOperationsWidget::class.java, R.layout.last_operations_widget)
            .findViewById<ViewGroup>(R.id.operations_widget_fulfilled_state)!!.children().drop(1)

        // Four stored rates give three rows, with a separator between each pair and none at the
        // ends.
        assertEquals(listOf("row", "separator", "row", "separator", "row"), rates)
        // Payments are capped at three rows as well.
        assertEquals(3, payments.size)
    }

    @Test
    fun eachStateShowsItsText() {
        // For each provider, the expected texts for loggedOut, empty and error, in that order.
        val texts = mapOf(
            CurrencyExchangeRateWidget::class.java to listOf(
                "Войдите в аккаунт, чтобы посмотреть курс валют", "Курс валют недоступен", "Курс валют недоступен"),
            LastOperationsWidget::class.java to listOf(
                "Войдите в аккаунт, чтобы посмотреть историю операций", "Список операций пуст",
                "Последние операции недоступны. Попробуйте перезайти в приложение, чтобы решить проблему"),
            SignOperationsWidget::class.java to listOf(
                "Войдите в аккаунт, чтобы посмотреть документы на подпись", "Документы на подпись отсутствуют",
                "Документы на подпись недоступны. Попробуйте перезайти в приложение, чтобы решить проблему"),
            TemplateOperationsWidget::class.java to listOf(
                "Войдите в аккаунт, чтобы посмотреть черновики", "Черновики отсутствуют",
                "Черновики недоступны. Попробуйте перезайти в приложение, чтобы решить проблему"),
        )
        val layouts = mapOf(
            CurrencyExchangeRateWidget::class.java to R.layout.currency_exchange_rate_widget,
            LastOperationsWidget::class.java to R.layout.last_operations_widget,
            SignOperationsWidget::class.java to R.layout.sign_operations_widget,
            TemplateOperationsWidget::class.java to R.layout.template_operations_widget,
        )
        // The state containers follow the same order as the states below, so index i pairs a state
        // with its container and its text.
        val stateLayouts = listOf(R.id.operations_widget_logged_out_state, R.id.operations_widget_empty_state,
            R.id.operations_widget_error_state)
        for ((provider, expected) in texts) {
            // Each state overwrites the provider's JSON, with empty data, under its class name,
            // the same key the earlier tests store under.
            listOf("loggedOut", "empty", "error").forEachIndexed { i, state ->
                store(provider.simpleName, """{"state":"$state","errorDescription":null,"data":[]}""")
                val view = render(provider, layouts.getValue(provider))
                // textView is looked up inside that state's own container, so text from another
                // state would not match.
                assertEquals(expected[i], view.findViewById<View>(stateLayouts[i])!!.text(R.id.textView))
                // None of these states may leave the fulfilled container in the view.
                assertNull(view.findViewById<View>(R.id.operations_widget_fulfilled_state))
            }
        }
        // With nothing stored at all, the operations widget falls back to its empty-state text.
        app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit().clear().commit()
        assertEquals("Список операций пуст",
            render(LastOperationsWidget::class.java, R.layout.last_operations_widget).text(R.id.textView))
    }
}
