/*
 * Lets the user pick two MP3 files, decodes each to stereo PCM under /sdcard/mixmusic, keeps only
 * the left channel of the first and the right channel of the second, and encodes that pair into
 * one stereo MP3. Each picker hands its path to the shared ffmpegJni decoder. The divide button
 * then runs two threads that write the mono files divideL.pcm and divideR.pcm, and the mix button
 * reads those two files back and passes them to Lame as left and right sample arrays. The worker
 * threads here change the UI only by posting numbered messages to mHandler, which shows or hides
 * controls, the progress dialog and toasts on the main thread. A seek-bar offset in tenths of a
 * second skips the start of the left track, both in the looping preview on two AudioTracks panned
 * hard left and right and in the final encode.
 */
package com.dorvevik.mixmusic;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talnono.Controller;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * The player threads and buffers are built with the instance, while views, the handler and both
 * AudioTracks are set up in onCreate, so nothing that touches them may run before onCreate.
 */
public class MainActivity extends AppCompatActivity {
    //Lame类声明
    public  Lame lame=new Lame();

    //分离完成标志量 0 默认 1 进行中 2完成；解码完成标志量
    private volatile int isLdivideFinish=0;
    /**
     * Both flags are volatile because each divide thread writes its own flag and reads the
     * other's. Whichever thread sees the other flag already at 2 posts the finish messages.
     */
    private volatile int isRdivideFinish=0;
    /**
     * Set in the picker callbacks and read by handler case 0, all on the main thread.
     */
    private boolean isRdecodeFinish =false;
    private boolean isLdecodeFinish =false;

    //线程句柄
    private Handler mHandler;

    Button leftAudioLoadButton;
    Button rightAudioLoadButton;
    Button mixButton;
    Button playButton;
    Button divideButton;
    SeekBar skip;
    TextView skipText;
    TextView skipTips;
    TextView mixText;
    /**
     * Set when a file is picked. Used for the button labels and to open the other side's picker in
     * the same folder.
     */
    File fileL;
    File fileR;
    //公用路径
    private String leftSourcePath =null;
    /**
     * Null until the matching picker returns a file. The picker listeners test this before calling
     * getParent on the other side's File.
     */
    private String rightSourcePath =null;
    private String leftSourcePath2 =null;
    /**
     * Compared with the new right path in the right picker. While it is null, equalsIgnoreCase
     * returns false and message 0 is posted.
     */
    private String rightSourcePath2=null;
    //FileIo
    private FileOutputStream out_l;
    /**
     * Assigned by the divide threads; onDestroy closes them together with the preview streams.
     */
    private FileOutputStream out_r;
    private FileInputStream in_l;
    private FileInputStream in_r;
    /**
     * The player threads read whatever handle these fields hold at each read, and every preview
     * click replaces them with fresh handles positioned at the chosen offset.
     */
    private RandomAccessFile random_in_l;
    private RandomAccessFile random_in_r;
    private FileInputStream Ldata;
    private FileInputStream Rdata;
    private BufferedOutputStream b_out_r;
    private BufferedOutputStream b_out_l;
    //ffmpeg文件
    private File L2PCM=new File(Environment.getExternalStorageDirectory()+"/mixmusic/LL.pcm");
    /**
     * LL.pcm and RR.pcm receive the decoder's stereo output for each source. divideL.pcm and
     * divideR.pcm hold the one channel kept from each, read as 16-bit samples at 44100 Hz.
     */
    private File R2PCM=new File(Environment.getExternalStorageDirectory()+"/mixmusic/RR.pcm");
    private File lTrack=new File(Environment.getExternalStorageDirectory()+"/mixmusic/divideL.pcm");
    private File rTrack=new File(Environment.getExternalStorageDirectory()+"/mixmusic/divideR.pcm");
    //预设置缓冲区大小
    private byte [] bufferL =new byte[16384];
    /**
     * One divide read: 16384 bytes, or 4096 stereo frames of 4 bytes each.
     */
    private byte [] bufferR =new byte[16384];
    //临时缓冲区
    private short [] buffer_l_short=new short[8192];
    /**
     * Sized to half of buffer_l_byte, one short per two bytes, so a full read of 16384 bytes gives
     * 8192 samples per side.
     */
    private short [] buffer_r_short=new short[8192];
    private byte [] buffer_l_byte=new byte[16384];
    private byte [] buffer_r_byte=new byte[16384];
    /**
     * Receives the encoded bytes from both encode and flush. Only the count those calls return is
     * written out.
     */
    private byte [] mp3buff =new byte[16384];
    DialogProperties properties;
    private AudioTrack audioTrackL;
    private AudioTrack audioTrackR;
    /**
     * Created at the end of onCreate if absent. The divide and mix file streams need this folder
     * to exist.
     */
    File makeDir=new File(Environment.getExternalStorageDirectory()+"/mixmusic");
    /**
     * Playback chunk: each write to the AudioTrack takes up to 1024 bytes, 512 mono samples.
     */
    byte []Lbuffer=new byte[1024];
    byte []Rbuffer=new byte[1024];
    /**
     * firstL and firstR stay true until each player thread first runs. That tells the preview
     * button whether to flush the tracks.
     */
    boolean firstL =true,firstR =true,LaudioTrackIsPlaying=false,RaudioTrackIsPlaying=false;
    /**
     * Shared by both pickers. setIOpath must come before each decode, because whichever side was
     * picked last decides the source and the output file.
     */
    private ffmpegJni faudioDecode=new ffmpegJni();
    private SharedPreferences reader;
    /**
     * Both read and write the "option" preferences that the settings screen shares. The mix thread
     * fetches them again before it uses them.
     */
    private SharedPreferences.Editor writer;
    private boolean deleteCache;
    /**
     * Refreshed in onResume and again in the mix thread, so the name and counter reflect the
     * settings at the moment of mixing.
     */
    private int mixNum;
    private String mixName;
    private boolean debug_mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Controller.getInstance().startWithContext(this);

