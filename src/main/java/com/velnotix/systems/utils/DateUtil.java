package com.velnotix.systems.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * XMLTV times ("yyyyMMddHHmmss Z", e.g. "20240101120000 +0000") rewritten in the device's time
 * zone, in the same pattern.
 */
public class DateUtil {
    private static final String XMLTV_PATTERN = "yyyyMMddHHmmss Z";

    /**
     * This throws ParseException when the text does not begin in the XMLTV pattern.
     */
    public static String UTCStringToLocalString(String time) throws ParseException {
        // Parse honours the offset in the text, and format writes device time. For example,
        // "20240101120000 +0000" on a +0100 device gives "20240101130000 +0100".
        SimpleDateFormat format = new SimpleDateFormat(XMLTV_PATTERN);
        return format.format(format.parse(time));
    }
}
