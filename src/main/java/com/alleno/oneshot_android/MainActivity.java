/*
 * Hosts a three-page ViewPager for capture, record and settings, kept in step with a bottom
 * navigation bar in both directions. If neither storage write nor audio record permission is
 * denied, it restarts CaptureNoticeService and shows the pages. Otherwise it shows a permission
 * group whose start button requests the permissions and then updates the screen. On create it also
 * requests ad consent info, and on resume it forwards onResume to each page. Back returns to the
 * first page before leaving the activity.
 */
package com.alleno.oneshot_android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.Group;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    MainActivity context;
    BottomNavigationView bottomNavi;

    /**
     * Shown in place of the pager and navigation bar while either required permission is denied.
     */
    Group permissionLayout;
    TextView permission_string0;
    TextView permission_string1;
    TextView permission_string2;
    Button start;


    ViewPager viewPager;
    ViewPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = MainActivity.this;

        setContentView(R.layout.activity_main);

        bottomNavi = findViewById(R.id.bottomNavi);

        permissionLayout = findViewById(R.id.permissionLayout);
        permission_string0 = findViewById(R.id.permission_string0);
        permission_string1 = findViewById(R.id.permission_string1);
        permission_string2 = findViewById(R.id.permission_string2);
        start = findViewById(R.id.start);

        viewPager = findViewById(R.id.viewPager);
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Fragment order fixes the page indices: 0 capture, 1 record, 2 settings. The navigation
        // listener and onPageSelected both depend on this order.
        adapter.addFragment(new CaptureFragment());
        adapter.addFragment(new RecordFragment());
        adapter.addFragment(new SettingFragment());

        viewPager.setAdapter(adapter);

        int storagePermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int recordPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO);

        // The service starts only if neither permission is denied, the same test invalidateView
        // uses.
        if (storagePermission != PackageManager.PERMISSION_DENIED &&
                recordPermission != PackageManager.PERMISSION_DENIED) {
            startCaptureService();
        }

        bottomNavi.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Maps a menu id to its page. An unknown id returns false, so that item is not
                // marked selected.
                if (R.id.capture == item.getItemId()) {
                    viewPager.setCurrentItem(0, true);
                    return true;
                } else if (R.id.record == item.getItemId()) {
                    viewPager.setCurrentItem(1, true);
                    return true;
                } else if (R.id.setting == item.getItemId()) {
                    viewPager.setCurrentItem(2, true);
                    return true;
                }
                return false;
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Assumes menu item i is page i, so swiping keeps the bar in step.
                bottomNavi.getMenu().getItem(i).setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Decides once the listeners are set whether the pages or the permission group are shown.
        invalidateView();

        ((SharedApplication) getApplication()).getDefaultTracker().setScreenName("MainActivity");
        ((SharedApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());

        ConsentInformation consentInformation = ConsentInformation.getInstance(MainActivity.this);
        String[] publisherIds = {"pub-0000000000000000"};
        // Both callbacks only log the result, so nothing else in this class depends on the consent
        // status.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                Log.d("log", "onConsentInfoUpdated-" + consentStatus.toString());
            }
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.d("log", "onFailedToUpdateConsentInfo-" + errorDescription);
            }
        });
    }


    /**
     * Shows either the pages with the navigation bar or the permission group, never both. It runs
     * on create and after each permission result.
     */
    private void invalidateView() {
        int storagePermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int recordPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO);

        if (storagePermission != PackageManager.PERMISSION_DENIED &&
                recordPermission != PackageManager.PERMISSION_DENIED) {
            bottomNavi.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            permissionLayout.setVisibility(View.GONE);
        } else {
            bottomNavi.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops and then starts the service so a running instance restarts, as a foreground service on
     * Android O and later.
     */
    private void startCaptureService() {
        Intent intent = new Intent(context, CaptureNoticeService.class);
        context.stopService(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Requests the four listed permissions. Granted leads to refreshing the screen and starting
     * the service. Denied leads to refreshing the screen and a toast listing the denied
     * permissions.
     */
    public void clickStart(View view) {
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                invalidateView();
                startCaptureService();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                invalidateView();
                Toast.makeText(MainActivity.this, "Permission Denied\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
            }

        };

        TedPermission.with(this)
                .setPermissionListener(permissionListener)
                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();
    }

    /**
     * Calls onResume on each fragment the adapter returns, every time the activity resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.getItem(i).onResume();
        }
    }

    /**
     * Back from any page other than 0 switches to page 0. Only on page 0 does the activity handle
     * back normally.
     */
    @Override
    public void onBackPressed() {
        if (viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            viewPager.setCurrentItem(0, true);
        }

    }
}
