/*
 * Drives the game view hosted by a freshly set-up MainActivity and checks its phases, judging,
 * lives, scoring, stored best, sensor registration, threads and drawing. Each test starts from
 * launch, which adds four fake sensors and a stored best of 700 before the activity is built, so
 * the view finds both when it is created and resumed. Time advances only through frame, which
 * calls the view's private update with a fixed step. playTo repeats that until the view's own
 * songTime passes a target. Head movement arrives as sensor events with rising timestamps, and
 * state is read back from private fields by name.
 */
package com.obnevio.rokid.kineticfruit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs the game as MainActivity hosts it. Frames are stepped through the view's own update at
 * 10 ms each, as the render loop would call it, and the head moves through sensor events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowShortPcmAudioTrack.class)
public class HeadBeatViewTest {
    /**
     * playTo checks songTime only between steps, so it can pass a target by up to one step of this
     * size.
     */
    private static final float FRAME = 0.01f;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HeadBeatView view;
    private ShadowSensorManager sensors;
    private Sensor gameRotation;
    private Sensor rotation;
    private Sensor gyro;
    private Sensor accel;
    /**
     * Last pitch sent by pose; nod reads it to alternate between 0.2 rad and level, so each nod is
     * a real change from the pose before it.
     */
    private float pitch;
    /**
     * send adds 5 ms before each event, so the first event is stamped 5,000,000 ns, no two events
     * share a timestamp, and the two gyro readings in shake are 5 ms apart.
     */
    private long eventNs;

