/*
 * Carries the payment widget's payload: a state, an optional error text and typed payment rows. It
 * is created as an empty placeholder or parsed from JSON with Gson.
 */
package ru.zaldatia.privatebusiness.entities

import androidx.annotation.Keep
import com.google.gson.Gson

@Keep
data class PaymentWidgetDataEntity(
    val state: HomeWidgetStateReference,
    val errorDescription: String?,
    val data: List<PaymentPresentationEntity>
) {
    companion object {
        /**
         * Placeholder with state empty, no error and an empty payment list.
         */
        fun empty() = PaymentWidgetDataEntity(
            state = HomeWidgetStateReference.empty,
            errorDescription = null,
            data = emptyList()
        )

        fun fromJson(json: String): PaymentWidgetDataEntity {
            return Gson().fromJson(
                json,
                PaymentWidgetDataEntity::class.java
            )
        }
    }
}
