/*
 * Records microphone audio in numbered segment files within a 30-second budget, and draws a live
 * level meter and progress bar on a transparent surface. startRecording configures the
 * MediaRecorder for the current segment file and starts a 50 ms countdown. Each tick of that
 * countdown updates the shared rectangles and the smoothed level, then wakes the draw thread,
 * which repaints on each wake-up or after 2.5 s. Pause, resume and restart manage the segment
 * number and the time left, and mergeRecordings joins the segments into one mp4 and deletes them.
 * Creating the surface lays out the geometry and starts the draw thread; destroying it stops
 * recording and releases the recorder.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.welbebex.android.qbook.AppConfig;
import com.welbebex.android.qbook.Playable;
import com.welbebex.android.qbook.events.RecordingFinishedEvent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Audio recording view.
 */
@SuppressLint("ViewConstructor")
public class AudioRecorderView extends SurfaceView
        implements Playable, SurfaceHolder.Callback, Runnable {

    /**
     * Full recording length in ms. onTick measures progress against it, so after a resume the
     * progress bar continues from where the pause left it.
     */
    private static int MAX_DURATION_MS = 30000;

    /**
     * Thread running run(); a new one is started each time the surface is created.
     */
    private Thread drawThread = null;
    private final SurfaceHolder holder;

    /**
     * Surface size in pixels, set in surfaceCreated; run() draws nothing while either value is 0.
     */
    private int surfaceHeight = 0;
    private int surfaceWidth = 0;

    /**
     * Created lazily by startRecording, reset by stopRecording for reuse, and released and set to
     * null when the surface is destroyed.
     */
    public MediaRecorder recorder;
    /**
     * Countdown for the active segment; it stays null until a startRecording gets past its setup.
     */
    private CountDownTimer timer;

    /**
     * Part of every segment name and of the merged file name, so recordings with different ids in
     * the same language keep separate files.
     */
    private final int recordingId;

    private final Paint borderPaint;
    private final Paint strokePaint;
    private final Paint backgroundPaint;
    private final Paint greenPaint;
    private final Paint orangePaint;
    private final Paint redPaint;
    private final Paint brightGreenPaint;
    private final Paint darkOrangePaint;
    private final Paint darkRedPaint;
    private final Paint grayPaint;
    private final Paint darkGreenPaint;
    private final Paint progressPaint;
    /**
     * Width of one meter block, a 48th of the meter width; onTick counts the level in these units.
     */
    private float barStrokeWidth;
    private float progressWidth;
    /**
     * Meter length that the level fraction is scaled to. layoutRects sets it from the track width,
     * and run() overwrites it with the drawn meter width.
     */
    private float waveWidth;
    /**
     * Level shown by the meter, at most 0.99 (0.9 × 1.1). It jumps up to new highs and falls back
     * by 10% of the gap on each tick.
     */
    private float smoothedAmplitude = 0;
    /**
     * Background strip of the progress bar; progressRect shares its left, top and bottom and grows
     * to the right as time passes.
     */
    private final RectF trackRect;
    private final RectF progressRect;
    /**
     * peakRect is the one-block tip of the smoothed level, levelRect spans up to that tip, and
     * peakHoldRect spans the raw level. run() colours blocks from the right edges of the first
     * two.
     */
    private final RectF peakRect;
    private final RectF levelRect;
    private final RectF peakHoldRect;
    /**
     * Countdown time left at the last tick; resumeRecording starts the next segment with it.
     */
    private long remainingMillis = 0;

    /**
     * 1-based number of the segment being recorded, used as the suffix of its file name.
     */
    private int segmentIndex = 1;

    /**
     * Keeps run() looping; it is cleared by surfaceDestroyed, mergeRecordings and the end of the
     * countdown.
     */
    private boolean isRunning = false;

    /**
     * Scales a 950 by 185 reference layout to the surface. For a 950 by 185 surface the track
     * spans x 224 to 890 and y 60 to 79, a block is 670/48 ≈ 13.96 px wide, and waveWidth is 666.
     * The progress bar and the meter bars start with zero width at the left edge.
     */
    private void layoutRects(float width, float height) {
        float left = 224 * width / 950;
        float totalWidth = 670 * width / 950;
        trackRect.left = left;
        progressRect.left = left;
        float top = 60 * height / 185;
        trackRect.top = top;
        progressRect.top = top;
        float bottom = 79 * height / 185;
        trackRect.bottom = bottom;
        progressRect.bottom = bottom;
        trackRect.right = 890 * width / 950;
        progressRect.right = left;

        int meterTop = Math.round(height * 0.35f);
        int meterHeight = Math.round(height * 0.07f);
        int meterBottom = meterTop + meterHeight;
        float blockWidth = totalWidth / 48;
        barStrokeWidth = blockWidth;
        waveWidth = (trackRect.right - left);

        strokePaint.setStrokeWidth(barStrokeWidth);

        peakRect.left = left;
        peakRect.top = meterHeight;
        peakRect.right = peakRect.left;
        peakRect.bottom = meterBottom;
        levelRect.left = left;
        levelRect.top = meterHeight;
        levelRect.right = left;
        levelRect.bottom = meterBottom;
        peakHoldRect.left = left;
        peakHoldRect.top = meterHeight;
        peakHoldRect.right = left;
        peakHoldRect.bottom = meterBottom;
    }

    /**
     * recordingId goes into the file names. The context must be an Activity, since it is cast to
     * one.
     */
    public AudioRecorderView(Context context, int recordingId) {
        super(context);
        // Placed above the window with a translucent format, so only what run() draws covers the
        // page; run() clears each frame to transparent.
        setZOrderOnTop(true);
        Activity activity = (Activity) context;
        this.recordingId = recordingId;

        holder = getHolder();
        holder.setFormat(PixelFormat.TRANSLUCENT);
        // Registers surfaceCreated and surfaceDestroyed, which start and stop the draw thread and
        // the recorder.
        holder.addCallback(this);

        borderPaint = new Paint();
        strokePaint = new Paint();
        backgroundPaint = new Paint();
        greenPaint = new Paint();
        orangePaint = new Paint();
        redPaint  = new Paint();
        brightGreenPaint = new Paint();
        darkOrangePaint = new Paint();
        darkRedPaint = new Paint();
        grayPaint = new Paint();
        darkGreenPaint = new Paint();
        progressPaint = new Paint();


        Path progressPath = new Path();

        trackRect = new RectF();
        progressRect = new RectF();
        peakRect = new RectF();
        levelRect = new RectF();
        peakHoldRect = new RectF();

        initPaints();
    }

    /**
     * Sets up the colours: a base colour plus a brighter or darker variant for the green, orange
     * and red blocks, gray for blocks past the peak, and a pale track with a black progress fill.
     */
    private void initPaints() {
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStrokeWidth(3);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        strokePaint.setColor(Color.BLACK);
        strokePaint.setStrokeWidth(5);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        backgroundPaint.setColor(Color.argb(255, 235, 255, 213));
        backgroundPaint.setStyle(Paint.Style.FILL);

        progressPaint.setColor(Color.BLACK);
        progressPaint.setStyle(Paint.Style.FILL);

        greenPaint.setColor(Color.GREEN);
        greenPaint.setStyle(Paint.Style.FILL);

        grayPaint.setColor(Color.GRAY);
        grayPaint.setStyle(Paint.Style.FILL);

        brightGreenPaint.setColor(Color.argb(255, 0, 185, 0));
        brightGreenPaint.setStyle(Paint.Style.FILL);

        orangePaint.setColor(Color.argb(255, 255, 146, 0));
        orangePaint.setStyle(Paint.Style.FILL);

        darkOrangePaint.setColor(Color.argb(255, 199, 114, 0));
        darkOrangePaint.setStyle(Paint.Style.FILL);

        redPaint.setColor(Color.RED);
        redPaint.setStyle(Paint.Style.FILL);

        darkRedPaint.setColor(Color.argb(255, 203, 0, 0));
        darkRedPaint.setStyle(Paint.Style.FILL);

        darkGreenPaint.setColor(Color.argb(255, 0, 102, 0));
        darkGreenPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Returns the path of the current segment: <external files
     * dir>/recording/recording_<language>_<recordingId>_<segmentIndex>.mp4. The language comes
     * from the Main.CurrentLanguage preference, or from AppConfig's default. The folder is created
     * when missing.
     */
    private File getRecordingAudioFile() {
        String path = getContext().getExternalFilesDir(null).getAbsolutePath();
        File collectorDir = new File(path + "/recording/");
        if (!collectorDir.exists())
            collectorDir.mkdirs();

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        String lang = prefs.getString("Main.CurrentLanguage", AppConfig.getInstance().getDefaultLanguage());
        File audioFile =
                new File(collectorDir, "recording_" + lang + "_" + this.recordingId + "_" +
                        this.segmentIndex + ".mp4");
        return audioFile;
    }

    /**
     * notify needs the holder's monitor. It wakes run() from its wait, so a tick is drawn at once
     * instead of after the 2.5 s timeout.
     */
    private void wakeDrawer() {
        synchronized (holder) {
            holder.notify();
        }
    }

    /**
     * Deletes segments 1, 2, … up to 50 and stops at the first missing number, so numbering must
     * have no gaps. The merged file has no segment suffix and is left in place.
     */
    private void deleteRecordingFiles() {
        String path = getContext().getExternalFilesDir(null).getAbsolutePath();
        File recordingDir = new File(path + "/recording/");
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        String lang = prefs.getString("Main.CurrentLanguage", AppConfig.getInstance().getDefaultLanguage());
        if (recordingDir.exists()) {
            for (int i = 1; i <= 50; i++) {
                File audioFile =
                        new File(recordingDir, "recording_" + lang + "_" + this.recordingId + "_" +
                                i + ".mp4");
                if (!audioFile.exists())
                    break;
                audioFile.delete();
            }
        }
    }

    /**
     * Must be called while holding the holder's monitor, as run() does; wait releases that monitor
     * so wakeDrawer can notify. An interrupt is only logged.
     */
    private void waitForFrame() {
        try {
            holder.wait(2500L);
        } catch (InterruptedException e) {
            Log.e("AudioRecorderView", e.getMessage());
        }
    }

    /**
     * Joins segments 1..N in order into recording_<language>_<recordingId>.mp4. Audio and video
     * tracks are appended separately. Returns false when merging failed; the segments are then kept.
     */
    public boolean mergeRecordings() {
        // run() leaves its loop after its current pass; only surfaceCreated sets the flag back to
        // true.
        isRunning = false; // 一回描画ルーチンを止めてみる
        try {
            String path = getContext().getExternalFilesDir(null).getAbsolutePath();
            File recordingDir = new File(path + "/recording/");
            List<Movie> segments = new ArrayList<>();
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
            String lang = prefs.getString("Main.CurrentLanguage", AppConfig.getInstance().getDefaultLanguage());
            if (recordingDir.exists()) {
                // Reads segments in number order up to the first gap, so they are joined in the
                // order they were recorded.
                for (int i = 1; i <= 50; i++) {
                    File audioFile =
                            new File(recordingDir, "recording_" + lang + "_" + this.recordingId + "_" +
                                    i + ".mp4");
                    if (!audioFile.exists())
                        break;

                    Log.i("APP_I", audioFile.getPath());
                    Log.i("APP_I", audioFile.getAbsolutePath());
                    // Parsing a segment may throw; the catch below then returns false and keeps
                    // every segment file.
                    Movie segment = MovieCreator.build(audioFile.getPath());
                    segments.add(segment);
                }
            }
            // With no segments nothing is written, and the method still returns true.
            if (segments.size() > 0) {
                List<Track> videoTracks = new LinkedList<Track>();
                List<Track> audioTracks = new LinkedList<Track>();
                for (Movie m : segments) {
                    for (Track t : m.getTracks()) {
                        // Tracks are sorted by handler type; tracks with any other handler are
                        // left out.
                        if (t.getHandler().equals("soun")) {
                            audioTracks.add(t);
                        }
                        if (t.getHandler().equals("vide")) {
                            videoTracks.add(t);
                        }
                    }
                }

                Movie result = new Movie();
                if (audioTracks.size() > 0) {
                    // AppendTrack plays the given tracks one after another, so the audio of all
                    // segments becomes one continuous track.
                    result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                }
                if (videoTracks.size() > 0) {
                    result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                }

                File mergeFile =
                        new File(recordingDir, "recording_" + lang + "_" + this.recordingId + ".mp4");
                Container out = new DefaultMp4Builder().build(result);
                FileChannel fc = new RandomAccessFile(mergeFile, "rw").getChannel();
                out.writeContainer(fc);
                fc.close();
            }
        } catch (IOException | RuntimeException e) {
            // A short or broken segment fails to parse with a RuntimeException as well.
            e.printStackTrace();
            return false;
        }

        // Reached only after a successful write, or when there were no segments.
        deleteRecordingFiles();
        return true;
    }

    /**
     * duration is the countdown length in ms: a full take passes MAX_DURATION_MS + 100, and a
     * resumed one passes the time left at the pause.
     */
    public void startRecording(long duration) {
        File audioFile = getRecordingAudioFile();

        if (this.recorder == null) {
            // 構成
            this.recorder = new MediaRecorder();
        }

        // コーデックやファイル保存場所など
        try {
            // MediaRecorder needs this order: source, then output format, then encoder and file,
            // then prepare and start. The reset() in stopRecording returns the recorder to a state
            // where it can be configured again.
            this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // 44.1 kHz AAC at 192 kbit/s in an MPEG-4 container, matching the .mp4 segment name.
            this.recorder.setAudioSamplingRate(44100);
            this.recorder.setAudioEncodingBitRate(192000);
            this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            this.recorder.setOutputFile(audioFile.getAbsolutePath());

            this.recorder.prepare();
            this.recorder.start();
            Log.i("APP_I", "Set Can Stop True 3");
        } catch (Exception e) {
            // Nothing is recording, so the countdown below does not start.
            Log.e("AudioRecorderView", "Error: " + e.getMessage());
            return;
        }

        // 30秒録音か 指定されたミリ秒の長さ
        // タイマーでカウント
        this.timer = new CountDownTimer(duration, 50) {
            // When time runs out, stops the drawing loop and posts RecordingFinishedEvent on the
            // AppConfig event bus.
            public void onFinish() {
                isRunning = false;
                AppConfig.getEventBus().post(new RecordingFinishedEvent());
            }

            public void onTick(long millisUntilFinished) {
                remainingMillis = millisUntilFinished;
                // Elapsed time is measured against the full 30 s. Example: 12000 ms left gives
                // 18000 ms elapsed, which is 60% of the track width.
                float elapsed = AudioRecorderView.MAX_DURATION_MS - millisUntilFinished;
                progressWidth = elapsed * (trackRect.right - trackRect.left) / AudioRecorderView.MAX_DURATION_MS;
                progressRect.right = trackRect.left + progressWidth;
                // getMaxAmplitude gives the peak since the previous call, 0 to 32767, so this is a
                // 0..1 fraction of the 16-bit range.
                float latestLevel = (float) recorder.getMaxAmplitude() / 32768f;

                if (latestLevel < 0.02f) {
                    latestLevel = 0.02f;
                } else if (latestLevel > 0.9f) {
                    latestLevel = 0.9f;
                }

                float latestLevelPre = latestLevel;
                // Only the rising comparison uses the 1.1 boost; the decay pulls towards the
                // unboosted level. Example: smoothed 0.5 and new level 0.2 give 0.22 < 0.5, so the
                // level becomes 0.5 − 0.3 × 0.1 = 0.47.
                latestLevel = latestLevel * 1.1f;

                if (latestLevel > smoothedAmplitude) {
                    // 上昇中
                    smoothedAmplitude = latestLevel;
                } else {
                    // 下降中
                    smoothedAmplitude = smoothedAmplitude - ((smoothedAmplitude - latestLevelPre) * 0.1f);
                }

                // Rounds the level to whole blocks. With waveWidth 666 and a 13.96 px block, a
                // level of 0.47 gives round(22.4) = 22, so the level ends 22 block widths right of
                // its left edge.
                int blocks = Math.round((waveWidth * smoothedAmplitude) / barStrokeWidth);
                levelRect.right = Math.round(levelRect.left + ((blocks) * barStrokeWidth));

                // The peak marker is the last block of the smoothed level.
                peakRect.right = levelRect.right;
                peakRect.left = levelRect.right - barStrokeWidth;

                // The raw level, in whole blocks, sets the width of peakHoldRect.
                int blocks2 = Math.round((waveWidth * latestLevelPre) / barStrokeWidth);
                peakHoldRect.right = Math.round(peakHoldRect.left + ((blocks2) * barStrokeWidth));

                wakeDrawer();
            }
        }.start();
    }

    /**
     * Stopping finalises the current segment file; remainingMillis keeps the time left for
     * resumeRecording.
     */
    public void pauseRecording() {
        stopRecording();
    }

    public void resumeRecording() {
        // A new segment number keeps the paused segment, and the new take gets its own file.
        segmentIndex += 1;
        // 30秒の所から残り秒数分から録音
        startRecording(remainingMillis);
    }

    /**
     * Deletes this recording's segments and starts over at segment 1 with the full length plus 100
     * ms.
     */
    public void restartRecording() {
        deleteRecordingFiles();
        // セグメントのカウンタを初期化
        segmentIndex = 1;
        // 録音開始
        startRecording(AudioRecorderView.MAX_DURATION_MS + 100);
    }

    /**
     * Works with no recording running, because both the timer and the recorder are checked for
     * null.
     */
    public void stopRecording() {
        // timer is set only by a startRecording that started, and the recorder is gone once the
        // surface was destroyed.
        if (timer != null)
            timer.cancel();
        if (this.recorder == null)
            return;

        try {
            // stop() throws when the recorder is not recording or has received no data. The error
            // is logged, and reset() still runs so the recorder can be configured again.
            this.recorder.stop();
        } catch (Exception e) {
            Log.w("AudioRecorderView", "Error: " + e.toString());
        }
        this.recorder.reset();
    }

    //-----------------------------------------------------
    // SurfaceHolder.Callbackインターフェイスの実装

    /* Surfaceが初めて作成された時 */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Surface size from its frame, used to lay out the rectangles before the draw thread
        // starts.
        surfaceHeight = holder.getSurfaceFrame().bottom - holder.getSurfaceFrame().top;
        surfaceWidth = holder.getSurfaceFrame().right - holder.getSurfaceFrame().left;

        layoutRects(surfaceWidth, surfaceHeight);

        // Set before the thread starts so that run() enters its loop.
        isRunning = true;
        drawThread = new Thread(this);
        drawThread.start(); //描画処理実行
    }

    /* サーフェイスが変更された時 */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /* Surfaceが解放される時 */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // run() leaves its loop after its current pass.
        isRunning = false; // 無限ループ終了フラグ
        stopRecording(); // 録音ストップ
        // Releases the recorder's native resources; startRecording makes a new one after this.
        if (this.recorder != null)
            this.recorder.release(); // メモリ開放
        this.recorder = null;
    }

    //-----------------------------------------------------
    // Runnableインターフェイスを実装

    /* 非UIスレッドでの処理内容 */
    @Override
    public void run() {
        // Each pass holds the holder's monitor and draws a frame when the surface is valid and its
        // size is known. It then waits up to 2.5 s or until a tick calls notify.
        while (isRunning) {
            synchronized (holder) {
                if (this.holder != null && this.holder.getSurface().isValid()) {
                    Canvas canvas = this.holder.lockCanvas();
                    if (canvas != null && surfaceWidth > 0 && surfaceHeight > 0) {
                        // 一旦空に
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                        // 座標は整数で計算する
                        float left = 224 * surfaceWidth / 950;
                        // The meter uses its own geometry: the 950 by 185 reference gives x from
                        // 224 over a width of 678, and y from 100 to 128, split into 48 block
                        // slots.
                        float top = 100 * surfaceHeight / 185;
                        float bottom = 28 * surfaceHeight / 185 + top;
                        float meterWidth = 678 * surfaceWidth / 950;
                        float blockWidth = meterWidth / 48;
                        // Replaces the waveWidth from layoutRects with the drawn meter width, so
                        // later ticks scale the level to 678 reference units instead of 666.
                        waveWidth = Math.round(left + meterWidth - left);
                        strokePaint.setStrokeWidth(barStrokeWidth);

                        // 緑の区間（ピークより右はグレー、レベル内は濃い色）
                        for (int i = 0; i < 28; i+=2) {
                            RectF r = new RectF();
                            r.left = left + (i * blockWidth);
                            r.top = top;
                            r.right = r.left + blockWidth;
                            r.bottom = bottom;

                            Paint p;
                            if (r.right > peakRect.right) {
                                p = grayPaint;
                            } else if (r.left > levelRect.left && r.right < levelRect.right) {
                                p = brightGreenPaint;
                            } else {
                                p = greenPaint;
                            }

                            canvas.drawRect(r, p);
                        }

                        // オレンジの区間
                        for (int i = 28; i < 32; i+=2) {
                            RectF r = new RectF();
                            r.left = left + (i * blockWidth);
                            r.top = top;
                            r.right = r.left + blockWidth;
                            r.bottom = bottom;

                            Paint p;
                            if (r.right > peakRect.right) {
                                p = grayPaint;
                            } else if (r.left > levelRect.left && r.right < levelRect.right) {
                                p = darkOrangePaint;
                            } else {
                                p = orangePaint;
                            }

                            canvas.drawRect(r, p);
                        }

                        // 赤の区間
                        for (int i = 32; i < 48; i+=2) {
                            RectF r = new RectF();
                            r.left = left + (i * blockWidth);
                            r.top = top;
                            r.right = r.left + blockWidth;
                            r.bottom = bottom;

                            Paint p;
                            if (r.right > peakRect.right) {
                                p = grayPaint;
                            } else if (r.left > levelRect.left && r.right < levelRect.right) {
                                p = darkRedPaint;
                            } else {
                                p = redPaint;
                            }

                            canvas.drawRect(r, p);
                        }

                        // 背景帯
                        canvas.drawRect(this.trackRect, backgroundPaint);

                        // 背景帯の上に黒塗りして進捗を出す
                        canvas.drawRect(this.progressRect, this.progressPaint);

                        this.holder.unlockCanvasAndPost(canvas);
                    }

                    // ちょっと待つ
                    waitForFrame();
                }
            }

        }
    }
}
