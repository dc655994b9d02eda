/*
 * Holds shared defaults: a web resources folder name and the remote and local listening ports.
 */
package com.ixterel;

public final class CONSTANTS {
    public static final String WEBSERVER_RESOURCES_NAME = "www";
    public static final int DEFAULT_REMOTE_LISTENING_PORT = 80;
    public static final int DEFAULT_LOCAL_LISTENING_PORT = 1986;
}
