package com.valleRen.controllers.main_controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalTime;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class BreakScreenControllerTest {

    private static JSONArray slots(String... startAndEnd) {
        JSONArray breaks = new JSONArray();
        for (int i = 0; i < startAndEnd.length; i += 2) {
            JSONObject slot = new JSONObject();
            slot.put("start_time", startAndEnd[i]);
            slot.put("end_time", startAndEnd[i + 1]);
            breaks.add(slot);
        }
        return breaks;
    }

    @Test
    void enforcedSlotCountsDownToItsEnd() {
        JSONArray breaks = slots("10:00:00", "10:15:00", "13:00:00", "14:00:00");
        assertEquals(600, BreakScreenController.secondsLeftInActiveSlot(breaks, LocalTime.of(10, 5)));
        assertEquals(3599, BreakScreenController.secondsLeftInActiveSlot(breaks, LocalTime.of(13, 0, 1)));
    }

    @Test
    void outsideEverySlotNothingIsLeft() {
        JSONArray breaks = slots("10:00:00", "10:15:00");
        assertEquals(0, BreakScreenController.secondsLeftInActiveSlot(breaks, LocalTime.of(10, 15)));
        assertEquals(0, BreakScreenController.secondsLeftInActiveSlot(breaks, LocalTime.of(9, 59, 59)));
        assertEquals(0, BreakScreenController.secondsLeftInActiveSlot(null, LocalTime.NOON));
    }

    @Test
    void slotOverMidnightCountsIntoTheNextDay() {
        JSONArray breaks = slots("23:30:00", "00:30:00");
        assertEquals(3600, BreakScreenController.secondsLeftInActiveSlot(breaks, LocalTime.of(23, 30)));
        assertEquals(600, BreakScreenController.secondsLeftInActiveSlot(breaks, LocalTime.of(0, 20)));
    }
}
