/*
 * Runs a head-motion rhythm game on a SurfaceView. A fixed chart of timed notes scrolls toward a
 * drum circle, and the player answers each note with a nod or a shake, read from rotation-vector,
 * gyroscope and acceleration sensors. Sensor callbacks fill a shared motion window with
 * orientation ranges and per-axis peaks. Each frame, the render thread's update step reads that
 * window to classify a gesture, judges it against the nearest open note, expires missed notes and
 * moves between the intro, playing and game-over phases, then draws the frame. A nested
 * synthesizer streams a looping backing track on its own thread and starts a short-lived thread
 * for each sound effect.
 */
package com.obnevio.rokid.kineticfruit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * The view acts as its own surface callback, render loop and sensor listener. The host must
 * forward resume, pause and key events through onHostResume, onHostPause and handleKeyDown,
 * because sensors are registered only from onHostResume.
 */
public final class HeadBeatView extends SurfaceView implements SurfaceHolder.Callback, Runnable, SensorEventListener {
    private static final String TAG = "HeadBeat";

    /**
     * A round lasts 46 seconds of song time; gameTime is the countdown derived from it each frame.
     */
    private static final float ROUND_SECONDS = 46.0f;
    private static final float BPM = 96.0f;
    /**
     * At 96 BPM this is 60 / 96 = 0.625 s per beat. Both the chart spacing and the backing-track
     * tempo are built from it.
     */
    private static final float BEAT_SECONDS = 60.0f / BPM;
    /**
     * A note appears at the right end of the lane this many seconds before its time and reaches
     * the drum circle exactly at its time.
     */
    private static final float NOTE_TRAVEL_SECONDS = 2.45f;
    /**
     * A hit within 0.13 s of the note time scores as perfect. A hit within 0.30 s scores as good.
     * A note still open 0.30 s after its time is missed.
     */
    private static final float HIT_WINDOW_PERFECT = 0.13f;
    private static final float HIT_WINDOW_GOOD = 0.30f;
    /**
     * After a judged gesture, further gestures are ignored for 0.28 s, so the tail of one swing
     * cannot be judged against the next note.
     */
    private static final float ACTION_COOLDOWN = 0.28f;
    private static final float TWO_PI = 6.2831855f;

    private enum Phase { INTRO, PLAYING, GAME_OVER }

    /**
     * Each move carries the label drawn on its note token and on the large prompt, a hint line
     * shown under the prompt, and a tint for both. The chart uses only NOD, SHAKE and STEADY.
     */
    private enum Move {
        NOD("\u549a", "\u70b9\u5934", Color.rgb(0, 255, 136)),
        SHAKE("\u5494", "\u6447\u5934", Color.rgb(0, 220, 255)),
        LEFT("\u5de6\u6b6a", "\u5411\u5de6\u4e00\u6b6a", Color.rgb(235, 255, 112)),
        RIGHT("\u53f3\u6b6a", "\u5411\u53f3\u4e00\u6b6a", Color.rgb(235, 255, 112)),
        STEADY("\u7a33", "\u522b\u52a8", Color.rgb(235, 255, 112));

        final String label;
        final String hint;
        final int color;

        Move(String label, String hint, int color) {
            this.label = label;
            this.hint = hint;
            this.color = color;
        }
    }

    /**
     * Time is in song seconds. The judged flag is set once a note is hit or missed. Because the
     * chart array is built once and reused, startRound clears every flag.
     */
    private static final class Note {
        final float time;
        final Move move;
        boolean judged;

        Note(float time, Move move) {
            this.time = time;
            this.move = move;
        }
    }

