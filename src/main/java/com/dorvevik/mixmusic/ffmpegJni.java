package com.dorvevik.mixmusic;

import android.os.Handler;

/**
 * FFmpeg解码的封装类
 * Decodes an audio file to raw s16le stereo PCM at 44100 Hz.
 */
public class ffmpegJni {
    private Handler mHandler;
    private String inPath;
    private String outPath;
    static {
        System.loadLibrary("ffmpegjni");
    }

    public void setmHandler(Handler handler) {
        mHandler = handler;
    }

    public void setIOpath(String in, String out) {
        inPath = in;
        outPath = out;
    }

    //在新线程中解码：成功发送3和10，失败只发送10
    public void decode() {
        // Copied now, because setIOpath may be called again while this decode runs.
        final String in = inPath;
        final String out = outPath;
        final Handler handler = mHandler;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (decodeFile(in, out) == 0) {
                    handler.sendEmptyMessage(3);
                }
                handler.sendEmptyMessage(10);
            }
        }).start();
    }

    // Returns 0 on success.
    private static native int decodeFile(String in, String out);
}
