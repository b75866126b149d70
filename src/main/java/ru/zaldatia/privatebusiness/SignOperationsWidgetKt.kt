@file:JvmName("SignOperationsWidgetKt")

package ru.zaldatia.privatebusiness

/**
 * The tag must match the preferences key and the widgetName that the worker sends.
 */
private const val WIDGET_TAG = "SignOperationsWidget"
private const val UPDATE_URL = "privatebusiness://widget-update?widgetName=$WIDGET_TAG"
