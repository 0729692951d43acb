/*
 * Holds one public int field, title, and nothing else.
 */
package com.alleno.oneshot_android;

public class ListShakeToStop {
    public int title;
}
