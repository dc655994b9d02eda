// Stand-in for the Box Android content SDK (com.box.androidsdk.content): the items of a folder listing.
package com.box.androidsdk.content.models;

import java.util.Iterator;
import java.util.List;

public class BoxIteratorItems implements Iterable<BoxItem> {
    private final List<BoxItem> items;

    public BoxIteratorItems(List<BoxItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    @Override
    public Iterator<BoxItem> iterator() {
        return items.iterator();
    }
}
