// Stand-in for the Box Android content SDK (com.box.androidsdk.content): its checked error.
package com.box.androidsdk.content;

public class BoxException extends Exception {
    public BoxException(String message) {
        super(message);
    }
}
