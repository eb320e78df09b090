/*
 * Shared string keys: the platform connectivity-change broadcast action and labels for connection
 * states.
 */
package com.sollarix.receiver;

public class Constants {
    public static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String CONNECT_TO_WIFI = "WIFI";
    public static final String CONNECT_TO_MOBILE = "MOBILE";
    public static final String NOT_CONNECT = "NOT_CONNECT";

}
