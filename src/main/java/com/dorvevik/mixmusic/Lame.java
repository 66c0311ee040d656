/*
 * Native LAME MP3 encoder from the goolame library: init sets the formats, encode takes both
 * channels' samples, flush drains buffered frames, and close releases the encoder.
 */
package com.dorvevik.mixmusic;

/**
 * LAME库的封装类
 */
public class Lame {
    public String str = hello();
    static {
        System.loadLibrary("goolame");
    }

    public native String hello();
    public native void init(int inSampleRate,int inChannel,int outSampleRate,int outBitRate,int quality);
    public native int encode(short[] buffer_l,short[] buffer_r,int samples,byte[] mp3buff);
    public native int flush(byte[] mp3buff);
    public native void close();
}
