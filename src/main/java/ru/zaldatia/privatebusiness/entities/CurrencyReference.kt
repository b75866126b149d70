/*
 * Lists the currencies as lower-case constants and maps each one to a Russian display name and a
 * display sign.
 */
package ru.zaldatia.privatebusiness.entities

import androidx.annotation.Keep

@Keep
enum class CurrencyReference {
    rur,
    usd,
    eur,
    cny,
    jpy,
    gbp,
    undefined;

    /**
     * Only undefined reaches the else branch.
     */
    fun getCurrencyName(): String {
        return when (this) {
            rur -> "Рубль"
            usd -> "Доллар США"
            eur -> "Евро"
            cny -> "Юань"
            jpy -> "Йена"
            gbp -> "Фунт стерлингов"
            else -> "Неизвестная валюта"
        }
    }

    /**
     * cny shows the text code CNY rather than a symbol, and undefined gives an empty string.
     */
    fun getCurrencySign(): String {
        return when (this) {
            rur -> "₽"
            usd -> "$"
            eur -> "€"
            cny -> "CNY"
            jpy -> "¥"
            gbp -> "£"
            else -> ""
        }
    }
}
