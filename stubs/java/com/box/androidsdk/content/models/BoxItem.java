// Stand-in for the Box Android content SDK (com.box.androidsdk.content): a file or folder of the account.
package com.box.androidsdk.content.models;

import java.util.Date;

public class BoxItem {
    private final String id;
    private final String name;
    private final Date modifiedAt;
    private final Long size;

    public BoxItem(String id, String name, Date modifiedAt, Long size) {
        this.id = id;
        this.name = name;
        this.modifiedAt = modifiedAt;
        this.size = size;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    public Long getSize() {
        return size;
    }
}