        // Sets the shared language flag from the device locale. "en" selects the English layout,
        // and any other language the Chinese one.
        languageSelect.isEn = "en".equals(getResources().getConfiguration().locale.getLanguage());
        if (languageSelect.isEn){
            setContentView(R.layout.activity_mainen);
        }
        else {
            setContentView(R.layout.activity_main);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Preferences must be loaded before the dev_mode and nt_mode lookups below.
        reader=getSharedPreferences("option",MODE_PRIVATE);
        writer=getSharedPreferences("option",MODE_PRIVATE).edit();
        debug_mode=reader.getBoolean("dev_mode",false);
        // Asked before any file access. The folder creation at the end of onCreate and all the PCM
        // files live on external storage.
        RequestPermissionCheck();
        //所有组件申明
        leftAudioLoadButton= findViewById(R.id.input_left_button);
        rightAudioLoadButton= findViewById(R.id.input_right_button);
        mixButton= findViewById(R.id.mix_start);
        playButton= findViewById(R.id.play);
        divideButton= findViewById(R.id.dividePCM);
        skip= findViewById(R.id.skip);
        skipText= findViewById(R.id.skip_text);
        skipTips= findViewById(R.id.skip_tips);
        mixText= findViewById(R.id.mix_text);
        // A single dialog is shared by every button and by the handler. Each action sets its own
        // title and message and then posts 6 to show it.
        final ProgressDialog progressDialog =new ProgressDialog(this);
        //组件控制
        //判断是否是调试模式并进行组件可见性设置
        if (!debug_mode){
            Log.d("Hide","Hide All");
            divideButton.setVisibility(View.INVISIBLE);
            mixButton.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.INVISIBLE);
            skipText.setVisibility(View.INVISIBLE);
            skip.setVisibility(View.INVISIBLE);
            skipTips.setVisibility(View.INVISIBLE);
            mixText.setVisibility(View.INVISIBLE);
        }

