package tech.brisavik.sdk.v5;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Reads an HTTP date (RFC 1123), such as a response's Date header.
 */
final class HttpDateParser {
    private HttpDateParser() {
    }

    static Date parse(String date) {
        // Text not in RFC 1123 form throws DateTimeParseException, and null input throws as well.
        return Date.from(ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
    }
}
