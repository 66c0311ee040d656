#include <stdio.h>
#include <jni.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswresample/swresample.h>
#include <libavutil/channel_layout.h>
#include <libavutil/mem.h>

/* Output: interleaved s16le stereo at 44100 Hz, 4 bytes per sample frame. */
#define OUT_RATE 44100
#define OUT_BYTES 4

/* Resample in_count samples (NULL, 0 drains the resampler) and append them to fp. */
static int write_samples(SwrContext *swr, FILE *fp, const uint8_t **in, int in_count)
{
    int max = swr_get_out_samples(swr, in_count);
    uint8_t *buf = av_malloc(max * OUT_BYTES);
    int n = swr_convert(swr, &buf, max, in, in_count);

    if (n > 0)
        fwrite(buf, OUT_BYTES, n, fp);
    av_free(buf);
    return n;
}

/* Send one packet (NULL flushes the decoder) and write every frame it gives. */
static int decode_packet(AVCodecContext *dec, const AVPacket *pkt, AVFrame *frame,
                         SwrContext **swr, FILE *fp)
{
    AVChannelLayout stereo = AV_CHANNEL_LAYOUT_STEREO;
    int ret = avcodec_send_packet(dec, pkt);

    /* A damaged packet is skipped, as the ffmpeg tool does. */
    if (ret == AVERROR_INVALIDDATA)
        return 0;
    if (ret < 0)
        return ret;

    while ((ret = avcodec_receive_frame(dec, frame)) >= 0) {
        /* The resampler is set up from the first frame's format. */
        if (*swr == NULL) {
            if (swr_alloc_set_opts2(swr, &stereo, AV_SAMPLE_FMT_S16, OUT_RATE,
                                    &frame->ch_layout, frame->format, frame->sample_rate,
                                    0, NULL) < 0 || swr_init(*swr) < 0)
                return -1;
        }
        ret = write_samples(*swr, fp, (const uint8_t **) frame->extended_data, frame->nb_samples);
        av_frame_unref(frame);
        if (ret < 0)
            return ret;
    }
    if (ret == AVERROR(EAGAIN) || ret == AVERROR_EOF || ret == AVERROR_INVALIDDATA)
        return 0;
    return ret;
}

/* Decode the audio of in into raw PCM at out. Returns 0 on success. */
static int decode_file(const char *in, const char *out)
{
    AVFormatContext *fmt = NULL;
    AVCodecContext *dec = NULL;
    const AVCodec *codec = NULL;
    SwrContext *swr = NULL;
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    FILE *fp = NULL;
    int stream;
    int ret = -1;

    if (avformat_open_input(&fmt, in, NULL, NULL) < 0)
        goto end;
    if (avformat_find_stream_info(fmt, NULL) < 0)
        goto end;
    stream = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0);
    if (stream < 0)
        goto end;

    dec = avcodec_alloc_context3(codec);
    avcodec_parameters_to_context(dec, fmt->streams[stream]->codecpar);
    if (avcodec_open2(dec, codec, NULL) < 0)
        goto end;

    fp = fopen(out, "wb");
    if (fp == NULL)
        goto end;

    while (av_read_frame(fmt, pkt) >= 0) {
        if (pkt->stream_index == stream && decode_packet(dec, pkt, frame, &swr, fp) < 0) {
            av_packet_unref(pkt);
            goto end;
        }
        av_packet_unref(pkt);
    }
    /* Flush the decoder, then the samples still held in the resampler. */
    if (decode_packet(dec, NULL, frame, &swr, fp) < 0)
        goto end;
    if (swr != NULL)
        while (write_samples(swr, fp, NULL, 0) > 0)
            ;
    ret = 0;

end:
    if (fp != NULL && fclose(fp) != 0)
        ret = -1;
    swr_free(&swr);
    av_frame_free(&frame);
    av_packet_free(&pkt);
    avcodec_free_context(&dec);
    avformat_close_input(&fmt);
    return ret;
}

JNIEXPORT jint JNICALL
Java_com_dorvevik_mixmusic_ffmpegJni_decodeFile(JNIEnv *env, jclass clazz, jstring in, jstring out)
{
    const char *inPath = (*env)->GetStringUTFChars(env, in, NULL);
    const char *outPath = (*env)->GetStringUTFChars(env, out, NULL);

    int ret = decode_file(inPath, outPath);

    (*env)->ReleaseStringUTFChars(env, in, inPath);
    (*env)->ReleaseStringUTFChars(env, out, outPath);
    return ret;
}
