/*
 * Mirrors a settings screen onto stored boolean preferences. onViewCreated looks up the switches,
 * attaches listeners that write each change to Prefs, then calls invalidateView to load the stored
 * values into the switches. The auto-edit and skip-edit switches are kept mutually exclusive. The
 * on/off switch starts or stops CaptureNoticeService instead of writing a preference.
 */
package com.alleno.oneshot_android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import es.dmoral.prefs.Prefs;

public class SettingFragment extends Fragment {

    Switch enableAudio;
    Switch enableAutoEdit;
    Switch enableShakeToStop;
    Switch enableSkipEdit;
    Switch enableIsOn;
    TextView version;
    Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Cached because every listener below reads it when writing preferences.
        activity = this.getActivity();

        enableSkipEdit = view.findViewById(R.id.skipEdit);
        version = view.findViewById(R.id.version);
        enableAudio = view.findViewById(R.id.enableAudio);
        enableAutoEdit = view.findViewById(R.id.enableAutoEdit);
        enableShakeToStop = view.findViewById(R.id.enableShakeToStop);
        enableIsOn = view.findViewById(R.id.enableIsOn);

        enableAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.with(activity).writeBoolean("audio", isChecked);
            }
        });

        // The preference is written before the skip-edit switch is cleared, so both keys end up
        // consistent through the skip-edit listener.
        enableAutoEdit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.with(activity).writeBoolean("autoEdit", isChecked);
                // Turning auto-edit on unchecks skip-edit, which fires that switch's listener and
                // stores skipEdit as false.
                if (enableSkipEdit.isChecked() && isChecked)
                    enableSkipEdit.setChecked(!isChecked);
                Log.d("log", "autoEdit");
            }
        });

        enableShakeToStop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.with(activity).writeBoolean("shakeToStop", isChecked);
            }
        });

        enableSkipEdit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.with(activity).writeBoolean("skipEdit", isChecked);
                // The mirror of the auto-edit rule: turning skip-edit on clears auto-edit and
                // stores autoEdit as false.
                if (isChecked && enableAutoEdit.isChecked())
                    enableAutoEdit.setChecked(!isChecked);
                Log.d("log", "enableSkipEdit");
            }
        });

        enableIsOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("log", "enableIsOn -" + isChecked);
                // Only user taps start or stop the service, not programmatic setChecked calls
                if (buttonView.isPressed()) {
                    // With no action the intent starts the service; unchecking adds the STOP
                    // action and sends it to the same service.
                    Intent intent = new Intent(getActivity(), CaptureNoticeService.class);
                    if (!isChecked) {
                        intent.setAction("STOP");
                    }
                    activity.startService(intent);
                }
            }
        });

        // Runs after the listeners are attached, so loading each stored value fires its listener
        // and writes the value back. The on/off listener ignores these calls because the switch is
        // not pressed.
        invalidateView();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Defaults apply when a key was never written: shakeToStop, audio and isOn default to true,
     * the two edit options to false. This file only reads isOn and never writes it.
     */
    void invalidateView() {
        activity = this.getActivity();
        boolean shakeToStop = Prefs.with(activity).readBoolean("shakeToStop", true);
        boolean audio = Prefs.with(activity).readBoolean("audio", true);
        boolean autoEdit = Prefs.with(activity).readBoolean("autoEdit", false);
        boolean skipEdit = Prefs.with(activity).readBoolean("skipEdit", false);
        boolean isOn = Prefs.with(activity).readBoolean("isOn", true);

        enableAudio.setChecked(audio);
        enableAutoEdit.setChecked(autoEdit);
        enableShakeToStop.setChecked(shakeToStop);
        // Skip-edit is set after auto-edit, so if both are stored as true, skip-edit wins. Its
        // listener unchecks auto-edit and saves autoEdit as false.
        enableSkipEdit.setChecked(skipEdit);
        enableIsOn.setChecked(isOn);
        version.setText("v.2.1.1_g");
    }
}
