// Stand-in for the Box Android content SDK (com.box.androidsdk.content): a folder of the account.
package com.box.androidsdk.content.models;

import java.util.Date;

public class BoxFolder extends BoxItem {
    public BoxFolder(String id, String name, Date modifiedAt, Long size) {
        super(id, name, modifiedAt, size);
    }
}
