package com.obvovel.adsystem.modulesservices;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import java.util.Map;

/**
 * Interface for communication with events service.
 */
public interface IEventsService {
    /**
     * Sends the event with no parameters or segmentation.
     */
    void SendEvent(@NonNull String eventName);

    /**
     * segmentation is not marked NonNull, so implementations must accept null for it.
     */
    void SendEvent(@NonNull String eventName, @NonNull Map<String, String> parameters, Map<String, Object> segmentation);

    /**
     * Send event
     *
     * @param id    Event id
     * @param count Event count
     */
    void SendEvent(int id, @IntRange(from = 1) int count);
}
