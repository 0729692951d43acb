/*
 * Stand-in for the TedPermission library, which Maven Central does not serve. check() reports
 * granted at once when every permission is granted already; otherwise it asks the system for the
 * missing ones through the activity it was given, by a fragment without a view that hears the
 * answer, and reports granted, or denied with the refused ones after showing the denied message.
 */
package com.gun0912.tedpermission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class TedPermission {

    private static final int REQUEST_CODE = 2000;

    private final Context context;
    private PermissionListener listener;
    private String deniedMessage;
    private String[] permissions = new String[0];

    private TedPermission(Context context) {
        this.context = context;
    }

    public static TedPermission with(Context context) {
        return new TedPermission(context);
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setDeniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void check() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.request = this;
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                .add(fragment, "TedPermission").commitNow();
        fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    private void onResult(String[] asked, int[] results) {
        ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < asked.length; i++) {
            if (i >= results.length || results[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(asked[i]);
            }
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        if (deniedMessage != null) {
            new AlertDialog.Builder(context).setMessage(deniedMessage)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
        listener.onPermissionDenied(denied);
    }

    /**
     * Hears the system's answer for the activity, then takes itself away.
     */
    public static class RequestFragment extends Fragment {

        TedPermission request;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE || request == null) {
                return;
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            request.onResult(permissions, grantResults);
        }
    }
}
