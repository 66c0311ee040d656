/*
 * Robolectric tests for the waveform screen that is reached from the main screen's mix button.
 * Before each test, setup writes two known split files: a 2 s left tone, and a right file whose
 * short tone sits at its end. It then opens the screen through the mix button with visual mode on.
 * Recorder replaces the canvas, so a test can count the drawn peaks and read their colours and
 * texts. Dragging and the zoom buttons set the offset between the two waveforms, and the play and
 * convert tests check that offset in the audio they produce.
 */
package com.dorvevik.mixmusic;

import static com.dorvevik.mixmusic.TestAudio.pcm;
import static com.dorvevik.mixmusic.TestAudio.samples;
import static com.dorvevik.mixmusic.TestAudio.tone;
import static com.dorvevik.mixmusic.TestAudio.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioTrack;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompositionTest {
    private SharedPreferences option;
    private ActivityController<CompositionActivity> composition;
    private CompositionActivity activity;
    private Pulse pulse1;
    private Pulse pulse2;

    /** Records what a Pulse draws. */
    static class Recorder extends Canvas {
        /**
         * Copy of the points of the last drawLines call, four floats per line; a later call
         * replaces it.
         */
        float[] peaks;
        /**
         * Paint colour of that same last drawLines call.
         */
        int peakColor;
        /**
         * Each drawn text is stored with its paint colour in hex, so one string check covers both
         * the text and the colour.
         */
        final List<String> texts = new ArrayList<>();
        /**
         * Colour of every single drawLine call, in call order; the tests only check whether a
         * colour is present.
         */
        final List<Integer> rulerColors = new ArrayList<>();

        /**
         * The 1920 by 300 bitmap gives the canvas real bounds, while the overridden calls never
         * paint on it.
         */
        Recorder() {
            super(Bitmap.createBitmap(1920, 300, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawLines(float[] pts, Paint paint) {
            peaks = pts.clone();
            peakColor = paint.getColor();
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text + " " + Integer.toHexString(paint.getColor()));
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            rulerColors.add(paint.getColor());
        }

        int peakCount() {
            int count = 0;
            // Counts lines by their start y, index 1 of each four-float group, and stops at the
            // first zero. This relies on the unused tail of the point array being zero and on no
            // real peak starting at y 0.
            while (peaks[count * 4 + 1] != 0) {
                count++;
            }
            return count;
        }
    }

    /**
     * Runs before each test. It turns visual_convert on, so the mix button opens
     * CompositionActivity, then writes the split files the screen reads. Finally it builds the
     * screen from the intent that the click started, as a user would reach it.
     */
    @Before
    public void openFromTheMainScreen() throws Exception {
        option = RuntimeEnvironment.getApplication().getSharedPreferences("option", Context.MODE_PRIVATE);
        option.edit().putBoolean("visual_convert", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // As the split leaves them: divideL 2 s of 440 Hz, divideR 1.6 s of silence then 0.4 s of 1000 Hz.
        Files.write(pcm("divideL.pcm").toPath(), TestAudio.bytes(tone(440, 44100, 88200)));
        // 88200 zero samples make 2 s of silence at 44100 Hz. The tone is copied in from sample
        // 70560 for 17640 samples, and 70560 + 17640 = 88200, so the tone ends on the last sample.
        short[] right = new short[88200];
        System.arraycopy(tone(1000, 44100, 17640), 0, right, 70560, 17640);
        Files.write(pcm("divideR.pcm").toPath(), TestAudio.bytes(right));
        main.mixButton.performClick();
        // The intent comes from the mix click, so the screen gets whatever extras MainActivity put
        // in it.
        composition = Robolectric.buildActivity(CompositionActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        activity = composition.get();
        // The first test's colour checks treat pulse1 as the right waveform and pulse2 as the left
        // one.
        pulse1 = activity.findViewById(R.id.pulse1);
        pulse2 = activity.findViewById(R.id.pulse2);
    }

    /** The mean loudness of samples from to to. */
    private static long level(short[] samples, int from, int to) {
        long sum = 0;
        for (int i = from; i < to; i++) {
            sum += Math.abs(samples[i]);
        }
        // Integer division truncates: samples 1000 and -3001 give 4001 / 2 = 2000. An empty range
        // (from == to) throws ArithmeticException.
        return sum / (to - from);
    }

    /**
     * Sends a touch down at x 100 and a move to x 100 + dx, with no up event. The drag test shows
     * this shifts the waveform by dx pixels: dx 60 puts its left edge at 60.
     */
    private static void drag(Pulse pulse, int dx) {
        pulse.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        pulse.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100 + dx, 10, 0));
    }

    @Test
    public void waveformsAreReadOnceAndDrawnAsOnePeakPer2756BytesWithRulerAndTotalTime() throws Exception {
        // Eight zoom-out clicks bring the zoom down to 1, the scale at which the peak counts below
        // are taken.
        for (int i = 0; i < 8; i++) {
            activity.findViewById(R.id.zoom_out).performClick();
        }
        assertEquals(1, pulse1.getZoom());
        Recorder right = new Recorder(), left = new Recorder();
        pulse1.draw(right);
        pulse2.draw(left);
        // 176400 bytes give 64 full reads of 2756 bytes and a last short one.
        assertEquals(65, right.peakCount());
        assertEquals(65, left.peakCount());
        // Start y of the eleventh line (index 10) of the left drawing, allowed to be off by one
        // pixel.
        assertEquals(150 + 12000 / 327f, left.peaks[4 * 10 + 1], 1);
        int leftColor = activity.getResources().getColor(R.color.leftColor);
        int rightColor = activity.getResources().getColor(R.color.rightColor);
        int mixColor = activity.getResources().getColor(R.color.mixColor);
        // Peaks use each side's own colour. The right waveform's ruler uses both its own colour
        // and the mix colour.
        assertEquals(leftColor, left.peakColor);
        assertTrue(right.rulerColors.contains(rightColor) && right.rulerColors.contains(mixColor));
        // Both waveforms print their 2 s length as 0:2, in the mix colour.
        assertTrue(right.texts.contains("0:2 " + Integer.toHexString(mixColor)));
        assertTrue(left.texts.contains("0:2 " + Integer.toHexString(mixColor)));

        // After the right file is deleted, a redraw still finds 65 peaks, so the peaks are kept
        // from the first read and not read again on each draw.
        pcm("divideR.pcm").delete();
        Recorder again = new Recorder();
        pulse1.draw(again);
        assertEquals(65, again.peakCount());
    }

    @Test
    public void dragMovesTheWaveformAndZoomSetsTheSecondsPerPixel() {
        // At the starting zoom one pixel is 1.6 s, so a 60-pixel drag gives a skip of 60 × 1.6 =
        // 96 s.
        drag(pulse1, 60);
        assertEquals(60, pulse1.getLeft());
        assertEquals(60 * 1.6, pulse1.getSkipTime(), 1e-4);
        activity.findViewById(R.id.zoom_out).performClick();
        // One zoom-out halves the seconds per pixel, so the same 60 pixels now mean 48 s.
        assertEquals(60 * 0.8, pulse1.getSkipTime(), 1e-4);
        activity.findViewById(R.id.zoom_in).performClick();
        activity.findViewById(R.id.zoom_in).performClick();
        assertEquals(256, pulse1.getZoom());
        // Reset sets zoom 32 and clears both the drag position and the skip time.
        activity.findViewById(R.id.zoom_reset).performClick();
        assertEquals(32, pulse1.getZoom());
        assertEquals(0, pulse1.getLeft());
        assertEquals(0, pulse1.getSkipTime(), 0);
    }

    @Test
    public void playSkipsTheLeftFileByAPositiveOffsetBetweenTheWaveformsUntilDestroy() throws Exception {
        byte[] divideL = Files.readAllBytes(pcm("divideL.pcm").toPath());
        byte[] divideR = Files.readAllBytes(pcm("divideR.pcm").toPath());
        // The private left track is fetched so it can be handed to assertPlays and its volumes
        // read after destroy.
        AudioTrack trackL = ReflectionHelpers.getField(activity, "audioTrackL");
        // A one-pixel drag of pulse1 is enough to give a non-zero offset at the starting zoom.
        drag(pulse1, 1);
        // A missing file starts no player loop.
        pcm("divideL.pcm").delete();
        activity.findViewById(R.id.play).performClick();
        // play must not mark the left track as playing while its file is missing.
        assertFalse(activity.LaudioTrackIsPlaying);
        // The file is restored byte for byte before the real play.
        Files.write(pcm("divideL.pcm").toPath(), divideL);
        // One pixel at zoom 256 is 1.6 s: 141120 bytes of the left file are skipped.
        TestAudio.assertPlays(activity.findViewById(R.id.play), trackL, divideL, divideR, 141120, composition::destroy);
        // After destroy, both player threads must end instead of looping on.
        waitFor(() -> !activity.Lplayer.isAlive() && !activity.Rplayer.isAlive());
        // A right volume of 0 on the left track means the left file is heard only on the left
        // side.
        assertEquals(0.0f, (float) ReflectionHelpers.getField(trackL, "mRightVolume"), 0);
    }

    @Test
    public void convertWritesTheMp3WithTheLastPlaysOffsetAndUpCloses() throws Exception {
        // Counter 2 names the output mix2.mp3 and must then become 3; deleteCache makes convert
        // remove the split files.
        option.edit().putInt("number", 2).putBoolean("deleteCache", true).commit();
        // Dragging pulse2, the left waveform, gives an offset of the opposite sign to the play
        // test's pulse1 drag.
        drag(pulse2, 1);
        // play records the current offset for convert. Both playing flags are then cleared by
        // hand, so no playback counts as running when convert starts.
        activity.findViewById(R.id.play).performClick();
        activity.LaudioTrackIsPlaying = false;
        activity.RaudioTrackIsPlaying = false;
        shadowOf(activity).clickMenuItem(R.id.composition_convert);
        // The finished toast is the signal that convert has completed, since it does not finish
        // within the click.
        waitFor(() -> "output file is in /sdcard/mixmusic".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, option.getInt("number", 0));

        assertFalse(pcm("divideL.pcm").exists() || pcm("divideR.pcm").exists());
        File decoded = pcm("check.pcm");
        // Decoding the MP3 back to PCM lets the test check each channel's content and length.
        TestAudio.decode(pcm("mix2.mp3"), decoded);
        // An offset of -1.6 s skips the right file's silence: its tone starts at once, and
        // after its 0.4 s the right side is silent. The left tone lasts to its end, and past
        // its 88200 samples the MP3 holds no more than the encoder's delay and padding.
        short[] right = samples(decoded, 1, 2);
        short[] left = samples(decoded, 0, 2);
        // Samples 4410 to 13230 (0.1 s to 0.3 s) lie inside the right tone. From sample 22050 (0.5
        // s) on, the right side must be near silent.
        assertTrue(level(right, 4410, 13230) > 3000 && level(right, 22050, 88200) < 100);
        assertTrue(level(left, 89000, 90000) > 3000 && left.length < 88200 + 3300);
        // Only the first 70000 samples are checked for 440 Hz, which leaves out the tail where the
        // encoder's padding lies.
        TestAudio.assertTone(440, Arrays.copyOf(left, 70000));

        // The toolbar's up item finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
