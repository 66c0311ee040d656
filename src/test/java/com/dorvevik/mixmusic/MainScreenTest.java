/*
 * Robolectric tests that drive the main screen the way a user does: pick two MP3 sources, split
 * them, preview, and mix. setUp writes two sources with a different tone on each channel, so each
 * later stage can be checked by which tone ends up on which side. load and loadAndSplit wait until
 * controls appear and the progress dialog is gone before going on. The option preferences number,
 * name, deleteCache and visual_convert are set per test to steer the mix output.
 */
package com.dorvevik.mixmusic;

import static com.dorvevik.mixmusic.TestAudio.assertTone;
import static com.dorvevik.mixmusic.TestAudio.pcm;
import static com.dorvevik.mixmusic.TestAudio.pick;
import static com.dorvevik.mixmusic.TestAudio.samples;
import static com.dorvevik.mixmusic.TestAudio.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private SharedPreferences option;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted up front, so picking and writing files goes ahead
        // without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        option = app.getSharedPreferences("option", Context.MODE_PRIVATE);
        // Left source: 440 Hz left, 2000 Hz right; right source, at 48 kHz: 2000 Hz left, 1000 Hz right.
        TestAudio.writeMp3("left.mp3", 44100, 440, 2000);
        TestAudio.writeMp3("right.mp3", 48000, 2000, 1000);
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * True while any ProgressDialog shown so far is still showing. Decoding, splitting and mixing
     * count as done only once this returns false.
     */
    private static boolean progressShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static void load(MainActivity activity) throws Exception {
        pick(activity.leftAudioLoadButton, "left.mp3");
        // divideButton turns visible once the left file is decoded, so it is the left-side signal.
        waitFor(() -> activity.divideButton.getVisibility() == View.VISIBLE && !progressShowing());
        pick(activity.rightAudioLoadButton, "right.mp3");
        // divideButton is already visible from the left file, so a non-empty RR.pcm, the right
        // file's own output, is the sign that its decode has run.
        waitFor(() -> pcm("RR.pcm").length() > 0 && !progressShowing());
    }

    private static void loadAndSplit(MainActivity activity) throws Exception {
        load(activity);
        activity.divideButton.performClick();
        // The mix button turning visible marks the end of the split.
        waitFor(() -> activity.mixButton.getVisibility() == View.VISIBLE && !progressShowing());
    }

    @Test
    public void loadDecodesEachPickedFileToStereoPcmAt44100() throws Exception {
        MainActivity activity = start();
        load(activity);

        // Each load button then shows the name of the picked file.
        assertEquals("left.mp3", activity.leftAudioLoadButton.getText().toString());
        assertEquals("right.mp3", activity.rightAudioLoadButton.getText().toString());
        assertEquals(View.VISIBLE, activity.divideButton.getVisibility());
        // Channel 0 of 2 holds the left tone and channel 1 the right tone, as written in setUp.
        assertTone(440, samples(pcm("LL.pcm"), 0, 2));
        assertTone(2000, samples(pcm("LL.pcm"), 1, 2));
        // The 48 kHz source is converted to 44100 Hz: its tones keep their pitch.
        assertTone(2000, samples(pcm("RR.pcm"), 0, 2));
        assertTone(1000, samples(pcm("RR.pcm"), 1, 2));
    }

    @Test
    public void splitKeepsTheLeftChannelOfLeftAndTheRightChannelOfRight() throws Exception {
        MainActivity activity = start();
        loadAndSplit(activity);

        // The split files are mono, so each is read as channel 0 of 1.
        short[] left = samples(pcm("divideL.pcm"), 0, 1);
        short[] right = samples(pcm("divideR.pcm"), 0, 1);
        // More than 30000 samples each, so the array comparisons below cannot pass on empty files.
        assertTrue(left.length > 30000 && right.length > 30000);
        // divideL is exactly the left channel of LL.pcm, and divideR exactly the right channel of
        // RR.pcm; the other two channels are dropped.
        assertArrayEquals(samples(pcm("LL.pcm"), 0, 2), left);
        assertArrayEquals(samples(pcm("RR.pcm"), 1, 2), right);
        assertTone(440, left);
        assertTone(1000, right);
        // After the split, the play button and the offset bar appear.
        assertEquals(View.VISIBLE, activity.playButton.getVisibility());
        assertEquals(View.VISIBLE, activity.skip.getVisibility());
    }

    @Test
    public void offsetLabelCountsTenthsAndRangeGrowsAtItsEnd() {
        MainActivity activity = start();

        // Each step of the bar is a tenth of a second, so 15 shows +1.5s.
        activity.skip.setProgress(15);
        assertEquals("+1.5s", activity.skipText.getText().toString());
        // Reaching the maximum raises it by one (100 to 101, then 101 to 102), so the offset can
        // keep growing; going back to 0 resets the maximum to 100.
        activity.skip.setProgress(100);
        assertEquals(101, activity.skip.getMax());
        activity.skip.setProgress(101);
        assertEquals(102, activity.skip.getMax());
        activity.skip.setProgress(0);
        assertEquals(100, activity.skip.getMax());
        assertEquals("+0.0s", activity.skipText.getText().toString());
    }

    @Test
    public void previewPlaysLeftSkippedByTheOffsetAndRightPannedAndLoopsUntilDestroy() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Before the split there is nothing to play.
        activity.playButton.performClick();
        assertFalse(activity.LaudioTrackIsPlaying);
        // Each split file holds 44100 samples, 1 s at 44100 Hz, written as bytes.
        byte[] divideL = TestAudio.bytes(TestAudio.tone(440, 44100, 44100));
        byte[] divideR = TestAudio.bytes(TestAudio.tone(1000, 44100, 44100));
        Files.write(pcm("divideL.pcm").toPath(), divideL);
        Files.write(pcm("divideR.pcm").toPath(), divideR);
        AudioTrack trackL = ReflectionHelpers.getField(activity, "audioTrackL");
        AudioTrack trackR = ReflectionHelpers.getField(activity, "audioTrackR");
        // Progress 5 means +0.5 s. One second of 16-bit mono at 44100 Hz is 88200 bytes, so each
        // tenth is 8820 bytes and 5 × 8820 = 44100 bytes of the left file are skipped.
        activity.skip.setProgress(5);
        TestAudio.assertPlays(activity.playButton, trackL, divideL, divideR, 5 * 8820, controller::destroy);
        // destroy must stop both player threads.
        waitFor(() -> !activity.Lplayer.isAlive() && !activity.Rplayer.isAlive());
        // The left track plays only on the left side, and the right track only on the right.
        assertEquals(1.0f, (float) ReflectionHelpers.getField(trackL, "mLeftVolume"), 0);
        assertEquals(0.0f, (float) ReflectionHelpers.getField(trackL, "mRightVolume"), 0);
        assertEquals(0.0f, (float) ReflectionHelpers.getField(trackR, "mLeftVolume"), 0);
        assertEquals(1.0f, (float) ReflectionHelpers.getField(trackR, "mRightVolume"), 0);
    }

    @Test
    public void mixEncodesLeftAndRightSourcesIntoOneStereoMp3() throws Exception {
        MainActivity activity = start();
        loadAndSplit(activity);
        activity.mixButton.performClick();
        // The load buttons are enabled again once mixing ends. The counter moves from its default
        // 0 to 1, and the 0 names this output mix0.mp3.
        waitFor(() -> activity.leftAudioLoadButton.isEnabled() && option.getInt("number", 0) == 1);

        File mp3 = pcm("mix0.mp3");
        File decoded = pcm("check.pcm");
        TestAudio.decode(mp3, decoded);
        assertTone(440, samples(decoded, 0, 2));
        assertTone(1000, samples(decoded, 1, 2));
        // With deleteCache not set, the split and decoded files stay after mixing.
        assertTrue(pcm("divideL.pcm").exists() && pcm("LL.pcm").exists());
        assertEquals("output file is in /sdcard/mixmusic", ShadowToast.getTextOfLatestToast());
        assertFalse(progressShowing());
        // The mix button hides itself after a mix.
        assertEquals(View.INVISIBLE, activity.mixButton.getVisibility());
    }

    @Test
    public void visualModeOpensTheCompositionScreen() {
        option.edit().putBoolean("visual_convert", true).commit();
        MainActivity activity = start();
        // With visual_convert on, mix opens CompositionActivity even on a fresh screen with
        // nothing loaded.
        activity.mixButton.performClick();

        assertEquals(CompositionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void byte2ShortJoinsLittleEndianWithoutSignExtendingTheLowByte() {
        // Low byte comes first: 0x34 then 0x12 gives 0x1234.
        assertEquals(0x1234, MainActivity.byte2Short((byte) 0x34, (byte) 0x12));
        // 0xF0 is -16 as a byte; the expected 0x01F0 shows it enters as 240, with no sign bits
        // spilling into the high byte.
        assertEquals(0x01F0, MainActivity.byte2Short((byte) 0xF0, (byte) 0x01));
        // 0xFE and 0xFF give -2, so the result is a signed 16-bit value.
        assertEquals(-2, MainActivity.byte2Short((byte) 0xFE, (byte) 0xFF));
    }

    @Test
    public void mixNameComesFromTheCounterOrTheStoredNameAndDeleteCacheRemovesThePcm() throws Exception {
        // With counter 3 and deleteCache on, the mix must be written as mix3.mp3 and every cache
        // file removed.
        option.edit().putInt("number", 3).putBoolean("deleteCache", true).commit();
        MainActivity activity = start();
        // 16384 zero bytes, silent audio, go into all four cache files, so mixing has input
        // without a load or split.
        byte[] silence = new byte[16384];
        for (String name : new String[]{"LL.pcm", "RR.pcm", "divideL.pcm", "divideR.pcm"}) {
            Files.write(pcm(name).toPath(), silence);
        }
        activity.mixButton.performClick();
        // divideR.pcm vanishing marks the end of the cache cleanup.
        waitFor(() -> option.getInt("number", 0) == 4 && !pcm("divideR.pcm").exists());
        assertTrue(pcm("mix3.mp3").length() > 0);
        assertFalse(pcm("LL.pcm").exists() || pcm("RR.pcm").exists() || pcm("divideL.pcm").exists());

        // A stored name overrides the counter: the output is song.mp3 and no mix4.mp3 is written,
        // yet the counter still rises to 5.
        option.edit().putString("name", "song.mp3").putBoolean("deleteCache", false).commit();
        Files.write(pcm("divideL.pcm").toPath(), silence);
        Files.write(pcm("divideR.pcm").toPath(), silence);
        activity.mixButton.performClick();
        waitFor(() -> option.getInt("number", 0) == 5);
        assertTrue(pcm("song.mp3").length() > 0);
        assertFalse(pcm("mix4.mp3").exists());
        // With deleteCache off, the split file stays.
        assertTrue(pcm("divideL.pcm").exists());
    }
}
