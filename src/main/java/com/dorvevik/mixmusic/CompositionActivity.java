/*
 * Shows waveform views of two mono PCM files, plays them together with an adjustable offset, and
 * encodes them into one stereo MP3. Pressing play reopens both files and advances one of them by
 * the difference of the two Pulse views' skip times. It then starts two looping player threads,
 * one per AudioTrack, panned hard left and hard right. That difference is kept in skipTime, and
 * the conversion picked from the options menu reuses it. Conversion runs on a worker thread that
 * feeds both channels to Lame and reports progress to the main thread through numbered mHandler
 * messages.
 */
package com.dorvevik.mixmusic;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class CompositionActivity extends AppCompatActivity {

    private String mixName;
    private int mixNum;
    private TextView leftText;
    private TextView rightText;
    private Pulse rightPulse;
    private Pulse leftPulse;
    /**
     * Opened anew on each play press; the player threads read whichever handles these fields hold,
     * so reassigning them moves running playback to the new handles.
     */
    private RandomAccessFile random_in_l;
    private RandomAccessFile random_in_r;
    private FileInputStream Ldata;
    private FileInputStream Rdata;
    private AudioTrack audioTrackL;
    private AudioTrack audioTrackR;
    private Button zoom_reset;
    private Button zoom_in;
    private Button zoom_out;
    /**
     * Become false only when the matching player thread first runs, so the play handler flushes a
     * track only once its thread has started.
     */
    boolean firstL=true;
    boolean firstR=true;
    private Button playButton;
    private ProgressDialog progressDialog;

    private boolean deleteCache;
    private Handler mHandler;
    private SharedPreferences reader;
    private SharedPreferences.Editor writer;

    /**
     * Loop conditions of the player threads, checked only when a thread reaches the end of its
     * file, so clearing one stops that thread only after its current pass.
     */
    boolean LaudioTrackIsPlaying = false;
    boolean RaudioTrackIsPlaying = false;
    /**
     * 1024-byte chunks, 512 mono 16-bit samples, per write to each AudioTrack.
     */
    byte[] Lbuffer = new byte[1024];
    byte[] Rbuffer = new byte[1024];

    private File lTrack = new File(Environment.getExternalStorageDirectory()+"/mixmusic/divideL.pcm");
    private File rTrack = new File(Environment.getExternalStorageDirectory()+"/mixmusic/divideR.pcm");
    private Lame lame = new Lame();
    /**
     * Sized so that one full 16384-byte read per channel gives 8192 16-bit samples.
     */
    private short[] buffer_l_short = new short[8192];
    private short[] buffer_r_short = new short[8192];
    private byte[] buffer_l_byte = new byte[16384];
    private byte[] buffer_r_byte = new byte[16384];
    private byte[] mp3buff = new byte[16384];
    /**
     * Deleted after conversion only when the deleteCache preference is set; nothing else here
     * reads them.
     */
    private File L2PCM = new File(Environment.getExternalStorageDirectory()+"/mixmusic/LL.pcm");
    private File R2PCM = new File(Environment.getExternalStorageDirectory()+"/mixmusic/RR.pcm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_composition);

        rightPulse = findViewById(R.id.pulse1);
        leftPulse = findViewById(R.id.pulse2);
        zoom_reset = findViewById(R.id.zoom_reset);
        playButton = findViewById(R.id.play);
        zoom_out = findViewById(R.id.zoom_out);
        zoom_in = findViewById(R.id.zoom_in);
        leftText = findViewById(R.id.left_file_name_text);
        rightText = findViewById(R.id.right_file_name_text);
        progressDialog = new ProgressDialog(CompositionActivity.this);

        // Both views draw from the same PCM files that the player threads and the converter read.
        rightPulse.setSrcPath(Environment.getExternalStorageDirectory()+"/mixmusic/divideR.pcm");
        leftPulse.setSrcPath(Environment.getExternalStorageDirectory()+"/mixmusic/divideL.pcm");
        leftPulse.invalidate();
        rightPulse.invalidate();
        Toolbar toolbar = findViewById(R.id.toolbar_composition);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Both tracks take 44100 Hz mono 16-bit PCM, which is 88200 bytes per second, the rate the
        // skip calculation multiplies by.
        int bufferSizeL = AudioTrack.getMinBufferSize(44100,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        int bufferSizeR = AudioTrack.getMinBufferSize(44100,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioTrackL = new AudioTrack(
                AudioManager.STREAM_MUSIC, 44100,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,bufferSizeL,
                AudioTrack.MODE_STREAM);
        audioTrackR = new AudioTrack(
                AudioManager.STREAM_MUSIC, 44100,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,bufferSizeR,
                AudioTrack.MODE_STREAM);

        //放大Pulse
        zoom_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leftPulse.ZoomIn();
                leftPulse.invalidate();
                rightPulse.ZoomIn();
                rightPulse.invalidate();
            }
        });

        //缩小Pulse
        zoom_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leftPulse.ZoomOut();
                leftPulse.invalidate();
                rightPulse.ZoomOut();
                rightPulse.invalidate();
            }
        });

        //重置Pulse视图排布
        zoom_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rightPulse.ResetZoom();
                leftPulse.ResetZoom();
                leftPulse.invalidate();
                rightPulse.invalidate();
                // Resetting the zoom also mutes both tracks with volume 0; the player threads keep
                // writing data.
                audioTrackL.setVolume(0);
                audioTrackR.setVolume(0);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // flush drops audio queued in a track but not yet played, so audio from the old
                // offset is not heard after the restart; on the first press the threads have not
                // run yet, so nothing is flushed.
                if (!firstL){
                    LaudioTrackIsPlaying = false;
                    audioTrackL.flush();
                }
                if (!firstR){
                    RaudioTrackIsPlaying = false;
                    audioTrackR.flush();
                }

                    try {
                        random_in_l = new RandomAccessFile(lTrack.getPath(),"r");
                        random_in_r = new RandomAccessFile(rTrack.getPath(),"r");
                    }catch (Exception e){
                        // Without both files there is nothing to play, so no loop is started.
                        e.printStackTrace();
                        return;
                    }
                    try {
                        // A positive difference advances the left file, a negative one the right,
                        // and zero advances neither.
                        skipTime = rightPulse.getSkipTime() - leftPulse.getSkipTime();
                        Log.d("Skip","Skip Time " + skipTime);
                        // The offset is converted to bytes as skipTime*44100*2 and truncated
                        // toward zero, and an odd result is raised by one to keep to whole
                        // samples. Example: 0.00013 gives 11.466, cast to 11, raised to 12. For
                        // -0.00013 the cast gives -11, and -11%2 is -1, so the value becomes -10
                        // and the right file skips 10 bytes.
                        int skipBytes = (int) (skipTime*44100*2);
                        if (skipBytes%2 != 0){
                            skipBytes++;
                        }
                        if (skipTime>0){
                            random_in_l.skipBytes(skipBytes);
                            Log.d("Skipping","Skip Time " + skipBytes);
                        }else if (skipTime<0){
                            Log.d("Skipping","Skip Time " + Math.abs(skipBytes));
                            random_in_r.skipBytes(Math.abs(skipBytes));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                // Sends the left track only to the left speaker and the right track only to the
                // right, so the two files play as a stereo pair.
                audioTrackL.setStereoVolume(1,0);
                audioTrackR.setStereoVolume(0,1);
                LaudioTrackIsPlaying = true;
                RaudioTrackIsPlaying = true;
                // A Thread can be started only once, so later presses just reopen the files and
                // set the flags, and the running threads pick up the new handles.
                if (Lplayer.getState() == Thread.State.NEW) {
                    Lplayer.start();
                    Rplayer.start();
                }

            }
        });

        // Created on the main thread, so messages from the conversion thread are handled there: 6
        // shows the progress dialog, 7 dismisses it and says where the file went, 10 dismisses it
        // after a failure, and 5 shows a completion toast.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                progressDialog.setCanceledOnTouchOutside(false);
                super.handleMessage(msg);
                switch (msg.what){
                    case 5:
                        if (languageSelect.isEn){
                            Toast.makeText(CompositionActivity.this,"Mix done.",Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(CompositionActivity.this,"合并完成",Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 6:
                        progressDialog.show();
                        break;
                    case 7:
                        progressDialog.dismiss();
                        if (languageSelect.isEn){
                            Toast.makeText(CompositionActivity.this,"output file is in /sdcard/mixmusic",Toast.LENGTH_LONG).show();
                        }else {
                            Toast.makeText(CompositionActivity.this,"文件已保存至储存空间根目录的mixmusic文件夹下”",Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 10:
                        progressDialog.dismiss();
                        break;
                }
            }
        };
    }

    /**
     * Set by each play press and reused by StartConvert; it stays 0 if play was never pressed.
     */
    double skipTime=0;

    /**
     * Streams the left file into audioTrackL in 1024-byte chunks, calling play after each write,
     * and rewinds at end of file so the track loops while LaudioTrackIsPlaying holds.
     */
    Thread Lplayer = new Thread(new Runnable() {
        public void run() {
            firstL=false;

            while (LaudioTrackIsPlaying){
                try {
                    int read;
                    while ((read = random_in_l.read(Lbuffer, 0, Lbuffer.length)) != -1) {
                        audioTrackL.write(Lbuffer, 0, read);
                        audioTrackL.play();
                    }
                    // Rewinding restarts from byte 0, so the skip offset applies only to the first
                    // pass through the file.
                    random_in_l.seek(0);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }

    });

    /**
     * Same loop as Lplayer, for the right file and audioTrackR.
     */
    Thread Rplayer = new Thread(new Runnable() {
        public void run() {
            firstR=false;

            while (RaudioTrackIsPlaying){
                try {
                    int read;
                    while ((read = random_in_r.read(Rbuffer, 0, Rbuffer.length)) != -1) {
                        audioTrackR.write(Rbuffer, 0, read);
                        audioTrackR.play();
                    }
                    random_in_r.seek(0);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }

    });


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the player loops and frees both tracks.
        LaudioTrackIsPlaying = false;
        RaudioTrackIsPlaying = false;
        audioTrackL.release();
        audioTrackR.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.composition_toolbar,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                this.finish();
                break;
            // Conversion starts, and the event is then also passed to the superclass.
            case R.id.composition_convert:
                StartConvert();
                break;
        }
            return super.onOptionsItemSelected(item);
    }

    /**
     * Mutes both tracks, sets the progress dialog text for the chosen language, then encodes on a
     * new thread; the dialog is shown and dismissed only through mHandler messages.
     */
    private void StartConvert() {


        try {
            // Volume 0 only silences the tracks; the player threads keep running during
            // conversion.
            if (audioTrackL != null){
                audioTrackL.setVolume(0);
                Log.d("Convert","onClick: Pause");
            }
            if (audioTrackR != null){
                audioTrackR.setVolume(0);
                Log.d("Convert","onClick: Pause");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        if (languageSelect.isEn){
            progressDialog.setTitle("Generating MP3 File...");
            progressDialog.setMessage("LAME is working...");
        }else {
            progressDialog.setTitle("正在生成MP3文件...");
            progressDialog.setMessage("LAME努力工作中");
        }
        Thread convert2mp3Thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Both files must exist; if either is missing, only a log line is written and
                    // no message is sent, so no dialog appears.
                    if (lTrack.exists()){
                        FileInputStream inl = new FileInputStream(lTrack);

                        if (rTrack.exists()){

                            FileInputStream inr = new FileInputStream(rTrack);
                            // Reads the options: deleteCache defaults to false, number to 0, and
                            // the output name to mix<number>.mp3, for example mix3.mp3 when number
                            // is 3.
                            reader = getSharedPreferences("option",MODE_PRIVATE);
                            writer = getSharedPreferences("option",MODE_PRIVATE).edit();
                            deleteCache = reader.getBoolean("deleteCache",false);
                            mixNum = reader.getInt("number",0);
                            mixName = reader.getString("name", "mix" + mixNum + ".mp3");
                            FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory()+"/mixmusic/"+mixName);

                            //初始化编码器
                            lame.init(44100,2,44100,192000,6);
                            // The dialog appears only after the output file is open and the
                            // encoder is set for 44100 Hz input, two channels, 44100 Hz output,
                            // 192000 bit/s and quality 6.
                            mHandler.sendEmptyMessage(6);
                            // Same byte offset as in the play handler, taken from skipTime as last
                            // set there.
                            int skipBytes = (int) (skipTime*44100*2);

                            if (skipBytes%2 != 0){
                                skipBytes++;
                            }
                            // Unlike playback, a zero offset also takes this branch and skips 0
                            // bytes of the right file.
                            if (skipTime>0){
                                inl.skip(skipBytes);
                            }else {
                                inr.skip(Math.abs(skipBytes));
                            }
                            int readL;
                            // The left file drives the loop: each pass reads up to 16384 bytes and
                            // asks the right file for the same count, so encoding ends with the
                            // left file and any right data beyond it is not encoded.
                            while ((readL = inl.read(buffer_l_byte,0,buffer_l_byte.length))!=-1){
                                int readR = inr.read(buffer_r_byte,0,readL);
                                // Past the end of the right file its side is silent.
                                Arrays.fill(buffer_r_byte, Math.max(readR, 0), readL, (byte) 0);

                                int index = 0;
                                // Pairs two bytes into one sample per channel; after a full read
                                // of 16384 bytes index is 8192, the per-channel count passed to encode.
                                for (int i=0;i<readL;i=i+2){
                                    buffer_l_short[index] = MainActivity.byte2Short(buffer_l_byte[i],buffer_l_byte[i+1]);
                                    buffer_r_short[index] = MainActivity.byte2Short(buffer_r_byte[i],buffer_r_byte[i+1]);

                                    index++;
                                }
                                // encode returns the number of MP3 bytes it put into mp3buff, and
                                // that many are written out.
                                int mp3size = lame.encode(buffer_l_short,buffer_r_short,index,mp3buff);
                                out.write(mp3buff,0,mp3size);
                            }
                            // Writes the encoder's buffered frames before close releases it.
                            out.write(mp3buff,0,lame.flush(mp3buff));

                            lame.close();
                            out.flush();
                            out.close();
                            inl.close();
                            inr.close();

                            //更改文件名
                            mixNum +=1;
                            writer.putInt("number",mixNum);
                            writer.apply();

                            if (deleteCache){
                                L2PCM.delete();
                                R2PCM.delete();
                                lTrack.delete();
                                rTrack.delete();
                            }
                            mHandler.sendEmptyMessage(7);


                        }else {
                            inl.close();
                            Log.d("convert","请确认mixmusic文件夹下存在R中间文件");
                        }
                    }else {
                        Log.d("convert","请确认mixmusic文件夹下存在L中间文件");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(10);
                }

            }
        });
        convert2mp3Thread.start();
    }
}
