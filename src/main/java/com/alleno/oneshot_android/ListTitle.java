/*
 * Holds one int title, set through the constructor's resId argument.
 */
package com.alleno.oneshot_android;

public class ListTitle {
    public int title;

    public ListTitle(int resId) {
        this.title = resId;
    }
}
