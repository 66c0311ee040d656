/*
 * Draws a mirrored peak waveform of an audio file with a time ruler, and lets one finger drag it
 * sideways. On the first draw after setSrcPath, AnsData reads the file once in buffer-sized chunks
 * and stores one peak per chunk in motherPos. Every onDraw then calls reSample, which merges
 * ZoomSize peaks into one vertical segment every 5 px in childPos, and drawTimeLine places ticks
 * and labels over the same width. The zoom methods only change ZoomSize, which the next draw uses.
 * Dragging moves the view's left edge, which getSkipTime turns into an offset.
 */
package com.dorvevik.mixmusic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class Pulse extends View {    //绘制音频波形图View

    private String srcPath = null;
    /**
     * Number of stored peaks merged into one drawn segment; the zoom methods keep it a power of
     * two from 1 to 256, starting at 256.
     */
    private int ZoomSize = 256;//压缩倍数，重采样时每ZoomSize个点取一个最大值
    /**
     * Sized once from the initial ZoomSize: 705600 / 256 = 2756 bytes per read, so later zoom
     * changes leave the chunk size alone and each chunk still yields one peak.
     */
    private byte[] buffer = new byte[705600 / ZoomSize];//原始的byte数组
    /**
     * Number of segments from the last reSample; drawTimeLine uses it times 5 as the drawn width.
     */
    private int timeLineNum = 0;
    /**
     * Count of valid entries in motherPos, i.e. the number of chunks read.
     */
    private int motherIndex = 0;//父序列长度
    /**
     * Holds at most COUNT peaks, so a file is limited to COUNT chunks of buffer.length bytes.
     */
    private float[] motherPos = new float[COUNT];//每次读取数据得到的峰值序列
    static final int COUNT = 102400;
    /**
     * Four floats per segment (x0, y0, x1, y1), the layout Canvas.drawLines expects, giving room
     * for 102400 segments.
     */
    private float[] childPos = new float[409600];//压缩后用于绘制的线段坐标
    /**
     * Set after the first read attempt with a path, so the file is parsed once rather than on
     * every draw.
     */
    private boolean isRead = false;//判断是否读取到数据，读取到一次即不在读
    /**
     * Taken from available() when the file is opened; used only for the total-time label.
     */
    private long fileSize = 0;// 文件字节总量
    double skipTime = 0;//手指滑动的时候改变时间
    private Paint paint = new Paint();//波形画笔

    private FileInputStream in;
    private File sourceFile;
    /**
     * Last and current raw screen x of the finger during a drag.
     */
    int oldXPos, newXPos;

    public Pulse(Context context) {//初始化构造器
        super(context);
    }

    public Pulse(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSrcPath(String path) {
        srcPath = path;
    }

    /**
     * Halves ZoomSize down to 1, so each segment covers fewer peaks and the waveform grows wider.
     */
    public void ZoomOut() {//减小压缩倍数
        if (ZoomSize > 1) {
            ZoomSize /= 2;
        }
    }

    /**
     * Doubles ZoomSize while it is at most 255; from 128 it reaches 256 and stops there, so 512
     * never occurs.
     */
    public void ZoomIn() {//增大压缩倍数
        if (ZoomSize <= 255) {
            ZoomSize *= 2;
        }
    }

    /**
     * Sets factor 32 and lays the view out with its left edge at 0, which undoes any drag offset
     * so getSkipTime returns 0.
     */
    public void ResetZoom() {//重置压缩倍数并回到起点
        ZoomSize = 32;
        layout(0, getTop(), getRight(), getBottom());
    }

    public int getZoom() {//获取压缩倍数
        return ZoomSize;
    }

    /**
     * Multiplies the current left offset by 0.00625 × ZoomSize (0.00625 at zoom 1 up to 1.6 at
     * 256). At zoom 1, seconds labels are 32 segments × 5 px = 160 px apart, and 160 × 0.00625 =
     * 1.0, so the result counts those label steps. For example, left −500 at zoom 32 gives −100.
     */
    public float getSkipTime() {//获取跳转时间，手指移动的时候调用
        switch (ZoomSize) {
            case 1:
                skipTime = getLeft();
                skipTime *= 0.00625;
                break;
            case 2:
                skipTime = getLeft();
                skipTime *= 0.0125;
                break;
            case 4:
                skipTime = getLeft();
                skipTime *= 0.025;
                break;
            case 8:
                skipTime = getLeft();
                skipTime *= 0.05;
                break;
            case 16:
                skipTime = getLeft();
                skipTime *= 0.1;
                break;
            case 32:
                skipTime = getLeft();
                skipTime *= 0.2;
                break;
            case 64:
                skipTime = getLeft();
                skipTime *= 0.4;
                break;
            case 128:
                skipTime = getLeft();
                skipTime *= 0.8;
                break;
            case 256:
                skipTime = getLeft();
                skipTime *= 1.6;
                break;
            default:
                break;
        }

        return (float) skipTime;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        // init loads data if needed and rebuilds childPos at the current ZoomSize, so a zoom
        // change shows on the next draw.
        init();
        canvas.drawLines(childPos, paint);
        drawTimeLine(canvas, ZoomSize, timeLineNum);

        // Clearing after drawing means a later pass at a coarser zoom, which writes fewer
        // segments, leaves no old segments behind.
        Arrays.fill(childPos, 0);//清空数组
        Log.d("Pulse", "left offset" + this.getLeft());
    }

    /**
     * @param ZoomSize 压缩倍数
     * @param index    要压缩的源数组里的长度
     * @param Mpos     压缩的源数组
     */
    private void reSample(int ZoomSize, int index, float[] Mpos) {
        int childIndex = 0;
        float temp = 0;
        float remax = 0;
        // Each step takes the maximum of ZoomSize consecutive peaks; e.g. 1000 peaks at ZoomSize
        // 32 give i = 0, 32, …, 992, i.e. 32 segments.
        for (int i = 0; i < index; i += ZoomSize) {
            remax = 0;
            for (int j = 0; j < ZoomSize; j++) {
                temp = Mpos[i + j];
                if (temp > remax) {
                    remax = temp;
                }
            }

            // Segments sit 5 px apart; with 32 segments the last is at x = 155.
            childPos[childIndex * 4] = childIndex * 5;
            // 32767 / 100 is integer division (327), so a peak of 16350 lifts y0 to 150 + 50 = 200
            // and y1 becomes 300 − 200 = 100: a bar mirrored around y = 150 in a 300 px band.
            childPos[childIndex * 4 + 1] = 150 + remax / (32767 / 100);
            childPos[childIndex * 4 + 2] = childIndex * 5;
            childPos[childIndex * 4 + 3] = 300 - childPos[childIndex * 4 + 1];
            childIndex++;
        }
        timeLineNum = childIndex;
        Log.d("Pulse", "childIndex=" + childIndex);

    }

    private void init() {

        paint.setColor(getResources().getColor(R.color.leftColor));
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL);
        // The paint is set up on every draw, but the file is read only while isRead is false.
        if (!isRead) {
            AnsData();
        }
        reSample(ZoomSize, motherIndex, motherPos);
        Log.d("Pulse", "init again");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w, h;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Sizes used when a dimension is WRAP_CONTENT: 1920 px wide and 300 px high, matching the
        // 300 px band reSample draws in.
        h = 300;
        w = 1920;
        // Only three layout-parameter combinations are handled; any other combination keeps the
        // size set by super.onMeasure.
        if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(w, h);
        } else if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT && getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) {
            setMeasuredDimension(w, heightSize);
        } else if (getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(widthSize, h);
        }
    }

    private void AnsData() {
        // With no path nothing is read and isRead stays false, so the next draw tries again.
        if (srcPath != null) {
            try {
                sourceFile = new File(srcPath);
                in = new FileInputStream(sourceFile);

                // 获取文件字节总量
                fileSize = in.available();
                int index = 0;

                // 定义保存读取数据的变量
                int cursor;
                // 循环读取数据
                while ((cursor = in.read(buffer, 0, buffer.length)) > 0) {
                    int maxN = -32767;
                    int minN = 32767;
                    int i = 0;
                    // 遍历所读取的16位采样，求峰值
                    for (; i + 1 < cursor; i += 2) {
                        int num = MainActivity.byte2Short(buffer[i], buffer[i + 1]);
                        if (num > maxN) {
                            maxN = num;
                        }
                        if (num < minN) {
                            minN = num;
                        }
                        minN |= 0x80;
                    }
                    if (minN > maxN) {
                        maxN = minN;
                    }
                    motherPos[index++] = maxN;
                    motherIndex = index;

                }
                in.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
            // Set even after an IOException, so a failed file is not read again on later draws.
            isRead = true;
        }
    }

    /**
     * Draws the ruler over the waveform width of indexNum × 5 px. precision is the current
     * ZoomSize and picks the spacing, so a minute label lands every 1920 / ZoomSize segments (1920
     * at zoom 1, 60 at 32, 15 at 128). ZoomSize 256 matches no case, so only the borders and total
     * time are drawn.
     */
    private void drawTimeLine(Canvas canvas, int precision, int indexNum) {//绘制标尺

        Paint timePaint1 = new Paint();
        Paint timePaint2 = new Paint();
        Paint timePaint3 = new Paint();
        timePaint1.setStrokeWidth(6);
        timePaint2.setStrokeWidth(6);
        timePaint3.setStrokeWidth(8);
        timePaint1.setTextSize(32);
        timePaint2.setTextSize(32);
        timePaint3.setTextSize(32);
        timePaint3.setColor(getResources().getColor(R.color.leftColor));
        timePaint1.setColor(getResources().getColor(R.color.rightColor));
        timePaint2.setColor(getResources().getColor(R.color.mixColor));
        timePaint1.setStyle(Paint.Style.FILL);
        timePaint2.setStyle(Paint.Style.FILL);
        canvas.drawLine(0, 0, indexNum * 5, 0, timePaint1);
        canvas.drawLine(0, this.getHeight(), indexNum * 5, this.getHeight(), timePaint1);
        canvas.drawLine(1, 0, 1, this.getHeight(), timePaint2);
        // Whole seconds from fileSize; e.g. 10,584,000 / 44100 / 2 = 120, shown after the
        // waveform's end as "2:0" because seconds are not zero-padded.
        long totalTime = fileSize / 44100 / 2;
        canvas.drawText(totalTime / 60 + ":" + totalTime % 60, indexNum * 5 + 5, this.getHeight(), timePaint2);
        canvas.drawLine(indexNum * 5, this.getHeight(), indexNum * 5, 0, timePaint2);
        // The minute and second counters restart at 0 on every draw, so labels count from the
        // waveform's own left end.
        int m = 0;
        int s = 0;
        for (int i = 0; i < indexNum; i++) {
            switch (precision) {
                // At zoom 1 there are short ticks every 4 segments, a seconds label every 32 and a
                // minute label every 1920; 1920 / 32 = 60 labels per minute.
                case 1:
                    if (i % 4 == 0) {
                        canvas.drawLine(i * 5, 0, i * 5, this.getHeight() / 20, timePaint2);
                        canvas.drawLine(i * 5, this.getHeight() - this.getHeight() / 20, i * 5, this.getHeight(), timePaint2);
                    }
                    if (i % 32 == 0) {
                        if (i % 160 == 0) {
                            if (i % 320 == 0) {
                                if (i % 480 == 0) {
                                    if (i % 960 == 0) {
                                        if (i % 1920 == 0) {
                                            canvas.drawText(m + "m", i * 5 + 4, this.getHeight() / 10, timePaint3);
                                            canvas.drawText(m + "m", i * 5 + 4, this.getHeight() - this.getHeight() / 10, timePaint3);
                                            m++;
                                            canvas.drawLine(5.0f * i, 0, i * 5, this.getHeight() / 10, timePaint1);
                                            canvas.drawLine(5.0f * i, this.getHeight(), i * 5, this.getHeight() - this.getHeight() / 10, timePaint1);
                                            s++;
                                            // break leaves the switch, not the for loop, so at a
                                            // minute mark the seconds label is skipped and the
                                            // loop goes on with the next i.
                                            break;
                                        }
                                        canvas.drawLine(i * 5, 0, i * 5, this.getHeight() / 20, timePaint2);
                                        canvas.drawLine(i * 5, getBottom(), i * 5, getBottom() - this.getHeight() / 20, timePaint2);
                                    }
                                    canvas.drawLine(i * 5, 0, i * 5, this.getHeight() / 20, timePaint2);
                                    canvas.drawLine(i * 5, getBottom(), i * 5, getBottom() - this.getHeight() / 20, timePaint2);
                                }
                                canvas.drawLine(i * 5, getBottom(), i * 5, getBottom() - this.getHeight() / 20, timePaint2);
                                canvas.drawLine(i * 5, 0, i * 5, this.getHeight() / 20, timePaint2);
                            }
                            canvas.drawLine(i * 5, 0, i * 5, this.getHeight() / 20, timePaint2);
                            canvas.drawLine(i * 5, getBottom(), i * 5, getBottom() - this.getHeight() / 20, timePaint2);
                        }
                        // Once s passes 60 it restarts at 1.
                        if (s > 60) {
                            s = 1;
                        }
                        canvas.drawText(s + "s", i * 5 + 4, this.getHeight() / 10 + 5, timePaint1);
                        canvas.drawLine(i * 5, 0, i * 5, this.getHeight() / 10, timePaint2);
                        canvas.drawText(s + "s", i * 5 + 4, this.getHeight() - this.getHeight() / 10 - 5, timePaint1);
                        canvas.drawLine(i * 5, this.getHeight(), i * 5, this.getHeight() - this.getHeight() / 10, timePaint2);
                        s++;
                    }

                    break;
                // Zoom 2 halves each spacing of zoom 1: seconds every 16 segments, minutes every
                // 960.
                case 2:
                    if (i % 16 == 0) {
                        if (i % 80 == 0) {
                            if (i % 240 == 0) {
                                if (i % 480 == 0) {
                                    if (i % 960 == 0) {
                                        canvas.drawText(m + "m", i * 5 + 4, this.getHeight() / 10, timePaint3);
                                        canvas.drawText(m + "m", i * 5 + 4, this.getHeight() - this.getHeight() / 10, timePaint3);
                                        m++;
                                        canvas.drawLine(5.0f * i, 0, i * 5, this.getHeight() / 10, timePaint1);
                                        s++;
                                        break;
                                    }
                                    canvas.drawLine(i * 5, 0, i * 5, this.getHeight() / 20, timePaint2);
                                }
                                canvas.drawLine(i * 5, 0, i * 5, this.getHeight() / 20, timePaint2);
                            }
                            canvas.drawLine(i * 5, 0, i * 5, this.getHeight() / 20, timePaint2);
                        }
                        if (s > 60) {
                            s = 1;
                        }
                        canvas.drawText(s + "s", i * 5 + 4, this.getHeight() / 10, timePaint1);
                        s++;

                        canvas.drawLine(i * 5, 0, i * 5, this.getHeight() / 20, timePaint1);
                    }
                    ;
                    break;
                // Zoom 4 puts a label every 80 segments, advancing s by 10, and minutes every 480,
                // giving six labels per minute.
                case 4:
                    if (i % 80 == 0) {
                        if (i % 120 == 0) {
                            if (i % 240 == 0) {
                                if (i % 480 == 0) {
                                    canvas.drawText(m + "m", i * 5 + 4, this.getHeight() / 10, timePaint3);
                                    canvas.drawText(m + "m", i * 5 + 4, this.getHeight() - this.getHeight() / 10, timePaint3);
                                    m++;
                                    canvas.drawLine(5.0f * i, 0, i * 5, this.getHeight() / 10, timePaint1);
                                    s += 10;
                                    break;
                                }
                                canvas.drawLine(i * 5, 0, i * 5, this.getHeight() / 20, timePaint2);
                            }
                            canvas.drawLine(i * 5, 0, i * 5, this.getHeight() / 20, timePaint2);
                        }

                        if (s > 60) {
                            s = 1;
                        }
                        canvas.drawText(s + "s", i * 5 + 4, this.getHeight() / 10, timePaint1);
                        s += 10;
                        canvas.drawLine(i * 5, 0, i * 5, this.getHeight() / 20, timePaint2);
                    }
                    ;
                    break;
                // Zoom 8 draws ticks every 40 segments and minutes every 240; s is advanced here
                // but not drawn.
                case 8:
                    if (i % 40 == 0) {
                        if (i % 120 == 0) {
                            if (i % 240 == 0) {
                                canvas.drawText(m + "m", i * 5 + 4, this.getHeight() / 10, timePaint3);
                                canvas.drawText(m + "m", i * 5 + 4, this.getHeight() - this.getHeight() / 10, timePaint3);
                                m++;
                                canvas.drawLine(5.0f * i, 0, i * 5, this.getHeight() / 10, timePaint1);
                                s += 15;
                                break;
                            } else {
                                canvas.drawLine(i * 5, 0, i * 5, this.getHeight() / 20, timePaint2);
                            }
                        }
                        s += 15;
                        canvas.drawLine(i * 5, 0, i * 5, this.getHeight() / 20, timePaint2);
                    }
                    ;
                    break;
                // From zoom 16 on, only ticks and minute labels are drawn: minutes every 120
                // segments here, 60 at 32, 30 at 64 and 15 at 128.
                case 16:
                    if (i % 30 == 0) {
                        canvas.drawLine(i * 5, 0, i * 5, this.getHeight() / 20, timePaint2);
                    }
                    if (i % 60 == 0) {
                        canvas.drawLine(i * 5, 0, i * 5, this.getHeight() / 20, timePaint2);
                    }
                    if (i % 120 == 0) {
                        canvas.drawText(m + "m", i * 5 + 4, this.getHeight() / 10, timePaint3);
                        canvas.drawText(m + "m", i * 5 + 4, this.getHeight() - this.getHeight() / 10, timePaint3);
                        m++;
                        canvas.drawLine(5.0f * i, 0, i * 5, this.getHeight() / 10, timePaint1);
                    }
                    break;
                case 32:
                    if (i % 15 == 0) {
                        canvas.drawLine(i * 5, 0, i * 5, this.getHeight() / 20, timePaint2);
                    }
                    if (i % 30 == 0) {
                        canvas.drawLine(i * 5, 0, i * 5, this.getHeight() / 20, timePaint2);
                    }
                    if (i % 60 == 0) {
                        canvas.drawText(m + "m", i * 5 + 4, this.getHeight() / 10, timePaint3);
                        canvas.drawText(m + "m", i * 5 + 4, this.getHeight() - this.getHeight() / 10, timePaint3);
                        m++;
                        canvas.drawLine(5.0f * i, 0, i * 5, this.getHeight() / 10, timePaint1);
                    }

                    break;
                case 64:
                    if (i % 30 == 0) {
                        canvas.drawText(m + "m", i * 5 + 4, this.getHeight() / 10, timePaint3);
                        canvas.drawText(m + "m", i * 5 + 4, this.getHeight() - this.getHeight() / 10, timePaint3);
                        m++;
                        canvas.drawLine(5.0f * i, 0, i * 5, this.getHeight() / 10, timePaint1);
                    }

                    break;
                case 128:
                    if (i % 15 == 0) {
                        canvas.drawText(m + "m", i * 5 + 4, this.getHeight() / 10, timePaint3);
                        canvas.drawText(m + "m", i * 5 + 4, this.getHeight() - this.getHeight() / 10, timePaint3);
                    }

                    s++;
                    break;
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only single-finger gestures are consumed; returning false for more pointers lets them
        // pass on.
        int nCount = event.getPointerCount();
        if (nCount == 1) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen x is used because the view moves under the finger, so a
                    // view-relative x would shift with each layout.
                    oldXPos = (int) event.getRawX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    newXPos = (int) event.getRawX();
                    // Moves only the left edge by the finger's delta while the right edge stays
                    // fixed; getSkipTime later reads this left value.
                    layout(getLeft() + newXPos - oldXPos, getTop(), getRight(), getBottom());
                    // Storing the new x makes each move step add only its own delta.
                    oldXPos = newXPos;
                    break;
                default:
                    break;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * sourceFile is set only inside AnsData, so this needs a draw with a path set first.
     */
    public String getSrcName() {
        return sourceFile.getName();
    }

}
