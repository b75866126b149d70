/*
 * Holds a shared widget timing constant.
 */
package ru.zaldatia.privatebusiness.constants

abstract class WidgetConstants {
    companion object {
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes.
         */
        const val INTENT_ACTION_WIDGET_UPDATE_DURATION = 30 * 60 * 1000L
    }
}
