/*
 * Models one payment row, with the currency held as plain text rather than a CurrencyReference,
 * and parses it from JSON.
 */
package ru.zaldatia.privatebusiness.entities

import androidx.annotation.Keep
import com.google.gson.Gson

@Keep
data class PaymentPresentationEntity(
    val name: String,
    val accountNumber: String,
    val amount: Double,
    val currency: String
) {
    companion object {
        fun fromJson(json: String): PaymentPresentationEntity =
            Gson().fromJson(json, PaymentPresentationEntity::class.java)
    }
}
