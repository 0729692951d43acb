/*
 * Switches a record screen between its idle state, which shows the record button, and its
 * recording state, which shows the stop button and a recording indicator. Record launches
 * RecordActivity for consent, and stop sends a STOP action to RecordService. Each click sets
 * isRecording at once and redraws. Because the real outcome is decided elsewhere, the flag is
 * reloaded from RecordService.recordingStatus when the view is created and on every resume.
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

public class RecordFragment extends Fragment {

    boolean isRecording;

    View stop;
    View recording;
    View record;
    Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_record, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        isRecording = RecordService.recordingStatus;

        recording = view.findViewById(R.id.recording);
        //first case = if not recording
        record = view.findViewById(R.id.record);
        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("log", "will start record activity");
                Intent intent = new Intent(getActivity(), RecordActivity.class);
                startActivity(intent);
                // Set before consent is given; if the user refuses, onResume resets it from the
                // service's status.
                isRecording = true;
                invalidateView();
            }
        });

        //case recording
        stop = view.findViewById(R.id.stop);
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, RecordService.class);
                intent.setAction("STOP");
                activity.startService(intent);
                isRecording = false;
                invalidateView();
            }
        });
        invalidateView();
    }

    /**
     * Exactly one of record and stop is visible. The indicator uses INVISIBLE rather than GONE so
     * it keeps its space in the layout.
     */
    private void invalidateView() {
        if (isRecording) {
            stop.setVisibility(View.VISIBLE);
            record.setVisibility(View.GONE);
            recording.setVisibility(View.VISIBLE);
        } else {
            stop.setVisibility(View.GONE);
            record.setVisibility(View.VISIBLE);
            recording.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // stop is only assigned in onViewCreated, so this skips the refresh when no view is bound
        // yet.
        if (stop != null) {
            //recording status may have changed while paused
            isRecording = RecordService.recordingStatus;
            invalidateView();

        }
    }


}
