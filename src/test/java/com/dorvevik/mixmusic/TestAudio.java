package com.dorvevik.mixmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.github.angads25.filepicker.model.FileListItem;
import com.github.angads25.filepicker.model.MarkedItemList;
import com.github.angads25.filepicker.view.FilePickerDialog;

import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Test helpers: tone MP3s made with the app's own Lame, the picker, decoding and tone checks. */
public final class TestAudio {
    /** The picker is rooted at /mnt, so the sources live under it. */
    static final File SOURCES = new File("/mnt/mixmusic-test");

    static File pcm(String name) {
        return new File(Environment.getExternalStorageDirectory(), "mixmusic/" + name);
    }

    /** One second of stereo tones at the given sample rate, encoded by the app's Lame. */
    static File writeMp3(String name, int rate, int leftHz, int rightHz) throws IOException {
        short[] left = tone(leftHz, rate, rate);
        short[] right = tone(rightHz, rate, rate);
        byte[] mp3 = new byte[80000];
        assertTrue(SOURCES.isDirectory() || SOURCES.mkdirs());
        File file = new File(SOURCES, name);
        Lame lame = new Lame();
        lame.init(rate, 2, rate, 128 * 1000, 5);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(mp3, 0, lame.encode(left, right, left.length, mp3));
            out.write(mp3, 0, lame.flush(mp3));
        }
        lame.close();
        return file;
    }

    static short[] tone(int hz, int rate, int samples) {
        short[] tone = new short[samples];
        for (int i = 0; i < samples; i++) {
            tone[i] = (short) (12000 * Math.sin(2 * Math.PI * hz * i / rate));
        }
        return tone;
    }

    static byte[] bytes(short[] samples) {
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().put(samples);
        return buffer.array();
    }

    /** The 16-bit little-endian samples of a PCM file, every step-th from first. */
    static short[] samples(File pcm, int first, int step) throws IOException {
        ShortBuffer all = ByteBuffer.wrap(Files.readAllBytes(pcm.toPath())).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] out = new short[Math.max(0, (all.limit() - first + step - 1) / step)];
        for (int i = 0; i < out.length; i++) {
            out[i] = all.get(first + i * step);
        }
        return out;
    }

    /** The tone's frequency in Hz at 44100 Hz, from the sign changes of the middle half. */
    static int frequency(short[] samples) {
        int from = samples.length / 4, to = samples.length * 3 / 4, changes = 0;
        for (int i = from + 1; i < to; i++) {
            if ((samples[i - 1] < 0) != (samples[i] < 0)) {
                changes++;
            }
        }
        return (int) Math.round(changes / 2.0 * 44100 / (to - from));
    }

    static void assertTone(int hz, short[] samples) {
        int found = frequency(samples);
        assertTrue("expected " + hz + " Hz, found " + found, Math.abs(found - hz) < hz / 10 + 5);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Picks SOURCES/name in the picker that the load button opens (at /mnt, or at the other pick's folder). */
    static void pick(View loadButton, String name) {
        MarkedItemList.clearSelectionList();
        loadButton.performClick();
        FilePickerDialog dialog = (FilePickerDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(com.github.angads25.filepicker.R.id.fileList);
        if (!click(list, name)) {
            assertTrue(click(list, SOURCES.getName()) && click(list, name));
        }
        dialog.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
    }

    private static boolean click(ListView list, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FileListItem) list.getAdapter().getItem(i)).getFilename().equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return true;
            }
        }
        return false;
    }

    /**
     * Taps play and checks what the tracks were given: the left file from skip, the right file
     * from 0, each in writes of up to 1024 bytes, the left starting again from 0 right after its
     * end. Then stops the player loops.
     */
    static void assertPlays(View play, AudioTrack trackL, byte[] divideL, byte[] divideR, int skip, Runnable stop) throws Exception {
        ByteArrayOutputStream playedL = new ByteArrayOutputStream(), playedR = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            synchronized (playedL) {
                (track == trackL ? playedL : playedR).write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            play.performClick();
            waitFor(() -> {
                synchronized (playedL) {
                    return playedL.size() > divideL.length && playedR.size() > divideR.length;
                }
            });
        } finally {
            stop.run();
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        synchronized (playedL) {
            assertArrayEquals(Arrays.copyOfRange(divideL, skip, skip + 1024), Arrays.copyOf(playedL.toByteArray(), 1024));
            assertArrayEquals(Arrays.copyOf(divideR, 1024), Arrays.copyOf(playedR.toByteArray(), 1024));
            int end = divideL.length - skip;
            assertArrayEquals(Arrays.copyOf(divideL, 1024), Arrays.copyOfRange(playedL.toByteArray(), end, end + 1024));
        }
    }

    /** Decodes an MP3 with the app's ffmpegJni into out, waiting for its message 10. */
    static void decode(File mp3, File out) throws Exception {
        final boolean[] done = {false};
        ffmpegJni decoder = new ffmpegJni();
        decoder.setmHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                done[0] |= msg.what == 10;
            }
        });
        decoder.setIOpath(mp3.getPath(), out.getPath());
        decoder.decode();
        waitFor(() -> done[0]);
    }
}
