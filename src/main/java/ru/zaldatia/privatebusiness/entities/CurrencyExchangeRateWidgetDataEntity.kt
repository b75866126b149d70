/*
 * Carries the exchange-rate widget's payload: a state, an optional error text and a list of rate
 * entries. It is built either as an empty placeholder or by parsing JSON with Gson.
 */
package ru.zaldatia.privatebusiness.entities

import androidx.annotation.Keep
import com.google.gson.Gson

@Keep
data class CurrencyExchangeRateWidgetDataEntity(
    val state: HomeWidgetStateReference,
    val errorDescription: String?,
    val data: List<CurrencyExchangePresentationEntity>
) {
    companion object {
        /**
         * Placeholder with state empty, no error and no rates, matching the empty shape of the
         * other widget payloads.
         */
        fun empty(): CurrencyExchangeRateWidgetDataEntity =
            CurrencyExchangeRateWidgetDataEntity(
                state = HomeWidgetStateReference.empty,
                errorDescription = null,
                data = listOf()
            )

        fun fromJson(json: String): CurrencyExchangeRateWidgetDataEntity {
            return Gson().fromJson(
                json,
                CurrencyExchangeRateWidgetDataEntity::class.java
            )
        }
    }
}
