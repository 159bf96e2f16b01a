/*
 * Holds tables that turn the ordinal of a PlayOrder, PlaylistStatus, PlaybackState or RepeatMode
 * constant into a small case number starting at 1, for switch statements over those enums. Each
 * table is filled once when the class loads. Each slot is written in its own try that ignores
 * NoSuchFieldError, so a constant missing at run time leaves only its own slot at 0 while the rest
 * still fill.
 */
package com.weldenia.shirine2016;

final class EnumSwitchMaps2 {
    /**
     * SEQUENTIAL maps to 1 and SHUFFLE to 2; any other PlayOrder ordinal reads 0.
     */
    static final int[] $SwitchMap$com$weldenia$shirine2016$PlayOrder;
    /**
     * Only the three error statuses are mapped, to 1, 2 and 3; every other status reads 0 and so
     * matches no case.
     */
    static final int[] $SwitchMap$com$weldenia$shirine2016$PlaylistStatus;
    /**
     * Preparing, Stopped, Playing and Paused map to 1 through 4, in that order.
     */
    static final int[] $SwitchMap$com$weldenia$shirine2016$PlaybackState;
    static final int[] $SwitchMap$com$weldenia$shirine2016$RepeatMode;

    static {
        $SwitchMap$com$weldenia$shirine2016$PlayOrder = new int[PlayOrder.values().length];
        try {
            $SwitchMap$com$weldenia$shirine2016$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weldenia$shirine2016$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        // The table is sized from values().length, so every ordinal is a valid index. For example,
        // a PlaylistStatus with five constants gets five slots, and the two non-error slots stay
        // 0.
        $SwitchMap$com$weldenia$shirine2016$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$weldenia$shirine2016$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weldenia$shirine2016$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weldenia$shirine2016$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$weldenia$shirine2016$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$weldenia$shirine2016$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weldenia$shirine2016$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weldenia$shirine2016$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weldenia$shirine2016$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$weldenia$shirine2016$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$weldenia$shirine2016$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weldenia$shirine2016$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weldenia$shirine2016$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
