/*
 * Ways a playlist can be loaded; AUTOMATIC is the only one.
 */
package com.weldenia.shirine2016;

public enum PlaylistLoadMode {
    AUTOMATIC
}