    /**
     * Shape paint and text paint are reconfigured by each draw helper, so no helper may rely on a
     * style, width or color left by the previous one.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private final Random random = new Random(9);
    private final BeatAudio audio = new BeatAudio();
    private final Note[] chart = buildChart();
    /**
     * Scratch buffers are reused on every rotation event to avoid allocating per sample.
     */
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];

    private final SurfaceHolder surfaceHolder;
    private final SensorManager sensorManager;
    private final Sensor rotationSensor;
    private final Sensor gyroSensor;
    private final Sensor linearAccelSensor;
    private final SharedPreferences prefs;

    private Thread renderThread;
    /**
     * Written by surfaceDestroyed and polled by the render loop on another thread, so it is
     * volatile to make the stop request visible.
     */
    private volatile boolean running;
    private int viewWidth = 480;
    private int viewHeight = 640;
    private float fps;
    /**
     * Guards registerSensors and unregisterSensors so repeated resume or pause calls do not
     * double-register or double-unregister.
     */
    private boolean sensorsActive;
    /**
     * Stays false until a neutral pose exists. The first rotation event captures one, and
     * recalibrate can replace it.
     */
    private boolean calibrated;
    private boolean loggedRotation;
    private boolean loggedGyro;
    private boolean loggedAccel;

    /**
     * Latest absolute orientation in radians from SensorManager.getOrientation: azimuth, pitch,
     * roll.
     */
    private float yaw;
    private float pitch;
    private float roll;
    /**
     * The pose that counts as "head centered"; deltas are measured against it.
     */
    private float neutralYaw;
    private float neutralPitch;
    private float neutralRoll;
    /**
     * Current offsets from the neutral pose. Yaw and roll are wrapped into [-π, π] by angleDelta.
     */
    private float computedYawDelta;
    private float computedPitchDelta;
    private float computedRollDelta;
    /**
     * Extremes of the deltas since the last resetMotionWindow. Reset seeds them to the current
     * delta, so max minus min measures only the swing made inside the current window.
     */
    private float minPitchDelta;
    private float maxPitchDelta;
    private float minRollDelta;
    private float maxRollDelta;
    private float minYawDelta;
    private float maxYawDelta;
    /**
     * Largest absolute angular rate per gyro axis and overall (rad/s), and largest acceleration
     * magnitude, seen inside the current window.
     */
    private float currentGyroPeak;
    private float currentGyroXPeak;
    private float currentGyroZPeak;
    private float currentGyroYPeak;
    private float currentAccelPeak;
    /**
     * Seconds since the window was last reset. Windows older than 0.46 s with no recognized
     * gesture are discarded by update.
     */
    private float motionWindowTimer;
    /**
     * Zero until the first gyro event arrives; that first event only seeds it.
     */
    private long lastGyroNs;
    private float firstAnyGestureAt = -1f;
    private float expectedGestureAt = -1f;
    /**
     * Song time of the last strong movement, which blocks steady notes. Starting at -100 means a
     * steady note early in the round is never blocked by stale motion.
     */
    private float lastMovementAt = -100f;

    private Phase phase = Phase.INTRO;
    private float introTimer = 2.6f;
    private float songTime;
    private float gameTime = ROUND_SECONDS;
    private float beatTime;
    private float beatDuration = 0.9f;
    private int score;
    private int bestScore;
    private int combo;
    private int lives = 5;
    /**
     * Seconds left before another gesture can be judged; counts down to zero in update.
     */
    private float actionCooldown;
    private Move currentMove = Move.NOD;
    private Move lastCommandMove = Move.STEADY;
    private String judgeText = "";
    private String toastText = "";
    private int judgeColor = Color.rgb(0, 255, 136);
    /**
     * Seconds left to show the judgement text and the toast. The drawing code fades each one over
     * its last fraction of a second.
     */
    private float judgeFlash;
    private float toastFlash;
    private float titlePulse;

    /**
     * Picks one sensor for each role, trying the first type named and falling back to the second.
     * Loads the stored best score and logs which sensors were found.
     */
    public HeadBeatView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Order matters: game rotation vector is tried before rotation vector, uncalibrated
        // gyroscope before gyroscope, and linear acceleration before the raw accelerometer.
        rotationSensor = firstSensor(Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_ROTATION_VECTOR);
        gyroSensor = firstSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED, Sensor.TYPE_GYROSCOPE);
        linearAccelSensor = firstSensor(Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ACCELEROMETER);
        prefs = context.getSharedPreferences("head-beat", Context.MODE_PRIVATE);
        bestScore = prefs.getInt("best", 0);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setSubpixelText(true);
        Log.i(TAG, "Boot sensors rotation=" + sensorName(rotationSensor)
                + " gyro=" + sensorName(gyroSensor) + " accel=" + sensorName(linearAccelSensor));
    }

    /**
     * Returns the first default sensor available among the given types, in argument order. Returns
     * null when none exists or when there is no sensor manager; every caller null-checks the
     * result.
     */
    private Sensor firstSensor(int... types) {
        if (sensorManager == null) return null;
        for (int type : types) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null) return sensor;
        }
        return null;
    }

    private static String sensorName(Sensor sensor) {
        return sensor == null ? "missing" : sensor.getName();
    }

    /**
     * Starting the music is a no-op if surfaceCreated already started it. Requesting focus lets
     * the view receive the key presses the host forwards.
     */
    public void onHostResume() {
        registerSensors();
        audio.startMusic();
        requestFocus();
    }

    public void onHostPause() {
        audio.stopMusic();
        unregisterSensors();
    }

    /**
     * Enter, D-pad center, space and volume-up act like a tap. Volume-down re-centers the head
     * pose and shows a toast. Any other key returns false so the host can handle it.
     */
    public boolean handleKeyDown(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_SPACE
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            handlePrimaryAction();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            recalibrate("\u5df2\u5f52\u4e2d");
            return true;
        }
        return false;
    }

    /**
     * Every touch event is consumed, but only ACTION_DOWN triggers an action, so a single tap acts
     * exactly once.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            handlePrimaryAction();
            return true;
        }
        return true;
    }

    /**
     * Outside play, a tap starts a new round. During play, it re-centers the neutral pose to the
     * current head position and plays a tick, with no effect on score.
     */
    private void handlePrimaryAction() {
        if (phase == Phase.GAME_OVER || phase == Phase.INTRO) startRound();
        else {
            recalibrate("\u5df2\u5f52\u4e2d");
            audio.playTick();
        }
    }

    /**
     * Sampling periods are in microseconds: 10000 µs is about 100 Hz for rotation and
     * acceleration, and 5000 µs is about 200 Hz for the gyroscope, which feeds the peak detectors.
     */
    private void registerSensors() {
        if (sensorManager == null || sensorsActive) return;
        if (rotationSensor != null) {
            sensorManager.registerListener(this, rotationSensor, 10000);
        }
        if (gyroSensor != null) {
            sensorManager.registerListener(this, gyroSensor, 5000);
        }
        if (linearAccelSensor != null) {
            sensorManager.registerListener(this, linearAccelSensor, 10000);
        }
        sensorsActive = true;
        Log.i(TAG, "Sensors registered");
    }

    private void unregisterSensors() {
        if (sensorManager == null || !sensorsActive) return;
        // A single unregister call removes this listener from all three sensors at once.
        sensorManager.unregisterListener(this);
        sensorsActive = false;
        Log.i(TAG, "Sensors unregistered");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag is raised before the thread starts, so the loop's first check of running does
        // not exit immediately.
        running = true;
        renderThread = new Thread(this, "head-beat-render");
        renderThread.start();
        audio.startMusic();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Dimensions are kept at least 1 so the layout fractions never collapse to zero.
        viewWidth = Math.max(1, width);
        viewHeight = Math.max(1, height);
        Log.i(TAG, "Surface changed " + viewWidth + "x" + viewHeight);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clears the flag first, then waits up to 900 ms for the loop to finish its current frame,
        // so it stops locking a surface that is being destroyed. If the wait is interrupted, the
        // interrupt status is restored for the caller.
        running = false;
        Thread thread = renderThread;
        renderThread = null;
        if (thread != null) {
            try {
                thread.join(900);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        audio.stopMusic();
    }

    /**
     * Fixed-step loop: update, draw, then sleep to aim at about one frame every 16 ms.
     */
    @Override
    public void run() {
        long lastFrame = System.nanoTime();
        while (running) {
            long now = System.nanoTime();
            // Frame time is clamped to 1–33 ms. After a 200 ms stall, song time advances only 33
            // ms, so notes drift later rather than being skipped as misses. The 1 ms floor keeps
            // 1/dt finite for the fps average.
            float dt = Math.min(0.033f, Math.max(0.001f, (now - lastFrame) / 1_000_000_000f));
            lastFrame = now;
            update(dt);
            drawFrame();
            // Exponential moving average with weight 0.08 on the newest frame rate, so the
            // footer's fps value changes smoothly.
            fps = fps * 0.92f + (1f / dt) * 0.08f;
            long elapsedMs = (System.nanoTime() - now) / 1_000_000L;
            // Sleeps for the rest of the 16 ms budget, and at least 1 ms. A frame that took 5 ms
            // sleeps 11 ms.
            SystemClock.sleep(Math.max(1L, 16L - elapsedMs));
        }
    }

    /**
     * Flash timers tick in every phase. The intro only counts down, game over freezes all game
     * state, and only the playing phase advances song time and judges notes.
     */
    private void update(float dt) {
        titlePulse += dt;
        if (judgeFlash > 0) judgeFlash -= dt;
        if (toastFlash > 0) toastFlash -= dt;

        if (phase == Phase.INTRO) {
            introTimer = Math.max(0f, introTimer - dt);
            return;
        }
        if (phase != Phase.PLAYING) return;

        songTime += dt;
        gameTime = Math.max(0f, ROUND_SECONDS - songTime);

        actionCooldown = Math.max(0f, actionCooldown - dt);
        motionWindowTimer += dt;

        // Classifies whatever motion has accumulated since the last window reset.
        Move gesture = classifyTaikoGesture();
        // An accepted gesture is judged, starts the cooldown and resets the window, so the same
        // swing cannot be classified twice. If nothing is recognized within 0.46 s, the window is
        // reset anyway so slow drift cannot build up into a false range. A gesture seen during
        // cooldown keeps its window until that timeout.
        if (gesture != null && actionCooldown <= 0f) {
            judgeGesture(gesture);
            actionCooldown = ACTION_COOLDOWN;
            resetMotionWindow();
        } else if (motionWindowTimer > 0.46f) {
            resetMotionWindow();
        }

        // Steady notes are judged before expiry so one still inside its window is not counted as
        // missed first. The prompt is chosen last so it shows the next note still open after this
        // frame's judgements.
        judgeSteadyNotes();
        missExpiredNotes();
        currentMove = focusMove();

        if (gameTime <= 0f) finishRound();
    }

    /**
     * Resets score, combo, lives and clocks, and clears every note's judged flag. The current head
     * pose becomes the neutral pose without a toast, and the motion window starts empty.
     */
    private void startRound() {
        phase = Phase.PLAYING;
        score = 0;
        combo = 0;
        lives = 5;
        gameTime = ROUND_SECONDS;
        songTime = 0f;
        beatTime = 0f;
        beatDuration = BEAT_SECONDS;
        actionCooldown = 0f;
        lastMovementAt = -100f;
        lastCommandMove = Move.STEADY;
        currentMove = focusMove();
        for (Note note : chart) note.judged = false;
        judgeText = "";
        judgeFlash = 0f;
        recalibrate("");
        resetMotionWindow();
        audio.playStart();
        Log.i(TAG, "Round started");
    }

    /**
     * The best score is replaced and saved only when strictly beaten; apply writes the preference
     * asynchronously. The end text stays visible for 2 s.
     */
    private void finishRound() {
        phase = Phase.GAME_OVER;
        if (score > bestScore) {
            bestScore = score;
            prefs.edit().putInt("best", bestScore).apply();
            judgeText = "\u65b0\u7eaa\u5f55";
            judgeColor = Color.rgb(235, 255, 112);
        } else {
            judgeText = "\u7ed3\u675f";
            judgeColor = Color.rgb(0, 255, 136);
        }
        judgeFlash = 2.0f;
        audio.playGameOver();
        Log.i(TAG, "Round ended score=" + score + " best=" + bestScore);
    }

    /**
     * Finds the unjudged non-steady note closest in time, either ahead or behind. At songTime 5.0
     * with notes at 4.05 and 5.30, the distances are 0.95 and 0.30, so the note at 5.30 is the
     * target and scores as good. With no note within 0.30 s, the gesture shows a "hit nothing"
     * mark and costs nothing. Matching the wrong move consumes the note and costs a life.
     */
    private void judgeGesture(Move gesture) {
        Note target = null;
        float targetDiff = Float.MAX_VALUE;
        for (Note note : chart) {
            if (note.judged || note.move == Move.STEADY) continue;
            float diff = Math.abs(songTime - note.time);
            if (diff < targetDiff) {
                target = note;
                targetDiff = diff;
            }
        }

        if (target == null || targetDiff > HIT_WINDOW_GOOD) {
            judgeText = "\u7a7a";
            judgeColor = argb(190, 0, 220, 255);
            judgeFlash = 0.22f;
            audio.playTick();
            return;
        }

        if (target.move == gesture) hitNote(target, targetDiff);
        else {
            target.judged = true;
            // The miss label depends on which move the note wanted: NOD gets one text, and any
            // other move gets the second.
            loseLife(target.move == Move.NOD ? "\u8be5\u549a" : "\u8be5\u5494");
        }
    }

    /**
     * A steady note scores only while it is within ±0.13 s of its time and no strong movement was
     * recorded in the previous 0.62 s, so it always scores as perfect. For a note at 10.0 with the
     * last movement at 9.4, it is still blocked at 9.87 (gap 0.47) and hit from about 10.03 (gap
     * 0.63). Otherwise it expires.
     */
    private void judgeSteadyNotes() {
        for (Note note : chart) {
            if (note.judged || note.move != Move.STEADY) continue;
            float diff = songTime - note.time;
            if (Math.abs(diff) <= HIT_WINDOW_PERFECT && (songTime - lastMovementAt) > 0.62f) {
                hitNote(note, Math.abs(diff));
            }
        }
    }

    /**
     * Any open note more than 0.30 s past its time is consumed and costs a life. Steady notes and
     * missed beats show different texts. Several notes can expire in one frame.
     */
    private void missExpiredNotes() {
        for (Note note : chart) {
            if (note.judged) continue;
            if (songTime - note.time > HIT_WINDOW_GOOD) {
                note.judged = true;
                loseLife(note.move == Move.STEADY ? "\u522b\u52a8" : "\u6f0f\u62cd");
            }
        }
    }

    /**
     * Combo is incremented before scoring. A perfect hit scores 120 + 4 × combo and a good hit
     * scores 80 + 3 × combo, so a third straight perfect earns 132. Every twelfth combo restores
     * one life, up to a cap of 5, and replaces the hit sound and text with the combo roll.
     */
    private void hitNote(Note note, float diff) {
        note.judged = true;
        boolean perfect = diff <= HIT_WINDOW_PERFECT;
        combo++;
        score += perfect ? 120 + combo * 4 : 80 + combo * 3;
        judgeText = perfect ? "\u826f" : "\u53ef";
        judgeColor = perfect ? Color.rgb(235, 255, 112) : Color.rgb(0, 255, 136);
        judgeFlash = 0.32f;
        if (combo > 0 && combo % 12 == 0) {
            lives = Math.min(5, lives + 1);
            judgeText = "\u8fde " + combo;
            audio.playCombo();
        } else {
            audio.playHit(note.move, perfect);
        }
    }

    /**
     * A miss always breaks the combo. The life that reaches zero ends the round immediately,
     * before the song finishes.
     */
    private void loseLife(String text) {
        lives--;
        combo = 0;
        judgeText = text;
        judgeColor = Color.rgb(255, 80, 70);
        judgeFlash = 0.55f;
        audio.playMiss();
        if (lives <= 0) finishRound();
    }

    /**
     * Returns the move of the open note with the smallest time-until-due, ignoring notes more than
     * 0.30 s late. When every note has been judged, it falls back to NOD.
     */
    private Move focusMove() {
        Note best = null;
        float bestTime = Float.MAX_VALUE;
        for (Note note : chart) {
            if (note.judged) continue;
            float dt = note.time - songTime;
            if (dt > -HIT_WINDOW_GOOD && dt < bestTime) {
                best = note;
                bestTime = dt;
            }
        }
        return best == null ? Move.NOD : best.move;
    }

    private boolean matchesMove(Move gesture) {
        float pitchRange = maxPitchDelta - minPitchDelta;
        float yawRange = maxYawDelta - minYawDelta;
        float rollRange = maxRollDelta - minRollDelta;
        switch (gesture) {
            case NOD:
                return pitchRange > 0.115f || currentGyroXPeak > 1.05f;
            case SHAKE:
                return yawRange > 0.115f
                        || currentGyroZPeak > 1.05f
                        || currentGyroYPeak > 1.18f;
            case LEFT:
                return minRollDelta < -0.145f || computedRollDelta < -0.155f;
            case RIGHT:
                return maxRollDelta > 0.145f || computedRollDelta > 0.155f;
            case STEADY:
                return currentGyroPeak < 0.56f
                        && pitchRange < 0.060f
                        && yawRange < 0.070f
                        && rollRange < 0.070f
                        && currentAccelPeak < 4.80f;
            default:
                return false;
        }
    }

    private Move classifyAnyGesture() {
        if (matchesMove(Move.LEFT)) return Move.LEFT;
        if (matchesMove(Move.RIGHT)) return Move.RIGHT;
        if (matchesMove(Move.NOD)) return Move.NOD;
        if (matchesMove(Move.SHAKE)) return Move.SHAKE;
        return null;
    }

    /**
     * Nod is tested first, so a swing that passes both tests counts as a nod. A nod needs a pitch
     * swing over 0.105 rad (about 6°) or an x-axis rate peak over 0.95 rad/s. A shake needs a yaw
     * swing over 0.105 rad, a z peak over 0.95 rad/s or a y peak over 1.05 rad/s. Otherwise the
     * result is null.
     */
    private Move classifyTaikoGesture() {
        float pitchRange = maxPitchDelta - minPitchDelta;
        float yawRange = maxYawDelta - minYawDelta;
        if (pitchRange > 0.105f || currentGyroXPeak > 0.95f) return Move.NOD;
        if (yawRange > 0.105f || currentGyroZPeak > 0.95f || currentGyroYPeak > 1.05f) return Move.SHAKE;
        return null;
    }

    private void updateGestureTiming() {
        if (phase != Phase.PLAYING || beatTime < beatDuration * 0.12f) return;
        if (firstAnyGestureAt < 0f && classifyAnyGesture() != null) {
            firstAnyGestureAt = beatTime;
        }
        if (expectedGestureAt < 0f && currentMove != Move.STEADY && matchesMove(currentMove)) {
            expectedGestureAt = beatTime;
        }
    }

    /**
     * Peaks restart at zero, and min/max restart at the current deltas so each range starts from
     * zero.
     */
    private synchronized void resetMotionWindow() {
        motionWindowTimer = 0f;
        currentGyroPeak = 0f;
        currentGyroXPeak = 0f;
        currentGyroZPeak = 0f;
        currentGyroYPeak = 0f;
        currentAccelPeak = 0f;
        minYawDelta = computedYawDelta;
        maxYawDelta = computedYawDelta;
        minPitchDelta = computedPitchDelta;
        maxPitchDelta = computedPitchDelta;
        minRollDelta = computedRollDelta;
        maxRollDelta = computedRollDelta;
        firstAnyGestureAt = -1f;
        expectedGestureAt = -1f;
    }

    /**
     * Makes the latest orientation the neutral pose and empties the motion window. The deltas
     * restart at zero against the new pose, so the old offset cannot count as a swing. An empty
     * text skips the toast, which is how startRound calls it.
     */
    private void recalibrate(String text) {
        neutralYaw = yaw;
        neutralPitch = pitch;
        neutralRoll = roll;
        calibrated = true;
        computedYawDelta = 0f;
        computedPitchDelta = 0f;
        computedRollDelta = 0f;
        resetMotionWindow();
        if (!text.isEmpty()) {
            toastText = text;
            toastFlash = 0.9f;
        }
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_GAME_ROTATION_VECTOR || type == Sensor.TYPE_ROTATION_VECTOR) {
            if (!loggedRotation) {
                loggedRotation = true;
                Log.i(TAG, "First rotation event from " + event.sensor.getName());
            }
            // Converts the rotation vector to a rotation matrix, then to azimuth, pitch and roll
            // in radians.
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            SensorManager.getOrientation(rotationMatrix, orientation);
            yaw = orientation[0];
            pitch = orientation[1];
            roll = orientation[2];
            // The first rotation event after construction becomes the neutral pose when nothing
            // has calibrated yet.
            if (!calibrated) {
                neutralYaw = yaw;
                neutralPitch = pitch;
                neutralRoll = roll;
                calibrated = true;
            }
            // Yaw and roll can cross ±π and need wrapping. Pitch from getOrientation stays within
            // ±π/2, so a plain subtraction is used.
            computedYawDelta = angleDelta(yaw, neutralYaw);
            computedPitchDelta = pitch - neutralPitch;
            computedRollDelta = angleDelta(roll, neutralRoll);
            minYawDelta = Math.min(minYawDelta, computedYawDelta);
            maxYawDelta = Math.max(maxYawDelta, computedYawDelta);
            minPitchDelta = Math.min(minPitchDelta, computedPitchDelta);
            maxPitchDelta = Math.max(maxPitchDelta, computedPitchDelta);
            minRollDelta = Math.min(minRollDelta, computedRollDelta);
            maxRollDelta = Math.max(maxRollDelta, computedRollDelta);
            updateGestureTiming();
        } else if (type == Sensor.TYPE_GYROSCOPE || type == Sensor.TYPE_GYROSCOPE_UNCALIBRATED) {
            if (!loggedGyro) {
                loggedGyro = true;
                Log.i(TAG, "First gyro event from " + event.sensor.getName());
            }
            // The first gyro event only seeds the timestamp.
            if (lastGyroNs != 0L) {
                float gyroX = event.values[0];
                float gyroY = event.values[1];
                float gyroZ = event.values[2];
                // Overall angular speed. Above 0.62 rad/s during play, it counts as movement for
                // steady notes.
                float gyroMagnitude = (float) Math.sqrt(gyroX * gyroX + gyroY * gyroY + gyroZ * gyroZ);
                if (phase == Phase.PLAYING && gyroMagnitude > 0.62f) {
                    lastMovementAt = songTime;
                }
                currentGyroPeak = Math.max(currentGyroPeak, gyroMagnitude);
                currentGyroXPeak = Math.max(currentGyroXPeak, Math.abs(gyroX));
                currentGyroYPeak = Math.max(currentGyroYPeak, Math.abs(gyroY));
                currentGyroZPeak = Math.max(currentGyroZPeak, Math.abs(gyroZ));
                updateGestureTiming();
            }
            lastGyroNs = event.timestamp;
        } else if (type == Sensor.TYPE_LINEAR_ACCELERATION || type == Sensor.TYPE_ACCELEROMETER) {
            if (!loggedAccel) {
                loggedAccel = true;
                Log.i(TAG, "First acceleration event from " + event.sensor.getName());
            }
            // Magnitude of the three acceleration components, less gravity for the raw
            // accelerometer. Above 4.8 during play, it counts as movement.
            float linearAccelMagnitude = (float) Math.sqrt(
                    event.values[0] * event.values[0]
                            + event.values[1] * event.values[1]
                            + event.values[2] * event.values[2]);
            if (type == Sensor.TYPE_ACCELEROMETER) {
                linearAccelMagnitude = Math.abs(linearAccelMagnitude - SensorManager.GRAVITY_EARTH);
            }
            if (phase == Phase.PLAYING && linearAccelMagnitude > 4.8f) {
                lastMovementAt = songTime;
            }
            currentAccelPeak = Math.max(currentAccelPeak, linearAccelMagnitude);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * lockCanvas returns null while the surface is unavailable, so that frame is skipped. A
     * drawing failure is logged rather than ending the loop, and the finally block still posts any
     * locked canvas so the surface is not left locked.
     */
    private void drawFrame() {
        Canvas canvas = null;
        try {
            canvas = surfaceHolder.lockCanvas();
            if (canvas == null) return;
            drawGame(canvas);
        } catch (RuntimeException e) {
            Log.e(TAG, "draw failed", e);
        } finally {
            if (canvas != null) surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Layers are drawn back to front; transient text goes last so it overlays the lane and prompt.
     */
    private void drawGame(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        drawStaticFrame(canvas);
        drawHud(canvas);
        if (phase == Phase.INTRO) drawIntro(canvas);
        else if (phase == Phase.PLAYING) drawBeatPrompt(canvas);
        else drawGameOver(canvas);
        drawFooter(canvas);
        drawTransientText(canvas);
    }

    /**
     * Draws a rounded border inset 4.5% of the width, plus 7 vertical and 7 horizontal lines that
     * split the area between 17% and 87% of the height into an 8 × 8 grid.
     */
    private void drawStaticFrame(Canvas canvas) {
        float m = viewWidth * 0.045f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, viewWidth * 0.0025f));
        paint.setColor(argb(76, 0, 255, 136));
        rect.set(m, m, viewWidth - m, viewHeight - m);
        canvas.drawRoundRect(rect, 5f, 5f, paint);
        paint.setStrokeWidth(1f);
        paint.setColor(argb(28, 0, 255, 136));
        for (int i = 1; i < 8; i++) {
            float x = m + i * (viewWidth - m * 2f) / 8f;
            canvas.drawLine(x, viewHeight * 0.17f, x, viewHeight * 0.87f, paint);
        }
        for (int i = 1; i < 8; i++) {
            float y = viewHeight * 0.17f + i * (viewHeight * 0.70f) / 8f;
            canvas.drawLine(m, y, viewWidth - m, y, paint);
        }
    }

    /**
     * Shows score, combo and remaining time across the top, then five life dots where the first
     * `lives` dots are bright and the rest dim.
     */
    private void drawHud(Canvas canvas) {
        float y = viewHeight * 0.064f;
        drawFitText(canvas, "\u5206 " + score, viewWidth * 0.18f, y, viewWidth * 0.30f,
                28f, Color.rgb(0, 255, 136), Paint.Align.CENTER);
        drawFitText(canvas, "\u8fde " + combo, viewWidth * 0.50f, y, viewWidth * 0.24f,
                28f, Color.rgb(0, 220, 255), Paint.Align.CENTER);
        // %.0f rounds to whole seconds, so 12.6 s shows as "13s".
        drawFitText(canvas, String.format(Locale.US, "%.0fs", Math.max(0f, gameTime)),
                viewWidth * 0.80f, y, viewWidth * 0.24f, 28f,
                Color.rgb(235, 255, 112), Paint.Align.CENTER);

        float lifeY = viewHeight * 0.103f;
        float start = viewWidth * 0.38f;
        for (int i = 0; i < 5; i++) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(i < lives ? Color.rgb(0, 255, 136) : argb(45, 0, 255, 136));
            canvas.drawCircle(start + i * viewWidth * 0.060f, lifeY, viewWidth * 0.016f, paint);
        }
    }

    private void drawIntro(Canvas canvas) {
        drawFitText(canvas, "\u5934\u53f7\u8282\u62cd", viewWidth * 0.50f, viewHeight * 0.285f,
                viewWidth * 0.88f, 56f, Color.rgb(0, 255, 136), Paint.Align.CENTER);
        drawFitText(canvas, "\u770b\u5de6\u5708  \u6253\u9f13\u70b9", viewWidth * 0.50f,
                viewHeight * 0.405f, viewWidth * 0.86f, 36f,
                Color.rgb(235, 255, 112), Paint.Align.CENTER);
        drawFitText(canvas, "\u549a \u70b9\u5934   \u5494 \u6447\u5934",
                viewWidth * 0.50f, viewHeight * 0.490f, viewWidth * 0.92f, 28f,
                Color.rgb(220, 255, 238), Paint.Align.CENTER);
        drawFitText(canvas, "\u5355\u51fb\u5f00\u9f13", viewWidth * 0.50f,
                viewHeight * 0.650f, viewWidth * 0.66f, 34f, Color.rgb(0, 220, 255), Paint.Align.CENTER);
    }

    /**
     * The lane runs from 24.5% to 92% of the width at 54.5% of the height. The ringed drum at the
     * lane's left end is the point where a note is due.
     */
    private void drawBeatPrompt(Canvas canvas) {
        float startX = viewWidth * 0.245f;
        float endX = viewWidth * 0.92f;
        float laneY = viewHeight * 0.545f;
        float drumR = viewWidth * 0.068f;
        float drumWidth = drumR * 1.55f;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(5f, viewWidth * 0.012f));
        paint.setColor(argb(150, 0, 255, 136));
        canvas.drawLine(startX, laneY - drumWidth * 0.48f, endX, laneY - drumWidth * 0.48f, paint);
        canvas.drawLine(startX, laneY + drumWidth * 0.48f, endX, laneY + drumWidth * 0.48f, paint);
        paint.setStrokeWidth(Math.max(3f, viewWidth * 0.006f));
        canvas.drawLine(startX, laneY, endX, laneY, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(argb(42, 0, 255, 136));
        canvas.drawCircle(startX, laneY, drumWidth * 1.25f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(6f, viewWidth * 0.014f));
        paint.setColor(Color.rgb(220, 255, 238));
        canvas.drawCircle(startX, laneY, drumWidth, paint);
        paint.setStrokeWidth(Math.max(3f, viewWidth * 0.007f));
        paint.setColor(argb(170, 235, 255, 112));
        canvas.drawCircle(startX, laneY, drumWidth * 0.64f, paint);
        paint.setStrokeWidth(Math.max(2f, viewWidth * 0.005f));
        paint.setColor(argb(125, 255, 255, 255));
        canvas.drawLine(startX, laneY - drumWidth * 1.35f, startX, laneY + drumWidth * 1.35f, paint);

        // After a hit or combo judgement, a ring expands from the drum as judgeFlash decays. alpha
        // = judgeFlash / 0.30, clamped, so the ring fades out while its radius grows from 1.05 to
        // 1.6 drum widths.
        if (judgeFlash > 0f && (judgeText.equals("\u826f") || judgeText.equals("\u53ef") || judgeText.startsWith("\u8fde"))) {
            float alpha = clamp01(judgeFlash / 0.30f);
            paint.setStrokeWidth(Math.max(3f, viewWidth * 0.008f));
            paint.setColor(argb((int) (180f * alpha), 235, 255, 112));
            canvas.drawCircle(startX, laneY, drumWidth * (1.05f + (1f - alpha) * 0.55f), paint);
        }

        for (Note note : chart) {
            if (note.judged) continue;
            // Position is linear in time-until-due. A note 1.225 s away sits halfway along the
            // lane, and late notes slide left past the drum. Notes more than 2.45 s ahead or 0.45
            // s late are hidden.
            float dt = note.time - songTime;
            if (dt < -0.45f || dt > NOTE_TRAVEL_SECONDS) continue;
            float x = startX + (dt / NOTE_TRAVEL_SECONDS) * (endX - startX);
            drawNoteToken(canvas, note.move, x, laneY, drumR);
        }

        // The large prompt follows currentMove, the next open note chosen in update.
        drawFitText(canvas, currentMove.label, viewWidth * 0.50f, viewHeight * 0.315f,
                viewWidth * 0.72f, 96f, currentMove.color, Paint.Align.CENTER);
        drawFitText(canvas, currentMove.hint, viewWidth * 0.50f, viewHeight * 0.390f,
                viewWidth * 0.74f, 34f, Color.rgb(220, 255, 238), Paint.Align.CENTER);

        // The progress bar fills by songTime / 46, clamped to the bar, with a 2 px inset inside
        // the outline.
        float barW = viewWidth * 0.72f;
        float barH = viewHeight * 0.012f;
        float barX = (viewWidth - barW) * 0.5f;
        float barY = viewHeight * 0.800f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(argb(100, 0, 255, 136));
        rect.set(barX, barY, barX + barW, barY + barH);
        canvas.drawRoundRect(rect, barH * 0.5f, barH * 0.5f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(0, 255, 136));
        rect.set(barX + 2f, barY + 2f, barX + 2f + (barW - 4f) * clamp01(songTime / ROUND_SECONDS),
                barY + barH - 2f);
        canvas.drawRoundRect(rect, barH * 0.45f, barH * 0.45f, paint);
    }

    /**
     * Steady notes are drawn as rounded rectangles and others as circles. The outline reuses the
     * rect just set for the fill, so nothing may change rect between the two draws. The black
     * label is shifted 0.36 radius down so its baseline places the glyphs near the token's center.
     */
    private void drawNoteToken(Canvas canvas, Move move, float x, float y, float radius) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(move.color);
        if (move == Move.STEADY) {
            rect.set(x - radius * 1.08f, y - radius * 0.78f, x + radius * 1.08f, y + radius * 0.78f);
            canvas.drawRoundRect(rect, 6f, 6f, paint);
        } else {
            canvas.drawCircle(x, y, radius, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(3f, viewWidth * 0.007f));
        paint.setColor(Color.WHITE);
        if (move == Move.STEADY) canvas.drawRoundRect(rect, 6f, 6f, paint);
        else canvas.drawCircle(x, y, radius, paint);
        drawFitText(canvas, move.label, x, y + radius * 0.36f, radius * 1.70f,
                move == Move.STEADY ? 30f : 36f, Color.BLACK, Paint.Align.CENTER);
    }

    private void drawMoveIcon(Canvas canvas, Move move, float cx, float cy, float size, int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(Math.max(3f, viewWidth * 0.010f));
        paint.setColor(color);
        path.reset();
        switch (move) {
            case NOD:
                canvas.drawLine(cx, cy - size * 0.42f, cx, cy + size * 0.42f, paint);
                drawArrow(canvas, cx, cy + size * 0.42f, 0f, size * 0.22f, color);
                drawArrow(canvas, cx, cy - size * 0.42f, (float) Math.PI, size * 0.22f, color);
                break;
            case SHAKE:
                canvas.drawLine(cx - size * 0.46f, cy, cx + size * 0.46f, cy, paint);
                drawArrow(canvas, cx - size * 0.46f, cy, -TWO_PI * 0.25f, size * 0.22f, color);
                drawArrow(canvas, cx + size * 0.46f, cy, TWO_PI * 0.25f, size * 0.22f, color);
                break;
            case LEFT:
                path.moveTo(cx + size * 0.38f, cy - size * 0.38f);
                path.lineTo(cx - size * 0.18f, cy);
                path.lineTo(cx + size * 0.38f, cy + size * 0.38f);
                canvas.drawPath(path, paint);
                break;
            case RIGHT:
                path.moveTo(cx - size * 0.38f, cy - size * 0.38f);
                path.lineTo(cx + size * 0.18f, cy);
                path.lineTo(cx - size * 0.38f, cy + size * 0.38f);
                canvas.drawPath(path, paint);
                break;
            case STEADY:
                canvas.drawCircle(cx, cy, size * 0.34f, paint);
                canvas.drawLine(cx - size * 0.52f, cy, cx - size * 0.26f, cy, paint);
                canvas.drawLine(cx + size * 0.26f, cy, cx + size * 0.52f, cy, paint);
                canvas.drawLine(cx, cy - size * 0.52f, cx, cy - size * 0.26f, paint);
                canvas.drawLine(cx, cy + size * 0.26f, cx, cy + size * 0.52f, paint);
                break;
        }
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    private void drawArrow(Canvas canvas, float x, float y, float angle, float size, int color) {
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate((float) Math.toDegrees(angle));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(3f, viewWidth * 0.010f));
        paint.setColor(color);
        path.reset();
        path.moveTo(-size, -size);
        path.lineTo(0f, 0f);
        path.lineTo(size, -size);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    /**
     * Shows the end title, this round's score, the stored best and a restart hint.
     */
    private void drawGameOver(Canvas canvas) {
        drawFitText(canvas, "\u672c\u5c40\u7ed3\u675f", viewWidth * 0.50f, viewHeight * 0.300f,
                viewWidth * 0.86f, 48f, Color.rgb(0, 255, 136), Paint.Align.CENTER);
        drawFitText(canvas, "\u5f97\u5206 " + score, viewWidth * 0.50f, viewHeight * 0.415f,
                viewWidth * 0.84f, 42f, Color.rgb(235, 255, 112), Paint.Align.CENTER);
        drawFitText(canvas, "\u6700\u9ad8 " + bestScore, viewWidth * 0.50f, viewHeight * 0.500f,
                viewWidth * 0.76f, 30f, Color.rgb(0, 220, 255), Paint.Align.CENTER);
        drawFitText(canvas, "\u5355\u51fb\u518d\u6765", viewWidth * 0.50f, viewHeight * 0.650f,
                viewWidth * 0.68f, 34f, Color.rgb(220, 255, 238), Paint.Align.CENTER);
    }

    private void drawFooter(Canvas canvas) {
        // The frame rate appears in the footer only during play; otherwise a fixed caption is
        // shown.
        String footer = phase == Phase.PLAYING
                ? "\u5de6\u5708\u5224\u5b9a  \u63d0\u524d\u770b\u8c31  " + Math.round(fps) + "fps"
                : "\u6162\u901f\u592a\u9f13\u8c31\u9762  IMU \u52a8\u4f5c\u8bc6\u522b";
        drawFitText(canvas, footer, viewWidth * 0.50f, viewHeight * 0.938f, viewWidth * 0.90f,
                18f, argb(150, 0, 255, 136), Paint.Align.CENTER);
    }

    /**
     * The judgement fades during its last 0.28 s and the toast during its last 0.25 s. The 0.9 s
     * re-center toast stays fully opaque for 0.65 s, then fades.
     */
    private void drawTransientText(Canvas canvas) {
        if (judgeFlash > 0f && !judgeText.isEmpty()) {
            float alpha = clamp01(judgeFlash / 0.28f);
            drawFitText(canvas, judgeText, viewWidth * 0.50f, viewHeight * 0.205f, viewWidth * 0.76f,
                    42f, withAlpha(judgeColor, (int) (alpha * 255f)), Paint.Align.CENTER);
        }
        if (toastFlash > 0f && !toastText.isEmpty()) {
            float alpha = clamp01(toastFlash / 0.25f);
            drawFitText(canvas, toastText, viewWidth * 0.50f, viewHeight * 0.855f, viewWidth * 0.76f,
                    28f, argb((int) (255f * alpha), 0, 255, 136), Paint.Align.CENTER);
        }
    }

    /**
     * Shrinks the text 1 unit at a time until it fits maxWidth, stopping at size 9 even if the
     * text still overflows. Align, color and size are set on every call because textPaint is
     * shared by all text.
     */
    private void drawFitText(Canvas canvas, String value, float x, float y, float maxWidth,
                             float textSize, int color, Paint.Align align) {
        textPaint.setTextAlign(align);
        textPaint.setColor(color);
        textPaint.setTextSize(textSize);
        float size = textSize;
        while (textPaint.measureText(value) > maxWidth && size > 9f) {
            size -= 1f;
            textPaint.setTextSize(size);
        }
        canvas.drawText(value, x, y, textPaint);
    }

    /**
     * Clamps each component to 0–255 before packing, so computed alphas such as 180 × alpha can
     * never wrap.
     */
    private static int argb(int a, int r, int g, int b) {
        return Color.argb(clamp255(a), clamp255(r), clamp255(g), clamp255(b));
    }

    /**
     * Keeps the RGB of an existing color and replaces its alpha with the clamped value.
     */
    private static int withAlpha(int color, int alpha) {
        return Color.argb(clamp255(alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    private static int clamp255(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Brings a difference of angles into [-π, π] by adding or removing whole turns. With value 3.0
     * and origin -3.0, the raw 6.0 becomes 6.0 - 2π ≈ -0.283.
     */
    private static float angleDelta(float value, float origin) {
        float delta = value - origin;
        while (delta > Math.PI) delta -= TWO_PI;
        while (delta < -Math.PI) delta += TWO_PI;
        return delta;
    }

    /**
     * Builds 40 notes in three sections with tightening spacing. The opening has 14 notes every
     * 1.25 s from 2.8 s to 19.05 s. The middle has 18 notes every 0.9375 s from 20.3 s. The ending
     * has 8 notes every 0.78125 s from 37.175 s, ending near 42.64 s. The chart therefore finishes
     * before the 46 s round does, and times rise monotonically.
     */
    private static Note[] buildChart() {
        ArrayList<Note> notes = new ArrayList<>();
        Move[] opening = {
                Move.NOD, Move.SHAKE, Move.NOD, Move.STEADY, Move.SHAKE, Move.NOD, Move.SHAKE,
                Move.NOD, Move.NOD, Move.SHAKE, Move.STEADY, Move.NOD, Move.SHAKE, Move.NOD
        };
        float time = 2.8f;
        for (Move move : opening) {
            notes.add(new Note(time, move));
            time += BEAT_SECONDS * 2f;
        }

        Move[] middle = {
                Move.NOD, Move.SHAKE, Move.NOD, Move.NOD, Move.SHAKE, Move.STEADY, Move.SHAKE,
                Move.NOD, Move.SHAKE, Move.NOD, Move.NOD, Move.SHAKE, Move.STEADY, Move.NOD,
                Move.SHAKE, Move.NOD, Move.SHAKE, Move.NOD
        };
        for (Move move : middle) {
            notes.add(new Note(time, move));
            time += BEAT_SECONDS * 1.5f;
        }

        Move[] ending = {
                Move.NOD, Move.SHAKE, Move.NOD, Move.SHAKE, Move.NOD, Move.STEADY, Move.SHAKE, Move.NOD
        };
        for (Move move : ending) {
            notes.add(new Note(time, move));
            time += BEAT_SECONDS * 1.25f;
        }
        return notes.toArray(new Note[0]);
    }

    /**
     * Synthesizes every sound in code as 16-bit mono PCM at 22050 Hz. noiseSeed is a single
     * linear-congruential state advanced by the music loop and by each effect generator.
     */
    private static final class BeatAudio {
        private static final int SAMPLE_RATE = 22050;
        /**
         * Melody frequencies in Hz, chosen by PHRASE.
         */
        private static final float[] SCALE = {
                293.66f, 329.63f, 392.00f, 440.00f, 493.88f, 587.33f, 659.25f
        };
        /**
         * Sixteen indices into SCALE, one per half-beat of 0.3125 s, so the melody repeats every 5
         * s.
         */
        private static final int[] PHRASE = {0, 1, 2, 4, 3, 2, 1, 0, 2, 4, 5, 4, 2, 1, 0, 2};

        private volatile boolean musicRunning;
        private Thread musicThread;
        private int noiseSeed = 22222;

        /**
         * The check and start happen under one lock, so concurrent calls start at most one music
         * thread. The thread is a daemon so it never keeps the process alive.
         */
        void startMusic() {
            synchronized (this) {
                if (musicRunning) return;
                musicRunning = true;
                musicThread = new Thread(this::runMusic, "head-beat-music");
                musicThread.setDaemon(true);
                musicThread.start();
            }
        }

        /**
         * Only lowers the flag. The music thread exits after its current buffer write and releases
         * its own track.
         */
        void stopMusic() {
            synchronized (this) {
                musicRunning = false;
                musicThread = null;
            }
        }

        /**
         * A 180 ms rising glide from 220 Hz to 880 Hz with no noise.
         */
        void playStart() {
            playOneShot(sweep(180, 220f, 880f, 0.34f, 0.0f, 1.15f));
        }

        void playTick() {
            playOneShot(rimKa(false, 0.32f));
        }

        /**
         * NOD plays the deep drum and SHAKE plays the rim click. Any other move, in practice
         * STEADY, gets the soft tap. Perfect hits use the longer, louder variants.
         */
        void playHit(Move move, boolean perfect) {
            if (move == Move.NOD) playOneShot(taikoDon(perfect));
            else if (move == Move.SHAKE) playOneShot(rimKa(perfect, 0.72f));
            else playOneShot(muteTap(perfect));
        }

        void playCombo() {
            playOneShot(drumRoll());
        }

        void playMiss() {
            playOneShot(missClack());
        }

        void playGameOver() {
            // A 360 ms falling glide from 440 Hz to 110 Hz with a little noise mixed in.
            playOneShot(sweep(360, 440f, 110f, 0.32f, 0.05f, 1.20f));
        }

        /**
         * Streams the backing track in blocks of 1024 samples. The buffer holds at least 4096
         * bytes, or the platform minimum if larger. In stream mode, write blocks until the track
         * has room, which paces generation to playback.
         */
        private void runMusic() {
            AudioTrack track = null;
            try {
                int minBuffer = AudioTrack.getMinBufferSize(
                        SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                int bufferBytes = Math.max(minBuffer, 1024 * 4);
                track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(SAMPLE_RATE)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build())
                        .setBufferSizeInBytes(bufferBytes)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
                track.play();
                int frames = 1024;
                short[] buffer = new short[frames];
                long sample = 0L;
                while (musicRunning) {
                    for (int i = 0; i < frames; i++) {
                        // Time comes from a running sample counter rather than the wall clock, so
                        // the rhythm stays exact regardless of thread timing.
                        double t = sample++ / (double) SAMPLE_RATE;
                        float value = renderMusicSample(t);
                        value = clamp(value, -1f, 1f);
                        buffer[i] = (short) (value * Short.MAX_VALUE);
                    }
                    track.write(buffer, 0, buffer.length);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "music failed", e);
            } finally {
                if (track != null) {
                    try {
                        track.stop();
                    } catch (RuntimeException ignored) {
                    }
                    track.release();
                }
            }
        }

        /**
         * Mixes a decaying melody note per half-beat, a kick on each beat, rim clicks on beats 1
         * and 3 of every 4, a noise hat per half-beat, and a low bass. At t = 1.0 s, noteIndex is
         * 3, PHRASE[3] is 4 and the melody uses 493.88 Hz. The beat-local time is 0.375 s, past
         * the kick and rim windows.
         */
        private float renderMusicSample(double t) {
            float noteSec = BEAT_SECONDS / 2f;
            int noteIndex = (int) Math.floor(t / noteSec);
            float local = (float) (t - noteIndex * (double) noteSec);
            float freq = SCALE[PHRASE[noteIndex % PHRASE.length]];
            float env = (float) Math.exp(-local * 9.0f);
            float melody = ((float) Math.sin(TWO_PI * freq * local)
                    + 0.38f * (float) Math.sin(TWO_PI * freq * 2f * local)
                    + 0.16f * (float) Math.sin(TWO_PI * freq * 3f * local)) * env * 0.15f;

            int beatIndex = (int) Math.floor(t / BEAT_SECONDS);
            float localBeat = (float) (t - beatIndex * (double) BEAT_SECONDS);
            float drum = 0f;
            if (localBeat < 0.18f) {
                // The kick's pitch falls from 88 Hz by 180 Hz per second across its 0.18 s.
                float f = 88f - 180f * localBeat;
                drum = (0.82f * (float) Math.sin(TWO_PI * f * localBeat)
                        + 0.28f * (float) Math.sin(TWO_PI * 146f * localBeat)
                        + 0.16f * (float) Math.sin(TWO_PI * 218.0f * localBeat))
                        * (float) Math.exp(-localBeat * 18f) * 0.36f;
            }
            float rim = 0f;
            if (beatIndex % 4 == 1 || beatIndex % 4 == 3) {
                if (localBeat < 0.10f) {
                    rim = (0.34f * (float) Math.sin(TWO_PI * 1180f * localBeat)
                            + 0.18f * (float) Math.sin(TWO_PI * 1770f * localBeat)
                            + 0.30f * nextNoise()) * (float) Math.exp(-localBeat * 35f) * 0.28f;
                }
            }
            float hat = 0f;
            float local16 = (float) (t % noteSec);
            if (local16 < 0.045f) {
                hat = nextNoise() * (float) Math.exp(-local16 * 55f) * 0.08f;
            }
            float bass = (float) Math.sin(TWO_PI * SCALE[0] * 0.5f * t)
                    * 0.06f * (float) Math.exp(-localBeat * 3.0f);
            return melody + drum + rim + hat + bass;
        }

        /**
         * Linear-congruential step with int wraparound. Bits 8–23 give 0–65535, which maps to [-1,
         * 1).
         */
        private float nextNoise() {
            noiseSeed = noiseSeed * 1103515245 + 12345;
            return (((noiseSeed >>> 8) & 0xffff) / 32768f) - 1.0f;
        }

        /**
         * A linear frequency glide whose phase is accumulated per sample so the tone stays
         * continuous. The envelope (1 - progress)^decay reaches zero on the last sample. For 180
         * ms, 22050 × 180 / 1000 = 3969 samples. A local seed copy is advanced and written back
         * afterwards.
         */
        private short[] sweep(int ms, float startHz, float endHz, float volume, float noise, float decay) {
            int samples = Math.max(1, (SAMPLE_RATE * ms) / 1000);
            short[] out = new short[samples];
            int localNoise = noiseSeed;
            float phase = 0f;
            for (int i = 0; i < samples; i++) {
                float progress = i / (float) samples;
                float freq = startHz + (endHz - startHz) * progress;
                phase += TWO_PI * freq / SAMPLE_RATE;
                float env = (float) Math.pow(1f - progress, decay);
                localNoise = localNoise * 1103515245 + 12345;
                float n = ((((localNoise >>> 8) & 0xffff) / 32768f) - 1.0f) * noise;
                float value = (((float) Math.sin(phase) * volume) + n) * env;
                value = clamp(value, -1f, 1f);
                out[i] = (short) (value * Short.MAX_VALUE);
            }
            noiseSeed = localNoise;
            return out;
        }

        /**
         * A low tone whose pitch drops 34 Hz over the stroke, plus fixed 146 Hz and 224 Hz
         * partials. A fast-decaying noise burst adds the attack. The perfect variant is longer
         * (260 ms, 5733 samples), starts higher, decays more slowly and plays louder.
         */
        private short[] taikoDon(boolean perfect) {
            int ms = perfect ? 260 : 220;
            int samples = Math.max(1, (SAMPLE_RATE * ms) / 1000);
            short[] out = new short[samples];
            int localNoise = noiseSeed;
            float lowPhase = 0f;
            float bodyPhase = 0f;
            float skinPhase = 0f;
            for (int i = 0; i < samples; i++) {
                float t = i / (float) SAMPLE_RATE;
                float progress = i / (float) samples;
                float startHz = perfect ? 86f : 78f;
                float lowHz = startHz - 34f * progress;
                lowPhase += TWO_PI * lowHz / SAMPLE_RATE;
                bodyPhase += TWO_PI * 146f / SAMPLE_RATE;
                skinPhase += TWO_PI * 224f / SAMPLE_RATE;
                localNoise = localNoise * 1103515245 + 12345;
                float hitNoise = (((localNoise >>> 8) & 0xffff) / 32768f) - 1.0f;
                float attack = (float) Math.exp(-t * 72f) * hitNoise * 0.22f;
                float body = (float) Math.sin(lowPhase) * 0.72f
                        + (float) Math.sin(bodyPhase) * 0.24f
                        + (float) Math.sin(skinPhase) * 0.14f;
                float env = (float) Math.exp(-t * (perfect ? 9.5f : 12.0f));
                float value = (body * env + attack) * (perfect ? 0.86f : 0.68f);
                out[i] = (short) (clamp(value, -1f, 1f) * Short.MAX_VALUE);
            }
            noiseSeed = localNoise;
            return out;
        }

        /**
         * Tones at 1160 Hz and 1760 Hz mixed with noise under a steep decay. Volume scales the
         * whole clip, and a perfect hit lasts 150 ms instead of 120 ms and decays more slowly.
         */
        private short[] rimKa(boolean perfect, float volume) {
            int ms = perfect ? 150 : 120;
            int samples = Math.max(1, (SAMPLE_RATE * ms) / 1000);
            short[] out = new short[samples];
            int localNoise = noiseSeed;
            float tonePhase = 0f;
            float ringPhase = 0f;
            for (int i = 0; i < samples; i++) {
                float t = i / (float) SAMPLE_RATE;
                tonePhase += TWO_PI * 1160f / SAMPLE_RATE;
                ringPhase += TWO_PI * 1760f / SAMPLE_RATE;
                localNoise = localNoise * 1103515245 + 12345;
                float n = (((localNoise >>> 8) & 0xffff) / 32768f) - 1.0f;
                float metal = 0.45f * (float) Math.sin(tonePhase)
                        + 0.25f * (float) Math.sin(ringPhase)
                        + 0.38f * n;
                float env = (float) Math.exp(-t * (perfect ? 27f : 34f));
                float value = metal * env * volume;
                out[i] = (short) (clamp(value, -1f, 1f) * Short.MAX_VALUE);
            }
            noiseSeed = localNoise;
            return out;
        }

        /**
         * A plain 330 Hz tone for 130 ms, slightly louder for a perfect hit; it uses no noise, so
         * the shared seed is untouched.
         */
        private short[] muteTap(boolean perfect) {
            int samples = Math.max(1, (SAMPLE_RATE * 130) / 1000);
            short[] out = new short[samples];
            float phase = 0f;
            for (int i = 0; i < samples; i++) {
                float t = i / (float) SAMPLE_RATE;
                phase += TWO_PI * 330f / SAMPLE_RATE;
                float env = (float) Math.exp(-t * 24f);
                float value = (float) Math.sin(phase) * env * (perfect ? 0.30f : 0.22f);
                out[i] = (short) (clamp(value, -1f, 1f) * Short.MAX_VALUE);
            }
            return out;
        }

        /**
         * Fills 360 ms (7938 samples) in 1837-sample segments that alternate between the start of
         * a don stroke (even segments) and a ka stroke (odd segments). Sample 2000 is in segment
         * 1, so it takes ka[163]. A 660 Hz tone ramps up under the roll to 0.08.
         */
        private short[] drumRoll() {
            int total = SAMPLE_RATE * 360 / 1000;
            short[] out = new short[Math.max(1, total)];
            short[] don = taikoDon(true);
            short[] ka = rimKa(true, 0.55f);
            for (int i = 0; i < out.length; i++) {
                float v = 0f;
                // Alternate don and ka strokes every 1837 samples.
                int offset = i % 1837;
                if (i / 1837 % 2 == 0 && offset < don.length) {
                    v += don[offset] / (float) Short.MAX_VALUE * 0.55f;
                } else if (offset < ka.length) {
                    v += ka[offset] / (float) Short.MAX_VALUE * 0.70f;
                }
                v += (float) Math.sin(TWO_PI * 660f * i / SAMPLE_RATE)
                        * (i / (float) out.length) * 0.08f;
                out[i] = (short) (clamp(v, -1f, 1f) * Short.MAX_VALUE);
            }
            return out;
        }

        /**
         * A tone starting at 190 Hz that falls 260 Hz per second, reaching about 135 Hz at the end
         * of 210 ms, mixed with noise and a moderate decay.
         */
        private short[] missClack() {
            int samples = Math.max(1, (SAMPLE_RATE * 210) / 1000);
            short[] out = new short[samples];
            int localNoise = noiseSeed;
            float phase = 0f;
            for (int i = 0; i < samples; i++) {
                float t = i / (float) SAMPLE_RATE;
                phase += TWO_PI * (190f - 260f * t) / SAMPLE_RATE;
                localNoise = localNoise * 1103515245 + 12345;
                float noise = (((localNoise >>> 8) & 0xffff) / 32768f) - 1.0f;
                float value = ((float) Math.sin(phase) * 0.42f + noise * 0.20f)
                        * (float) Math.exp(-t * 13f);
                out[i] = (short) (clamp(value, -1f, 1f) * Short.MAX_VALUE);
            }
            noiseSeed = localNoise;
            return out;
        }

        private short[] chord(int ms, float a, float b, float c, float volume) {
            int samples = Math.max(1, (SAMPLE_RATE * ms) / 1000);
            short[] out = new short[samples];
            float pa = 0f;
            float pb = 0f;
            float pc = 0f;
            for (int i = 0; i < samples; i++) {
                float progress = i / (float) samples;
                float env = (float) Math.pow(1f - progress, 1.15f);
                pa += TWO_PI * a / SAMPLE_RATE;
                pb += TWO_PI * b / SAMPLE_RATE;
                pc += TWO_PI * c / SAMPLE_RATE;
                float value = (((float) Math.sin(pa) + (float) Math.sin(pb) + (float) Math.sin(pc)) / 3f)
                        * volume * env;
                out[i] = (short) (clamp(value, -1f, 1f) * Short.MAX_VALUE);
            }
            return out;
        }

        /**
         * Plays each clip on its own daemon thread with its own static track, so overlapping
         * effects mix instead of cutting each other off. The buffer is at least 2 bytes per
         * sample. The thread sleeps for the clip length plus 20 ms, with a 40 ms minimum, before
         * stopping and releasing. A 120 ms rim click has 2646 samples and sleeps 140 ms.
         */
        private void playOneShot(short[] data) {
            Thread thread = new Thread(() -> {
                AudioTrack track = null;
                try {
                    int minBuffer = AudioTrack.getMinBufferSize(
                            SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    int bufferBytes = Math.max(minBuffer, data.length * 2);
                    track = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_GAME)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(SAMPLE_RATE)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                    .build())
                            .setBufferSizeInBytes(bufferBytes)
                            .setTransferMode(AudioTrack.MODE_STATIC)
                            .build();
                    // In static mode, all data must be written before play is called.
                    track.write(data, 0, data.length);
                    track.play();
                    SystemClock.sleep(Math.max(40L, data.length * 1000L / SAMPLE_RATE + 20L));
                } catch (RuntimeException e) {
                    Log.w(TAG, "sfx failed", e);
                } finally {
                    if (track != null) {
                        try {
                            track.stop();
                        } catch (RuntimeException ignored) {
                        }
                        track.release();
                    }
                }
            }, "head-beat-sfx");
            thread.setDaemon(true);
            thread.start();
        }

    }
}
