/*
 * Names the states a widget payload can be in; JSON state values must match these lower-case
 * names.
 */
package ru.zaldatia.privatebusiness.entities

import androidx.annotation.Keep

@Keep
enum class HomeWidgetStateReference {
    loggedOut,
    empty,
    fulfilled,
    error
}
