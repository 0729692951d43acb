/*
 * Holds one public int field, type, and nothing else.
 */
package com.alleno.oneshot_android;

public class ListNotiType {
    public int type;
}
