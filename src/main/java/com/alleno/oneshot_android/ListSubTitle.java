/*
 * Holds one int title, set through the constructor's resId argument.
 */
package com.alleno.oneshot_android;

public class ListSubTitle {
    public int title;

    public ListSubTitle(int resId) {
        this.title = resId;
    }
}
