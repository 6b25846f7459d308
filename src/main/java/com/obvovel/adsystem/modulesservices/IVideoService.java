/*
 * Declares the video-playback operations a module service offers: adding and removing Video.IVideo
 * listeners, loading a video, checking availability and showing it.
 */
package com.obvovel.adsystem.modulesservices;

import android.support.annotation.NonNull;

import com.obvovel.adsystem.Video;

/**
 * Interface for communication with video-playback service.
 */
public interface IVideoService {
    void VideoAddListener(@NonNull Video.IVideo listener);

    void VideoRemoveListener(@NonNull Video.IVideo listener);

    void VideoLoad();

    boolean VideoAvailable();

    void VideoShow();
}
