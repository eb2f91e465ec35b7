package com.valleRen.apis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

/** TimeZoneUtils' conversions, in the company zone it starts with (Asia/Karachi). */
class TimeZoneUtilsTest {

    @Test
    void aDateConvertedToLocalDateTimeAndBackIsTheSameInstant() {
        TimeZoneUtils utils = TimeZoneUtils.getInstance();
        Date date = new Date(1_741_082_400_000L); // 2025-03-04 10:00:00 UTC
        assertEquals(date, utils.convertLocalDateTimeToDate(utils.convertDateToLocalDateTime(date)));
    }
}
