/*
 * Models one currency's sell and buy rates and parses a single entry from a JSON string with Gson.
 */
package ru.zaldatia.privatebusiness.entities

import androidx.annotation.Keep
import com.google.gson.Gson

/**
 * Keep stops shrinking from renaming fields, which Gson matches to JSON keys by name.
 */
@Keep
data class CurrencyExchangePresentationEntity(
    val sellRate: Double,
    val buyRate: Double,
    val currency: CurrencyReference
) {
    companion object {
        fun fromJson(json: String): CurrencyExchangePresentationEntity {
            return Gson().fromJson(
                json,
                CurrencyExchangePresentationEntity::class.java
            )
        }
    }
}
