/*
 * Turns raw transaction text into TransactionData; SourceType.createParser chooses the
 * implementation.
 */
package tech.brisavik.sdk.v5;

interface TransactionParser {
    TransactionData parse(String rawData);
}