        //文件选择器设定
         properties = new DialogProperties();
         // Only one file is picked at a time, and only files ending in mp3 or MP3 are listed.
         properties.selection_mode = DialogConfigs.SINGLE_MODE;
         properties.selection_type = DialogConfigs.FILE_SELECT;
        // The picker root comes from the "nt_mode" preference at creation. onResume sets it again,
        // so a change in the settings applies on return.
        if (reader.getBoolean("nt_mode",false)){
            properties.root = new File("/mnt/sdcard/netease/cloudmusic/music");
        }else {
            properties.root = new File("/mnt");
        }
         // The offset is the folder the picker opens in. The load listeners move it to the other
         // side's folder once a file is chosen there.
         properties.error_dir = new File("/mnt");
         properties.offset = new File("/mnt");
         properties.extensions = new String[]{"mp3","MP3"};
        //底部跳过按钮
    skip.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // When the thumb reaches the end, max becomes progress + 1, so the range grows one
            // step per push. For example, max 100 dragged to 100 becomes max 101. Returning to 0
            // resets max to 100.
            if (seekBar.getMax() == i) {
                seekBar.setMax(seekBar.getProgress() + 1);
            }
            if (i == 0) {
                seekBar.setMax(100);
            }
            // Progress counts tenths of a second. For example, 25 shows "+2.5s".
            skipText.setText("+" + (double) i / 10 + "s");
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    });
     //试听预览按钮
    playButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // firstL and firstR are false once a player thread has run. In that case the queued
            // audio is dropped before the files are reopened.
            if (!firstL){
                LaudioTrackIsPlaying=false;
                audioTrackL.flush();
            }
            if (!firstR){
                RaudioTrackIsPlaying=false;
                audioTrackR.flush();
            }
            //试听功能
            try {
                // Reopening puts each preview at the start of its track on every click.
                Ldata = new FileInputStream(lTrack.getPath());
                random_in_l =new RandomAccessFile(lTrack.getPath(),"r");
                Rdata = new FileInputStream(rTrack.getPath());
                random_in_r=new RandomAccessFile(rTrack.getPath(),"r");
            } catch (Exception e) {
                // Without both files there is nothing to play, so no loop is started.
                e.printStackTrace();
                return;
            }
            try {
                    // 4410 samples make a tenth of a second at 44100 Hz, at 2 bytes each. Progress
                    // 25 skips 4410*25*2 = 220500 bytes, which is 2.5 s of the left track.
                    // random_in_r is not moved, so the right player starts at its beginning,
                    // matching the offset the mix applies.
                    random_in_l.skipBytes(4410*skip.getProgress()*2);
                    Rdata.skip(4410*skip.getProgress()*2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each mono track is panned fully to one ear, so the preview sounds like the mixed
            // stereo result.
            audioTrackL.setStereoVolume(1.0f,0.0f);
            audioTrackR.setStereoVolume(0.0f,1.0f);
            LaudioTrackIsPlaying=true;
            RaudioTrackIsPlaying=true;
            // A Thread can start only once. Later clicks rely on the running loops, which read
            // from the fields reopened above.
            if (Lplayer.getState()==Thread.State.NEW){
                Lplayer.start();
                Rplayer.start();
            }
        }
    });
        //线程处理器，用于更新UI
     mHandler= new Handler(){
         // The Handler is created on the main thread in onCreate, so it binds to the main looper
         // and handleMessage runs there. The decoder, divide and mix threads post these message
         // codes instead of touching views themselves.
         @Override
         public void handleMessage(Message msg) {
            progressDialog.setCanceledOnTouchOutside(false);
             super.handleMessage(msg);
             switch (msg.what){
                 case 0://L与R源文件比较

                     // The divide button appears only when both the left and right pickers have
                     // started a decode.
                     if (isLdecodeFinish &&isRdecodeFinish){
                         divideButton.setVisibility(View.VISIBLE);
                     }
                     break;
                 case 1://左文件回应
                     // Relies on fileL having been set before message 1 is posted; the left picker
                     // does this in that order.
                     leftAudioLoadButton.setText(fileL.getName());
                     break;
                 case 2://右文件回应
                     rightAudioLoadButton.setText(fileR.getName());
                     break;
                 case 3:
                     // Outside debug mode the divide button is hidden, so this is where it
                     // appears. In debug mode onResume has already shown it.
                     if (!debug_mode){
                         Log.d("要求显示","分离按钮要求被显示");
                         divideButton.setVisibility(View.VISIBLE);
                     }
                     break;
                 case 4:
                     // Posted by whichever divide thread finishes second. It reveals the mix and
                     // preview controls.
                     if (!debug_mode){
                         mixButton.setVisibility(View.VISIBLE);
                         skipText.setVisibility(View.VISIBLE);
                         skip.setVisibility(View.VISIBLE);
                         skipTips.setVisibility(View.VISIBLE);
                         mixText.setVisibility(View.VISIBLE);
                         playButton.setVisibility(View.VISIBLE);
                         if (languageSelect.isEn){
                             Toast.makeText(MainActivity.this, "Right sound track has divided done.", Toast.LENGTH_SHORT).show();
                         }
                         else {
                             Toast.makeText(MainActivity.this, "分离完成", Toast.LENGTH_SHORT).show();
                         }
                     }
                     break;
                 case 5:
                     if (languageSelect.isEn){
                         Toast.makeText(MainActivity.this, "Mix done.", Toast.LENGTH_SHORT).show();
                     }else {
                         Toast.makeText(MainActivity.this, "合并完成", Toast.LENGTH_SHORT).show();
                     }
                     break;
                 case 6:
                     // Code 6 opens the shared progress dialog, and 7 or 10 close it.
                     progressDialog.show();
                     break;
                 case 7:
                     // Posted only after a successful encode. The toast names the output folder.
                     progressDialog.dismiss();
                     if (languageSelect.isEn){
                         Toast.makeText(MainActivity.this, "output file is in /sdcard/mixmusic", Toast.LENGTH_LONG).show();
                     }else {
                         Toast.makeText(MainActivity.this, "文件已保存至储存空间根目录的mixmusic文件夹下”", Toast.LENGTH_LONG).show();
                     }
                     break;
                 case 8://执行合并操作之后，锁定合并编码按钮、分离、载入、试听
                     // Posted before dividing and after mixing. The load buttons stay disabled
                     // until message 9.
                     if (!debug_mode){
                         divideButton.setVisibility(View.INVISIBLE);
                         mixButton.setVisibility(View.INVISIBLE);
                         leftAudioLoadButton.setEnabled(false);
                         rightAudioLoadButton.setEnabled(false);
                         skipText.setVisibility(View.INVISIBLE);
                         skip.setVisibility(View.INVISIBLE);
                         skipTips.setVisibility(View.INVISIBLE);
                         playButton.setVisibility(View.INVISIBLE);
                         mixText.setVisibility(View.INVISIBLE);
                     }
                     break;
                 case 9:
                     if (!debug_mode){
                         // Posted right after a mix succeeds, so a new pair of files can be
                         // loaded.
                         leftAudioLoadButton.setEnabled(true);
                         rightAudioLoadButton.setEnabled(true);
                     }
                     break;
                 case 10:
                     // Closes the dialog without a toast. It is posted after dividing and when the
                     // mix thread catches an exception.
                     progressDialog.dismiss();
                     break;
                 case 13:
                     // Shows a toast that the source was already processed.
                     if (languageSelect.isEn){
                         Toast.makeText(MainActivity.this, "I don't want to do the same thing again.", Toast.LENGTH_SHORT).show();
                     }else {
                         Toast.makeText(MainActivity.this,"源文件已经处理过了！",Toast.LENGTH_SHORT).show();
                     }
                     break;
                 default:
                     break;
             }
         }
     };
        //初始化缓冲区
    int Lbufsizein=AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
    int Rbufsizein=AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
    // Stream mode lets the player threads feed data in 1024-byte chunks instead of loading a whole
    // file.
    audioTrackL =new AudioTrack(AudioManager.STREAM_MUSIC,
            44100, AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT,
            Lbufsizein, AudioTrack.MODE_STREAM);
    audioTrackR =new AudioTrack(AudioManager.STREAM_MUSIC,
            44100, AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT,
            Rbufsizein, AudioTrack.MODE_STREAM);

     // The handler must exist before it is passed on, which is why this call comes after mHandler
     // is built.
     faudioDecode.setmHandler(mHandler);
       //以下为功能按钮控制
     leftAudioLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is reset each time the left button is pressed, even if the picker is
                // then cancelled.
                isLdecodeFinish =false;//每次点击左按钮之后，设置解码状态为false
                // After a right file is chosen, the left picker opens in that file's folder. fileR
                // is non-null whenever rightSourcePath is.
                if (rightSourcePath !=null){
                    properties.offset = new File(fileR.getParent());
                }
                FilePickerDialog dialog = new FilePickerDialog(MainActivity.this, properties);
                if (languageSelect.isEn){
                    dialog.setTitle("Select Left Audio File");
                    dialog.setNegativeBtnName("Cancel");
                    dialog.setPositiveBtnName("Select");
                }
                else {
                    dialog.setTitle("选择左音频文件");
                    dialog.setNegativeBtnName("取消");
                    dialog.setPositiveBtnName("选择");
                }
                dialog.setDialogSelectionListener(new DialogSelectionListener() {
                    @Override
                    public void onSelectedFilePaths(String[] files) {
                            //ffpeg初始化并解码
                            leftSourcePath = files[0];
                            // The left source is decoded to LL.pcm. The right picker points the
                            // same decoder at RR.pcm.
                            faudioDecode.setIOpath(leftSourcePath, L2PCM.getPath());
                            fileL =new File(leftSourcePath);
                            // Relabels the button with the picked file's name through handler case
                            // 1.
                            mHandler.sendEmptyMessage(1);
                            progressDialog.setTitle("解码中...");
                            progressDialog.setMessage("FFMPEG努力工作中...");
                            // The flag is set just before the progress dialog is requested. The
                            // decode starts after that, so its closing message 10 follows 6.
                            isLdecodeFinish =true;
                            mHandler.sendEmptyMessage(6);
                            // decode runs after the flag is set and the dialog is requested, on
                            // the main thread's call from the picker callback.
                            faudioDecode.decode();
                    }
                });
                dialog.show();
            }
        });

        rightAudioLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the left button: the flag is cleared on press and set again only when a
                // file is picked.
                isRdecodeFinish =false;//每次点击右按钮之后，设置解码状态为false
                // Opens in the left file's folder once one has been chosen.
                if (leftSourcePath !=null){
                    properties.offset=new File(fileL.getParent());
                }
                FilePickerDialog dialog = new FilePickerDialog(MainActivity.this, properties);
                if (languageSelect.isEn){
                    dialog.setTitle("Select Right Audio File");
                    dialog.setNegativeBtnName("Cancel");
                    dialog.setPositiveBtnName("Select");
                }
                else {
                    dialog.setTitle("选择右音频文件");
                    dialog.setNegativeBtnName("取消");
                    dialog.setPositiveBtnName("选择");
                }
                dialog.setDialogSelectionListener(new DialogSelectionListener() {
                    @Override
                    public void onSelectedFilePaths(String[] files) {
                            //ffpeg初始化
                            rightSourcePath =files[0];
                            faudioDecode.setIOpath(rightSourcePath, R2PCM.getPath());
                        // Posts 0 to check whether both sides are decoded and the divide button
                        // can appear.
                        if (!rightSourcePath.equalsIgnoreCase(rightSourcePath2)){
                            mHandler.sendEmptyMessage(0);
                        }
                        fileR =new File(rightSourcePath);
                            mHandler.sendEmptyMessage(2);
                            progressDialog.setTitle("解码中...");
                            progressDialog.setMessage("FFMPEG努力工作中...");
                            isRdecodeFinish =true;
                            mHandler.sendEmptyMessage(6);
                        // Decodes the right source into RR.pcm with the shared decoder.
                        faudioDecode.decode();
                    }
                });
                dialog.show();
            }
        });
        mixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With "visual_convert" on, mixing is handed to CompositionActivity and nothing is
                // encoded here.
                if (reader.getBoolean("visual_convert",false)){
                    //进行高级合并方案调整
                    Toast.makeText(MainActivity.this,"进入高级可视化调整",Toast.LENGTH_LONG).show();
                    Intent intent=new Intent(MainActivity.this,CompositionActivity.class);
                    Bundle bundle=new Bundle();
                    startActivity(intent,bundle);
                }else {
                    //否则进行自动转换
                    //将播放静音
                    try {
                        // Silences both preview tracks before encoding. The player loops keep
                        // running muted.
                        if (audioTrackL!=null){
                            audioTrackL.setVolume(0f);
                            Log.d("Convert", "onClick: Pause");
                        }
                        if (audioTrackR!=null){
                            audioTrackR.setVolume(0f);
                            Log.d("Convert", "onClick: Pause");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (languageSelect.isEn){
                        progressDialog.setTitle("Generating MP3 File...");
                        progressDialog.setMessage("LAME is working...");
                    }
                    else {
                        progressDialog.setTitle("正在生成MP3文件...");
                        progressDialog.setMessage("LAME努力工作中");
                    }

                    Thread convert2mp3Thread=new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The mix reads only the divided mono files, so the divide step
                                // must have run first. If either file is missing, the thread only
                                // logs and the dialog is never shown.
                                if (lTrack.exists()){
                                    FileInputStream inl=new FileInputStream(lTrack);
                                    if (rTrack.exists()){
                                        FileInputStream inr=new FileInputStream(rTrack);
                                        // Preferences are read again inside the thread so that
                                        // settings changed since onResume apply to this mix.
                                        reader=getSharedPreferences("option",MODE_PRIVATE);
                                        writer=getSharedPreferences("option",MODE_PRIVATE).edit();
                                        deleteCache=reader.getBoolean("deleteCache",false);
                                        mixNum=reader.getInt("number",0);
                                        // Without a stored "name", the file is named after the
                                        // counter. For example, number 3 gives mix3.mp3 and the
                                        // counter then becomes 4. A stored name is used as it is
                                        // each time.
                                        mixName=reader.getString("name","mix"+mixNum+".mp3");
                                        FileOutputStream out=new FileOutputStream(Environment.getExternalStorageDirectory()+"/mixmusic/"+mixName);
                                        // The arguments are passed to Lame as given. The 44100
                                        // matches the sample rate of the divided PCM, and 2
                                        // channels match the left and right arrays.
                                        lame.init(44100,2,44100,192*1000,6);
                                        mHandler.sendEmptyMessage(6);
                                        // Same offset as the preview: progress 25 skips 220500
                                        // bytes of the left track only. Left audio at t+2.5 s is
                                        // paired with right audio at t.
                                        inl.skip(skip.getProgress()*4410*2);
                                        // A full pass reads 16384 bytes per side and turns them into
                                        // 8192 shorts. That exactly fills buffer_l_short and
                                        // buffer_r_short, so those arrays must stay half the byte
                                        // buffers' length.
                                        int readL;
                                        while ((readL=inl.read(buffer_l_byte,0,buffer_l_byte.length))!=-1){
                                            // Reads at most as many bytes as the left side
                                            // produced, so both arrays hold the same count. At the
                                            // end of the right file this returns -1.
                                            int readR=inr.read(buffer_r_byte,0,readL);
                                            // Past the end of the right track its side is silent.
                                            Arrays.fill(buffer_r_byte,Math.max(readR,0),readL,(byte)0);
                                            // j ends as the number of samples per channel,
                                            // readL/2. A full 16384-byte read gives 8192.
                                            int j=0;
                                            for (int i=0;i<readL;i+=2){
                                                // Each pair of bytes is a little-endian 16-bit
                                                // sample; see byte2Short.
                                                buffer_l_short[j]=byte2Short(buffer_l_byte[i],buffer_l_byte[i+1]);
                                                buffer_r_short[j]=byte2Short(buffer_r_byte[i],buffer_r_byte[i+1]);
                                                j++;
                                            }
                                            // Encodes j samples from each side. The returned count
                                            // says how much of mp3buff is valid.
                                            int bytesread=lame.encode(buffer_l_short,buffer_r_short,j,mp3buff);
                                            out.write(mp3buff,0,bytesread);
                                        }
                                        // flush writes out the encoder's remaining buffered
                                        // frames; without it the last frames of audio would be
                                        // lost.
                                        out.write(mp3buff,0,lame.flush(mp3buff));
                                        lame.close();
                                        out.flush();
                                        out.close();
                                        inl.close();
                                        inr.close();
                                        // The counter is raised only after a successful encode,
                                        // and apply saves it in the background.
                                        mixNum++;
                                        writer.putInt("number",mixNum);
                                        writer.apply();
                                        // With deleteCache on, all four intermediate files go. A
                                        // new mix then needs the sources to be decoded and divided
                                        // again.
                                        if (deleteCache){
                                            L2PCM.delete();
                                            R2PCM.delete();
                                            lTrack.delete();
                                            rTrack.delete();
                                        }
                                        // Order matters: 7 closes the dialog and names the folder,
                                        // 8 hides the controls, 9 enables loading again.
                                        mHandler.sendEmptyMessage(7);
                                        mHandler.sendEmptyMessage(8);
                                        mHandler.sendEmptyMessage(9);
                                    }else {
                                        inl.close();
                                        Log.d("convert","请确认mixmusic文件夹下存在R中间文件");
                                    }
                                }else {
                                    Log.d("convert","请确认mixmusic文件夹下存在L中间文件");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any I/O or encoder error closes the dialog without a toast.
                                mHandler.sendEmptyMessage(10);
                            }
                        }
                    });

                // Encoding runs off the main thread so the UI stays responsive and the dialog can
                // show.
                convert2mp3Thread.start();
             }
            }
        });
        //分离按钮
        divideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //分离程序
                Thread divideThreadL =new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("divide","isLdivideFinish "+ isLdivideFinish);
                    try {
                            // Marks the left divide as running before any file is touched.
                            isLdivideFinish =1;
                            if (L2PCM.exists()){
                                in_l = new FileInputStream(L2PCM);
                            }
                            else {
                                Log.d("DivideL","L中间文件不存在");
                            }
                            // Overwrites any previous divideL.pcm. The buffered stream collects
                            // the many 2-byte writes.
                            out_l = new FileOutputStream(lTrack);
                            b_out_l=new BufferedOutputStream(out_l);
                            //每4字节取前2字节（左声道采样）
                            int read;
                            // A short read is handled frame by frame: read/4 frames are copied,
                            // and any trailing partial frame is skipped.
                            while ((read = in_l.read(bufferL, 0, bufferL.length)) != -1) {
                                    // The decoded PCM is read as interleaved 16-bit stereo, 4
                                    // bytes per frame with the left sample first. A full 16384-byte
                                    // buffer holds 4096 frames, so i runs 1..4096 and copies the 2
                                    // bytes at offsets 0, 4, 8, ... 16380. That gives 8192 bytes
                                    // of mono per full read.
                                    for (int i = 1; i <= read / 4; i++) {
                                        b_out_l.write(bufferL, 0 + (i - 1) * 4, 2);
                                    }
                            }
                            in_l.close();
                            b_out_l.close();
                            // This flag must be 2 before the other flag is read, so the thread
                            // that finishes second sees both as done.
                            isLdivideFinish =2;
                            if (isRdivideFinish ==2){
                                mHandler.sendEmptyMessage(4);
                                mHandler.sendEmptyMessage(10);

                            }
                        } catch (Exception e) {
                        e.printStackTrace();
                    }
                    }
                });
                Thread divideThreadR =new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            isRdivideFinish =1;
                            // Unlike the left thread, the right side opens its output only when
                            // RR.pcm exists. Otherwise it only logs and the flag stays at 1.
                            if (R2PCM.exists()){
                                in_r = new FileInputStream(R2PCM);
                                out_r = new FileOutputStream(rTrack);
                                b_out_r=new BufferedOutputStream(out_r);
                                //每4字节取后2字节（右声道采样）
                                int read;
                                while ((read = in_r.read(bufferR, 0, bufferR.length)) != -1) {
                                    // Offset 2 within each 4-byte frame is the right sample. A
                                    // full 16384-byte read copies bytes 2-3, 6-7, ... 16382-16383,
                                    // which gives 8192 bytes of mono.
                                    for (int i = 1; i <= read / 4; i++) {
                                        b_out_r.write(bufferR, 2 + (i - 1) * 4, 2);
                                    }
                                }
                                in_r.close();
                                b_out_r.close();
                                // Same finish check as the left thread: only the second thread to
                                // finish reaches 4 and 10.
                                isRdivideFinish =2;
                                if (isLdivideFinish ==2){
                                    mHandler.sendEmptyMessage(4);
                                    mHandler.sendEmptyMessage(10);
                                }
                            }else {
                                Log.d("DivideR","R中间文件不存在");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                if (languageSelect.isEn){
                    progressDialog.setTitle("Dividing...");
                    progressDialog.setMessage("CPU is working...");
                }
                else {
                    progressDialog.setTitle("分离中...");
                    progressDialog.setMessage("CPU努力工作中...");
                }

                // 6 shows the dialog and 8 hides the controls. Both are queued before the threads
                // start, so the finish messages come after them.
                mHandler.sendEmptyMessage(6);
                mHandler.sendEmptyMessage(8);
                // Both halves run at the same time on separate threads. Neither depends on the
                // other until the finish check. They start after 6 and 8, so 4 and 10 follow them.
                divideThreadR.start();
                divideThreadL.start();
            }
        });
        // Creates /sdcard/mixmusic, which every intermediate and output file needs.
        if (!makeDir.exists()){
            Log.d("MainACtivity", "onClick: 创建mixmusic文件夹");
            makeDir.mkdirs();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        if (languageSelect.isEn){
            // The menu follows the same language flag as the layout.
            getMenuInflater().inflate(R.menu.toolbaren, menu);
        } else {
            getMenuInflater().inflate(R.menu.toolbar, menu);
        }

        return true;
    }

    //播放线程
     Thread Lplayer=new Thread(new Runnable() {
        @Override
        public void run() {
            // Cleared as soon as the thread runs, so the preview button flushes this track on
            // later clicks.
            firstL =false;

            // Reads the track to its end, then seeks to 0 and starts again. The preview repeats
            // for as long as LaudioTrackIsPlaying stays true.
            while (LaudioTrackIsPlaying){
                try {
                    int read;
                    // Each chunk is queued and then play is called. In stream mode, write blocks
                    // until the track has room, which sets the pace of this loop.
                    while ((read=random_in_l.read(Lbuffer,0,Lbuffer.length))!=-1){
                        audioTrackL.write(Lbuffer,0,read);
                        audioTrackL.play();
                    }
                    // Rewinds to 0, not to the chosen offset, so every repeat after the first
                    // plays the track from its start.
                    random_in_l.seek(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    });
    //播放线程
    Thread Rplayer=new Thread(new Runnable() {
        @Override
        public void run() {
            // Cleared on first run, like firstL. It makes the preview button flush audioTrackR on
            // later clicks.
            firstR =false;
            // Same repeating loop as the left player, driven by RaudioTrackIsPlaying and random_in_r.
            while (RaudioTrackIsPlaying){
                try {
                    int read;
                    while ((read=random_in_r.read(Rbuffer,0,Rbuffer.length))!=-1){
                        audioTrackR.write(Rbuffer,0,read);
                        audioTrackR.play();
                    }
                    random_in_r.seek(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    });
    //获得权限方法
    public  void RequestPermissionCheck(){
        // Read and write are requested separately with the same request code 1. No result callback
        // is handled here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},1);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        }
    }
    //从缓冲区一次读取两个字节，拼接为一个short[元]的方法
    public static short byte2Short(byte leftbit,byte rightbit)
    {
        // Little-endian: the second byte is the high byte. For example, 0x34 then 0x12 gives
        // 0x1234, or 4660. Masking with 0xFF stops sign extension of the low byte.
        return  (short) ((rightbit&0xFF)<<8 |(leftbit &0xFF));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Only the option item is handled. It opens settingActivity, and returning from it runs
        // onResume.
        switch (id){
            case R.id.option:
                Intent intent=new Intent();
                intent.setClass(MainActivity.this,settingActivity.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onResume() {
        // onResume also runs right after onCreate and on return from settings, so preference
        // changes apply without a restart.
        deleteCache=reader.getBoolean("deleteCache",false);
        mixNum=reader.getInt("number",0);
        mixName=reader.getString("name","mix"+mixNum+".mp3");
        debug_mode=reader.getBoolean("dev_mode",false);
        // Turning debug mode on shows every control. Turning it off here does not hide them again.
        if(debug_mode){
            divideButton.setVisibility(View.VISIBLE);
            mixButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
            skipText.setVisibility(View.VISIBLE);
            skip.setVisibility(View.VISIBLE);
            skipTips.setVisibility(View.VISIBLE);
            mixText.setVisibility(View.VISIBLE);
            Toast.makeText(MainActivity.this,"调试模式开启,请合法操作",Toast.LENGTH_SHORT).show();
        }
        Log.d("Reader", "onResume: read debug_mode "+debug_mode);
        // Resets the picker root from "nt_mode" so a settings change applies to the next picker.
        if (reader.getBoolean("nt_mode",false)){
            properties.root = new File("/mnt/sdcard/netease/cloudmusic/music");
        }else {
            properties.root = new File("/mnt");
        }
        // The base call comes after the fields are refreshed.
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the player loops before their tracks and files go.
        LaudioTrackIsPlaying=false;
        RaudioTrackIsPlaying=false;
        //清理AudioTrack资源
        audioTrackR.release();
        audioTrackR=null;
        audioTrackL.release();
        audioTrackL=null;
        //清理文件资源
        try {
            // One try covers all six closes, so the first failure, such as a stream never opened,
            // skips the closes after it.
            random_in_r.close();
            random_in_l.close();
            in_l.close();
            in_r.close();
            Ldata.close();
            Rdata.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
