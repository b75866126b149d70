/*
 * Generic home-widget payload whose data rows are untyped string-keyed maps, with an empty
 * placeholder and Gson parsing from JSON.
 */
package ru.zaldatia.privatebusiness.entities

import androidx.annotation.Keep
import com.google.gson.Gson

@Keep
data class HomeWidgetDataEntity(
    val state: HomeWidgetStateReference,
    val errorDescription: String?,
    val data: List<Map<String, Any>>
) {
    companion object {
        fun empty() = HomeWidgetDataEntity(
            state = HomeWidgetStateReference.empty,
            errorDescription = null,
            data = listOf()
        )

        fun fromJson(json: String): HomeWidgetDataEntity {
            return Gson().fromJson(
                json,
                HomeWidgetDataEntity::class.java
            )
        }
    }
}
