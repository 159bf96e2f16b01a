/*
 * Holds an owner ItemRegistry, four string fields that start out empty, and a raw ArrayList of
 * items.
 */
package com.weldenia.shirine2016;

import java.util.ArrayList;
import java.util.List;

final class TrackGroup {
    final ItemRegistry owner;

    String label;
    String url;
    String path;
    String note;
    List items;

    private TrackGroup(ItemRegistry owner) {
        this.owner = owner;
        label = "";
        url = "";
        path = "";
        note = "";
        items = new ArrayList();
    }

    /**
     * marker is never read; it only selects this package-visible constructor, which delegates to
     * the private one.
     */
    TrackGroup(ItemRegistry owner, byte marker) {
        this(owner);
    }
}