    @Before
    public void launch() {
        Context app = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Sensors must exist before setup runs onResume, because that is when the view registers
        // its listeners.
        gameRotation = addSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        rotation = addSensor(Sensor.TYPE_ROTATION_VECTOR);
        gyro = addSensor(Sensor.TYPE_GYROSCOPE);
        accel = addSensor(Sensor.TYPE_ACCELEROMETER);
        // Written before launch so the view can load it into bestScore; 700 is also the bar the
        // new-best test's score must beat.
        app.getSharedPreferences("head-beat", Context.MODE_PRIVATE).edit().putInt("best", 700).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The content root's first child is the view MainActivity passed to setContentView.
        view = (HeadBeatView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void close() {
        // Pausing through the controller runs onHostPause, which the pause test shows removes the
        // sensor listeners and ends the music thread.
        controller.pause().stop().destroy();
    }

    @Test
    public void launchShowsIntroWithChosenSensorsAndStoredBest() {
        assertEquals("com.obnevio.rokid.kineticfruit", activity.getPackageName());
        assertNull(activity.getActionBar());
        assertEquals("INTRO", phase());
        assertTrue(sensors.hasListener(view, gameRotation));
        // With the game rotation vector present, the plain rotation vector gets no listener, so
        // only one rotation source is used.
        assertFalse(sensors.hasListener(view, rotation));
        assertTrue(sensors.hasListener(view, gyro));
        assertTrue(sensors.hasListener(view, accel));
        assertEquals(700, read(view, "bestScore"));
    }

    @Test
    public void rotationVectorStandsInForMissingGameRotation() {
        // The sensor is removed before a second view is built and resumed, so that view must
        // register TYPE_ROTATION_VECTOR instead. It is paused at the end so its listeners do not
        // outlive the test.
        sensors.removeSensor(gameRotation);
        HeadBeatView other = new HeadBeatView(activity);
        other.onHostResume();
        assertTrue(sensors.hasListener(other, rotation));
        other.onHostPause();
    }

    @Test
    public void tapAndKeysStartRound() {
        // An ACTION_UP touch does not start the round; only the ACTION_DOWN that tap sends does.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("INTRO", phase());
        tap();
        assertEquals("PLAYING", phase());
        // Each key is tried on the game-over screen reached by idling to 12 s, where missed notes
        // have drained every life. Each key must be handled and restart the round with five lives.
        for (int key : new int[] {KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_VOLUME_UP}) {
            playTo(12f);
            assertEquals("GAME_OVER", phase());
            assertTrue(press(key));
            assertEquals("PLAYING", phase());
            assertEquals(5, read(view, "lives"));
        }
    }

    @Test
    public void nodAndShakeNearTheirNotesScore() {
        tap();
        // A nod at 2.8 s and a shake at 4.25 s land near their notes. The asserted judge texts and
        // points are what the view awards at these offsets, and the two hits make a combo of 2.
        playTo(2.8f);
        nod();
        // One frame follows each move so that update runs before the judgement is read.
        frame();
        assertEquals("\u826f", read(view, "judgeText"));
        assertEquals(124, read(view, "score"));
        playTo(4.25f);
        shake();
        frame();
        assertEquals("\u53ef", read(view, "judgeText"));
        assertEquals(124 + 86, read(view, "score"));
        assertEquals(2, read(view, "combo"));
    }

    @Test
    public void wrongMoveCostsLifeAndMoveWithNoNoteCostsNothing() {
        tap();
        // At 1.5 s no note is near, so the nod gets its own judge text but costs no life. At 2.8 s
        // a nod note is due, so a shake there is the wrong move and costs one life with no points.
        playTo(1.5f);
        nod();
        frame();
        assertEquals("\u7a7a", read(view, "judgeText"));
        assertEquals(5, read(view, "lives"));
        playTo(2.8f);
        shake();
        frame();
        assertEquals("\u8be5\u549a", read(view, "judgeText"));
        assertEquals(4, read(view, "lives"));
        assertEquals(0, read(view, "score"));
        // Within the cooldown a second swing is not judged.
        nod();
        frame();
        assertEquals("\u8be5\u549a", read(view, "judgeText"));
    }

    @Test
    public void steadyNoteScoresWhenStillAndIsSpoiledByMovement() {
        tap();
        // Answering the first ten notes on time gives a combo of ten with no lives lost.
        playChart(0, 10);
        assertEquals(10, read(view, "combo"));
        assertEquals(5, read(view, "lives"));
        playTo(15.0f);
        // A z reading of 16, far from gravity's 9.81, counts as movement before a steady note
        // judged by 15.7 s. It spoils that note, costs a life and resets the combo.
        send(accel, 0f, 0f, 16f);
        playTo(15.7f);
        assertEquals("\u522b\u52a8", read(view, "judgeText"));
        assertEquals(4, read(view, "lives"));
        assertEquals(0, read(view, "combo"));
    }

    @Test
    public void missedNotesCostLivesAndFiveEndRoundEarly() {
        tap();
        // With no move sent, the first note passes unanswered by 3.2 s and costs one life.
        playTo(3.2f);
        assertEquals("\u6f0f\u62cd", read(view, "judgeText"));
        assertEquals(4, read(view, "lives"));
        playTo(12f);
        assertEquals("GAME_OVER", phase());
        assertEquals(0, read(view, "lives"));
        assertTrue((float) read(view, "gameTime") > 30f);
    }

    @Test
    public void comboOfTwelveGivesBackLife() {
        tap();
        playTo(3.2f);
        assertEquals(4, read(view, "lives"));
        // After one miss leaves four lives, notes 1 through 12 are answered. The twelfth hit in a
        // row restores the fifth life and sets the combo text.
        playChart(1, 13);
        assertEquals(12, read(view, "combo"));
        assertEquals(5, read(view, "lives"));
        assertEquals("\u8fde 12", read(view, "judgeText"));
    }

    @Test
    public void roundEndsAfterChartAndSavesNewBest() {
        tap();
        // Answering the first 40 notes and then idling to 47 s ends the round. The score must beat
        // the stored 700, appear in the drawn best line, and be loaded by a newly built view.
        playChart(0, 40);
        playTo(47f);
        assertEquals("GAME_OVER", phase());
        int score = (int) read(view, "score");
        assertTrue(score > 700);
        assertEquals("\u65b0\u7eaa\u5f55", read(view, "judgeText"));
        assertTrue(drawnTexts().contains("\u6700\u9ad8 " + score));
        assertEquals(score, read(new HeadBeatView(activity), "bestScore"));
    }

    @Test
    public void volumeDownAndTapInPlayRecenter() {
        // Volume down is handled in INTRO too: it shows the recenter toast without starting a
        // round.
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("INTRO", phase());
        assertEquals("\u5df2\u5f52\u4e2d", read(view, "toastText"));
        tap();
        playTo(2.0f);
        nod();
        playTo(2.5f);
        // A tap during play recenters instead of restarting, so the phase stays PLAYING and the
        // toast flash is set.
        tap();
        assertEquals("PLAYING", phase());
        assertTrue((float) read(view, "toastFlash") > 0f);
        // Holding the recentered pose is no nod, though a nod note is due.
        pose(pitch);
        playTo(2.9f);
        assertEquals(0, read(view, "score"));
    }

    @Test
    public void pauseAndResumeFollowTheHost() throws InterruptedException {
        assertTrue(musicThread().isAlive());
        // Neither the view nor Activity.onKeyDown handles this key, so false comes back and the
        // phase is unchanged.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals("INTRO", phase());
        // Captured before pausing because musicThread matches only live threads and throws once
        // none is left.
        Thread music = musicThread();
        controller.pause();
        assertFalse(sensors.hasListener(view));
        // Waits up to 3 s for the music thread to finish after the pause.
        music.join(3000);
        assertFalse(music.isAlive());
        controller.resume();
        assertTrue(sensors.hasListener(view, gyro));
        assertTrue(musicThread().isAlive());
    }

    @Test
    public void surfaceRunsRenderLoopAndFrameDraws() throws Exception {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The view is its own holder callback, so calling these directly mirrors what the surface
        // would deliver.
        assertTrue(holder.getCallbacks().contains(view));
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, 0, 640, 480);
        // The render thread runs between surfaceCreated and surfaceDestroyed, and is already dead
        // when surfaceDestroyed returns.
        Thread render = thread("head-beat-render");
        assertTrue(render.isAlive());
        view.surfaceDestroyed(holder);
        assertFalse(render.isAlive());

        tap();
        playTo(1.0f);
        // drawGame is invoked on a recording canvas. The checked texts are the score, a move
        // label, a note label drawn at least twice, and an fps readout.
        List<String> texts = drawnTexts();
        assertTrue(texts.contains("\u5206 0"));
        assertTrue(texts.contains("\u70b9\u5934"));
        assertTrue(texts.stream().filter("\u549a"::equals).count() >= 2);
        assertTrue(texts.stream().anyMatch(text -> text.endsWith("fps")));
    }

    @Test
    public void musicAndEffectsReachAudioTrack() throws InterruptedException {
        // Writes may be reported from threads other than the test's, so a concurrent queue
        // collects them.
        ConcurrentLinkedQueue<byte[]> writes = new ConcurrentLinkedQueue<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> writes.add(data);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            tap();
            long until = System.currentTimeMillis() + 5000;
            // Polls every 20 ms for up to 5 s until a non-silent write of each size has been seen.
            while (!(hasWrite(writes, 2048) && hasWrite(writes, 7938)) && System.currentTimeMillis() < until) {
                Thread.sleep(20);
            }
            assertTrue(hasWrite(writes, 2048));
            assertTrue(hasWrite(writes, 7938));
        } finally {
            // The listener was added through a static call, so it is removed even when an assert
            // fails and cannot collect later tests' writes.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    /**
     * True only when some write has exactly this length and at least one nonzero byte, so silence
     * of that size does not count.
     */
    private static boolean hasWrite(Iterable<byte[]> writes, int bytes) {
        for (byte[] data : writes) {
            if (data.length != bytes) continue;
            for (byte b : data) if (b != 0) return true;
        }
        return false;
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    private void tap() {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private boolean press(int keyCode) {
        return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /** Tilts the head to the given pitch through a rotation-vector event. */
    private void pose(float radians) {
        pitch = radians;
        // A rotation of r radians about x is the quaternion x = sin(r/2), w = cos(r/2); for 0.2
        // rad that is about 0.0998 and 0.995.
        send(gameRotation, (float) Math.sin(radians / 2), 0f, 0f, (float) Math.cos(radians / 2));
    }

    private void nod() {
        pose(pitch == 0f ? 0.2f : 0f);
    }

    private void shake() {
        // A zero reading followed 5 ms later by 1.2 about z gives the view a sudden jump in
        // rotation rate.
        send(gyro, 0f, 0f, 0f);
        send(gyro, 0f, 0f, 1.2f);
    }

    private void send(Sensor sensor, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(eventNs += 5_000_000L).build(), sensor);
    }

    private void frame() {
        try {
            // update is private, so it is looked up by reflection and called with FRAME as its
            // float step.
            Method update = HeadBeatView.class.getDeclaredMethod("update", float.class);
            update.setAccessible(true);
            update.invoke(view, FRAME);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Also stops when the round leaves PLAYING, so a target past game over returns at once instead
     * of looping forever.
     */
    private void playTo(float songTime) {
        while ((float) read(view, "songTime") < songTime && phase().equals("PLAYING")) frame();
    }

    /**
     * Answers notes from..to-1 of the view's chart on time with the move each asks for; shortly
     * before a steady note the accelerometer reads a head at rest, gravity alone.
     */
    private void playChart(int from, int to) {
        // Each chart entry is read through its time and move fields, and move is compared by its
        // string form.
        Object[] chart = (Object[]) read(view, "chart");
        for (int i = from; i < to; i++) {
            float time = (float) read(chart[i], "time");
            String move = read(chart[i], "move").toString();
            if (move.equals("STEADY")) {
                // The resting reading is sent 0.2 s before a steady note, and no move follows it,
                // so the head reads still through the note.
                playTo(time - 0.2f);
                send(accel, 0f, 0f, SensorManager.GRAVITY_EARTH);
            }
            playTo(time);
            if (move.equals("NOD")) nod();
            else if (move.equals("SHAKE")) shake();
            // One frame after each answer lets update judge it before the next note is approached.
            frame();
        }
    }

    private String phase() {
        return read(view, "phase").toString();
    }

    private List<String> drawnTexts() {
        List<String> texts = new ArrayList<>();
        // Records every drawText string in call order while still drawing it onto a 480 by 640
        // bitmap.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        };
        try {
            Method draw = HeadBeatView.class.getDeclaredMethod("drawGame", Canvas.class);
            draw.setAccessible(true);
            draw.invoke(view, canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return texts;
    }

    private Thread musicThread() {
        return thread("head-beat-music");
    }

    private static Thread thread(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only live threads match, so an ended thread with the same name is skipped.
            if (thread.getName().equals(name) && thread.isAlive()) return thread;
        }
        throw new AssertionError("no thread " + name);
    }

    private static Object read(Object target, String name) {
        try {
            // getDeclaredField looks only at the target's own class, not its superclasses, so each
            // name must be declared there.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
