/*
 * Each push service constant stores the platform name passed to its constructor.
 */
package tech.brisavik.sdk.v5;

/**
 * Список поддерживаемых SDK сервисов пуш-нотификации
 */

public enum PushProvider {
    Firebase("Android"),
    HMS("Huawei"),
    Edna("Edna");

    String platformName;
    PushProvider(String plfName) {
        platformName = plfName;
    }
}
