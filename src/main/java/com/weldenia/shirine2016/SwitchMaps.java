/*
 * Holds four int tables, one each for PlayOrder, PlaylistStatus, PlaybackState and RepeatMode,
 * that turn a constant's ordinal into a fixed case number a switch can branch on. Each table is
 * indexed by ordinal and filled once in the static initializer. A constant not listed keeps the
 * default 0. Example: PlaybackState.Paused.ordinal() indexes a slot holding 4, wherever Paused
 * sits in the enum.
 */
package com.weldenia.shirine2016;

final class SwitchMaps {
	
    /**
     * Sized by values().length so every ordinal is a valid index. This array is allocated in its
     * declaration, which runs before the static block; the other three are allocated inside the
     * block just before being filled.
     */
    static final int[] $SwitchMap$com$weldenia$shirine2016$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$weldenia$shirine2016$PlaylistStatus;
    static final int[] $SwitchMap$com$weldenia$shirine2016$PlaybackState;
    static final int[] $SwitchMap$com$weldenia$shirine2016$RepeatMode;

    static {
        // Each entry has its own try, so a constant missing from the loaded enum only leaves its
        // slot at 0 while the remaining entries still get filled.
        try {
            $SwitchMap$com$weldenia$shirine2016$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) { }

        try {
            $SwitchMap$com$weldenia$shirine2016$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) { }

        $SwitchMap$com$weldenia$shirine2016$PlaylistStatus = new int[PlaylistStatus.values().length];

        try {
            $SwitchMap$com$weldenia$shirine2016$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) { }

        try {
            $SwitchMap$com$weldenia$shirine2016$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) { }

        try {
            $SwitchMap$com$weldenia$shirine2016$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) { }

        $SwitchMap$com$weldenia$shirine2016$PlaybackState = new int[PlaybackState.values().length];

        try {
            $SwitchMap$com$weldenia$shirine2016$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) { }

        try {
            $SwitchMap$com$weldenia$shirine2016$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) { }

        try {
            $SwitchMap$com$weldenia$shirine2016$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) { }

        try {
            $SwitchMap$com$weldenia$shirine2016$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) { }

        $SwitchMap$com$weldenia$shirine2016$RepeatMode = new int[RepeatMode.values().length];

        try {
            $SwitchMap$com$weldenia$shirine2016$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) { }

        try {
            $SwitchMap$com$weldenia$shirine2016$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) { }

        try {
            $SwitchMap$com$weldenia$shirine2016$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) { }
    }
}
