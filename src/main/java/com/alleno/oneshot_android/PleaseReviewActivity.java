/*
 * Shows a dialog over this activity's layout asking the user to rate the app, and closes the
 * activity once the user answers. Both buttons dismiss the dialog, send an analytics event with
 * category CaptureAfter and action PleaseReview, labelled NextTime or OK, and then call finish.
 * Only the OK button also opens the store page and updates the stored preferences.
 */
package com.alleno.oneshot_android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;

import es.dmoral.prefs.Prefs;

public class PleaseReviewActivity extends AppCompatActivity {

    PleaseReviewActivity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_please_review);

        // Kept so the listeners below can pass the activity where a plain this would mean the
        // listener.
        context = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.go_rate_title);
        builder.setMessage(R.string.go_rate_desc);
        // With cancelling off, the back key and outside taps don't close the dialog, so every exit
        // goes through one of the two buttons and logs its event.
        builder.setCancelable(false);

        builder.setNegativeButton(R.string.next_time, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((SharedApplication) getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("CaptureAfter")
                        .setAction("PleaseReview")
                        .setLabel("NextTime")
                        .build());
                finish();

            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The market scheme asks the device's store app to show this package's details
                // page.
                intent.setData(Uri.parse("market://details?id=com.alleno.oneshot_android"));
                startActivity(intent);
                ((SharedApplication) getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("CaptureAfter")
                        .setAction("PleaseReview")
                        .setLabel("OK")
                        .build());

                // Agreeing to rate resets the "count" preference to 0 and raises "max" to 500.
                Prefs.with(context).writeInt("count", 0);
                Prefs.with(context).writeInt("max", 500);

                finish();

            }
        });
        builder.show();

    }
}
