package com.ralnovik.lookrbroadcast;

/**
 * Told by MediaManager when every resource of the current data is downloaded (onStartPlay), or
 * when a reload pass has finished (reload).
 */
public interface PlayComponentCallback {
    void onStartPlay();

    void reload();
}
