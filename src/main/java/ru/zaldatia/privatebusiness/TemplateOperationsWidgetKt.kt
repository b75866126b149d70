@file:JvmName("TemplateOperationsWidgetKt")

package ru.zaldatia.privatebusiness

/**
 * The tag must equal the preferences key and the widgetName in the worker URI.
 */
private const val WIDGET_TAG = "TemplateOperationsWidget"
private const val UPDATE_URL = "privatebusiness://widget-update?widgetName=$WIDGET_TAG"
