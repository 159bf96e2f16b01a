package com.weldenia.shirine2016;

/**
 * State of a PlaylistFile or PlaylistExpander job. The managers set CANCELLED to stop one.
 */
public enum Cancellation {
    PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
