/*
 * Stand-in for the TedPermission library, which Maven Central does not serve: what hears the
 * answer to a permission check.
 */
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
