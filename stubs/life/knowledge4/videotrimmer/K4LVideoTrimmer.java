/*
 * Stand-in for the K4LVideoTrimmer library, which Maven Central does not serve: controls built in
 * code for where the kept part of a video starts and ends, and buttons to save, share, delete or
 * cancel. Save, share and delete cut the kept part into a new .mp4 file in the destination folder
 * with the isoparser library, and hand its Uri to the trim listener on the main thread.
 */
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

/**
 * Lets the user set the start and end of the part of a video to keep with two seek bars, in
 * milliseconds, moving the other bar so the kept part never exceeds the maximum length, and turns
 * the four buttons into calls on the trim listener. Save, share and delete then cut that part on a
 * new thread and post the new file's Uri, or the error message, back to the main thread. Unlike
 * the library's trimmer, which plays the video in a preview with a thumbnail timeline, this stub
 * shows no picture and reads the length by parsing the file itself.
 */
public class K4LVideoTrimmer extends LinearLayout {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final TextView range;
    private final SeekBar startBar;
    private final SeekBar endBar;
    private String source;
    private String destinationPath;
    private long maxDurationMs = Long.MAX_VALUE;
    private long startMs;
    private long endMs;
    private OnK4LVideoListener videoListener;
    private OnTrimVideoListener trimListener;

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        range = new TextView(context);
        startBar = new SeekBar(context);
        endBar = new SeekBar(context);
        addView(range);
        addView(startBar);
        addView(endBar);
        startBar.setOnSeekBarChangeListener(new BarListener(true));
        endBar.setOnSeekBarChangeListener(new BarListener(false));

        LinearLayout buttons = new LinearLayout(context);
        addView(buttons);
        String[] names = {"Save", "Share", "Delete", "Cancel"};
        for (int i = 0; i < names.length; i++) {
            final int action = i;
            Button button = new Button(context);
            button.setText(names[i]);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAction(action);
                }
            });
            buttons.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * A file path, with or without a scheme. Its length is read once the listeners are set.
     */
    public void setVideoURI(final Uri uri) {
        source = uri.getPath();
        main.post(new Runnable() {
            @Override
            public void run() {
                long durationMs;
                try {
                    durationMs = readDurationMs(source);
                } catch (IOException | RuntimeException e) {
                    trimListener.onError("Can not read the video: " + e.getMessage());
                    return;
                }
                startBar.setMax((int) durationMs);
                endBar.setMax((int) durationMs);
                startBar.setProgress(0);
                endBar.setProgress((int) Math.min(durationMs, maxDurationMs));
                if (videoListener != null) {
                    videoListener.onVideoPrepared();
                }
            }
        });
    }

    public void setMaxDuration(int seconds) {
        maxDurationMs = seconds * 1000L;
    }

    public void setDestinationPath(String folder) {
        destinationPath = folder;
    }

    public void setOnK4LVideoListener(OnK4LVideoListener listener) {
        videoListener = listener;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        trimListener = listener;
    }

    /**
     * Keeps the kept part within the maximum length by moving the other end.
     */
    private class BarListener implements SeekBar.OnSeekBarChangeListener {

        private final boolean isStart;

        BarListener(boolean isStart) {
            this.isStart = isStart;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (isStart) {
                startMs = progress;
                if (endMs - startMs > maxDurationMs) {
                    endBar.setProgress((int) (startMs + maxDurationMs));
                }
            } else {
                endMs = progress;
                if (endMs - startMs > maxDurationMs) {
                    startBar.setProgress((int) (endMs - maxDurationMs));
                }
            }
            range.setText(String.format("%.1f s - %.1f s", startMs / 1000f, endMs / 1000f));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    private void onAction(int action) {
        if (action == 0) {
            trimListener.onSaveToGallery();
        } else if (action == 1) {
            trimListener.onShare();
        } else if (action == 2) {
            trimListener.onDeleteFile();
        } else {
            trimListener.cancelAction();
            return;
        }
        trimListener.onTrimStarted();
        final long start = startMs;
        final long end = endMs;
        new Thread() {
            @Override
            public void run() {
                try {
                    final File result = trim(start, end);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            trimListener.getResult(Uri.fromFile(result));
                        }
                    });
                } catch (final IOException | RuntimeException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            trimListener.onError(e.getMessage());
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * An MP4 file opens with its file type box; isoparser does not end on other data, so that is
     * checked before it parses.
     */
    private static Movie readMovie(String path) throws IOException {
        byte[] head = new byte[8];
        try (FileInputStream in = new FileInputStream(path)) {
            if (in.read(head) != 8 || !new String(head, 4, 4, "ISO-8859-1").equals("ftyp")) {
                throw new IOException("Not an MP4 file");
            }
        }
        return MovieCreator.build(path);
    }

    private static long readDurationMs(String path) throws IOException {
        long durationMs = 0;
        for (Track track : readMovie(path).getTracks()) {
            durationMs = Math.max(durationMs, track.getDuration() * 1000 / track.getTrackMetaData().getTimescale());
            track.close();
        }
        return durationMs;
    }

    /**
     * Cuts each track to the part from start to end. A video track can only begin at a sync
     * sample, so the start moves back to the last one before it, for all tracks alike.
     */
    private File trim(long start, long end) throws IOException {
        if (end <= start) {
            throw new IOException("Nothing to keep");
        }
        Movie movie = readMovie(source);
        List<Track> tracks = movie.getTracks();
        movie.setTracks(new ArrayList<Track>());
        List<double[]> sampleTimes = new ArrayList<>();
        double startTime = start / 1000.0;
        double endTime = end / 1000.0;
        for (Track track : tracks) {
            double[] times = sampleTimes(track);
            sampleTimes.add(times);
            long[] syncSamples = track.getSyncSamples();
            if (syncSamples != null && syncSamples.length > 0) {
                double syncTime = 0;
                for (long sample : syncSamples) {
                    if (times[(int) sample - 1] <= startTime) {
                        syncTime = times[(int) sample - 1];
                    }
                }
                startTime = Math.min(startTime, syncTime);
            }
        }
        for (int i = 0; i < tracks.size(); i++) {
            Track track = tracks.get(i);
            double[] times = sampleTimes.get(i);
            int first = 0;
            while (first < times.length && times[first] < startTime) {
                first++;
            }
            int last = first;
            while (last < times.length && times[last] < endTime) {
                last++;
            }
            if (last > first) {
                movie.addTrack(new CroppedTrack(track, first, last));
            }
        }
        if (movie.getTracks().isEmpty()) {
            throw new IOException("Nothing to keep");
        }
        Container container = new DefaultMp4Builder().build(movie);
        File file = new File(destinationPath, "trim_" + System.currentTimeMillis() + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            container.writeContainer(out.getChannel());
        }
        for (Track track : tracks) {
            track.close();
        }
        return file;
    }

    /**
     * The start time of each sample, in seconds.
     */
    private static double[] sampleTimes(Track track) {
        long[] durations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();
        double[] times = new double[durations.length];
        long time = 0;
        for (int i = 0; i < durations.length; i++) {
            times[i] = time / timescale;
            time += durations[i];
        }
        return times;
    }
}
