package com.valleRen.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleRen.models.VideoMetadata;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class VideoRecordingHandlerTest {

    @Test
    void aSlotFileIsNamedAsVideoMetadataReadsIt() {
        String name = VideoRecordingHandler.slotFileName(61, 19, LocalDateTime.of(2025, 3, 4, 10, 27, 41), 4, 139.5);

        VideoMetadata metadata = new VideoMetadata(name);
        assertTrue(metadata.isDataExtract(), name);
        assertEquals("61", metadata.getUserId());
        assertEquals("19", metadata.getCompanyId());
        assertEquals("4x", metadata.getSpeed());
        assertEquals("139.50", metadata.getOriginalDuration());
        assertEquals("34.88", metadata.getSpeedWithDuration());
        assertEquals(LocalDateTime.of(2025, 3, 4, 10, 20), metadata.getSlotStartDateTime());
        assertEquals(LocalDateTime.of(2025, 3, 4, 10, 30), metadata.getSlotEndDateTime());
    }
}
