/*
 * Fetches a remote app configuration for this package and for a sub-channel read from
 * assets/info.json, then reacts to it with dialogs that cannot be cancelled. One singleton holds
 * the context, the last config and a share counter. startWithContext must run first, because
 * showDialog, share and shareQQ read the mAppConfig and mContext it sets. Depending on the config,
 * the app can be shut down, shown a notice whose buttons open QQ contact or group cards through
 * startQQ, or required to share to QQ a given number of times, a count kept in the activity's
 * private preferences under ShareCount.
 */
package com.talnono;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.talnono.bean.AppConfigBean;
import com.talnono.bean.LocalInfo;
import com.google.gson.GsonBuilder;
import com.talnono.okhttpplus.OkHttpProxy;
import com.talnono.okhttpplus.callback.OkCallback;
import com.talnono.okhttpplus.parser.OkJsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class Controller {

    /**
     * Created eagerly when the class loads; every caller shares this one instance and its state.
     */
    private static final Controller instance = new Controller();

    /**
     * Default endpoint root; the system property appconfig.base_url overrides it when the request
     * URL is built.
     */
    private static String BASE_URL = "https://appconfig.example/index.php?s=/api/api/";

    private Context mContext;
    private AppConfigBean.DataBean mAppConfig;

    /**
     * Required share count, parsed from the config each time share() runs.
     */
    private int mNeedShareCount;
    /**
     * Shares counted so far, loaded at start and persisted by hasShared.
     */
    private int mShareCount;

    private String mBundle;
    private String mSubBundle;

    private Controller() {
    }

    public static Controller getInstance() {
        return instance;
    }

    //拉取控制文件接口
    public void startWithContext(Context context) {
        // The context must be an Activity. It is cast for getPreferences here and later owns every
        // AlertDialog shown.
        mContext = context;
        mShareCount = ((Activity) mContext).getPreferences(Context.MODE_PRIVATE).getInt("ShareCount", 0);
        mSubBundle = readSubBundleFromAPK(context);
        mBundle = context.getPackageName();
        // With no override set, the request goes to the base URL followed by "appconfig".
        String url = System.getProperty("appconfig.base_url", BASE_URL) + "appconfig";

        OkHttpProxy.post().url(url).tag(this).addParams("sub_bundle", mSubBundle).addParams("bundle", mBundle).enqueue(new OkCallback<AppConfigBean>(new OkJsonParser<AppConfigBean>() {
        }) {
            @Override
            public void onSuccess(int code, AppConfigBean o) {
                //appconfig api
                mAppConfig = o.getData();
                // Any non-null close value, even "0", triggers the shutdown dialog, and the
                // control_open check below is then skipped.
                if (mAppConfig.getClose() != null) {
                    //关闭APP
                    AlertDialog dialog = new AlertDialog.Builder(mContext)
                            .setTitle("温馨提示")
                            .setMessage("改应用已经下架，无法使用！")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Ends the whole process; this button is the only way out of
                                    // the dialog.
                                    System.exit(0);
                                }
                            })
                            .create();
                    // Not cancelable, so Back or an outside touch cannot dismiss it.
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    //打开自弹窗功能
                    String openStatus = o.getData().getControl_open();
                    // Only the exact string "0" suppresses the notice. A missing value or any
                    // other string, such as "1", shows it.
                    if (openStatus != null) {
                        if (!openStatus.equals("0")) {
                            showDialog();
                        }
                    } else {
                        showDialog();
                    }
                }
            }

            @Override
            public void onFailure(IOException ioexception) {
                // mAppConfig stays null after a failure, so a later share() call shows nothing.
                Toast.makeText(mContext, "加载配置失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //显示自弹窗
    private void showDialog() {
        // Only "1" adds the neutral cancel button. Any other value, including null, leaves just
        // the two QQ buttons, and each of them also closes the dialog.
        if ("1".equals(mAppConfig.getIs_alert_cancel())) {
            //带取消按钮的弹窗
            AlertDialog dialog = new AlertDialog.Builder(mContext)
                    .setTitle("温馨提示")
                    .setMessage(mAppConfig.getAlert_content())
                    .setNegativeButton("添加QQ群", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //添加QQ群
                            System.out.println("添加QQ群");
                            // Type 3 opens a group card for group_qq; type 2 below opens a person
                            // card for cs_qq.
                            startQQ(mContext, 3, mAppConfig.getGroup_qq());
                        }
                    }).setPositiveButton("联系作者", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //联系作者
                            startQQ(mContext, 2, mAppConfig.getCs_qq());
                        }
                    }).setNeutralButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //取消
                        }
                    })
                    .create();
            dialog.setCancelable(false);
            dialog.show();
        } else {
            //自弹窗的默认界面
            AlertDialog dialog = new AlertDialog.Builder(mContext)
                    .setTitle("温馨提示")
                    .setMessage(mAppConfig.getAlert_content())
                    .setNegativeButton("添加QQ群", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //添加QQ群

                            startQQ(mContext, 3, mAppConfig.getGroup_qq());
                        }
                    }).setPositiveButton("联系作者", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //联系作者
                            startQQ(mContext, 2, mAppConfig.getCs_qq());
                        }
                    })
                    .create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    //从assets下读取自己的子渠道号
    private String readSubBundleFromAPK(Context context) {
        // Returns "root" when the asset cannot be opened or read, or when Gson yields null, as it
        // does for an empty file. Otherwise it returns sub_bundle as parsed, which may itself be
        // null.
        LocalInfo info = null;
        try {
            InputStream inputStream = context.getAssets().open("info.json");
            info = new GsonBuilder().create().fromJson(new InputStreamReader(inputStream), LocalInfo.class);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "root";
        }
        if (info == null) {
            return "root";
        } else {
            return info.getSub_bundle();
        }

    }

    //联系作者type=2,添加QQ群type=3的跳转函数
    public static void startQQ(Context mContext, int type, String qqnum) {

        // A null or blank number shows the same toast and never builds a URL.
        if (qqnum == null) {
            Toast.makeText(mContext, "功能未开放", Toast.LENGTH_SHORT).show();

        } else if (qqnum.trim().length() == 0) {
            Toast.makeText(mContext, "功能未开放", Toast.LENGTH_SHORT).show();

        } else {
            //type(默认)-- 1：发起会话  2：添加好友（物理卡片）   3：加入群（物理卡片）
            qqnum = Uri.encode(qqnum.trim());
            String qqUrl = null;
            // Any type other than 1, 2 or 3 leaves qqUrl null.
            switch (type) {
                case 1:
                    qqUrl = "mqqwpa://im/chat?chat_type=wpa&uin=" + qqnum;
                    break;
                case 2:
                    qqUrl = "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=" + qqnum + "&card_type=person&source=qrcode";
                    break;
                case 3:
                    qqUrl = "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=" + qqnum + "&card_type=group&source=qrcode";
                    break;
            }

            if (isQQClientAvailable(mContext)) {

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(qqUrl));
                    // NEW_TASK lets a non-Activity context start the QQ activity, since this
                    // static method accepts any Context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(mContext, "打开QQ失败，请联系作者。", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(mContext, "没有安装QQ，请先去安装QQ!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Linear scan of every installed package for the exact QQ package name; a null list counts as
     * not installed.
     */
    public static boolean isQQClientAvailable(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mobileqq")) {
                    return true;
                }
            }
        }
        return false;
    }


    //显示分享界面
    public void share() {
        if (mAppConfig != null) {
            // Integer.valueOf throws NumberFormatException when share_count is null or not a
            // decimal integer.
            mNeedShareCount = Integer.valueOf(mAppConfig.getShare_count());
            String openStatus = mAppConfig.getControl_open();
            //对自动弹窗参数进行判定
            if ((openStatus == null || !openStatus.equals("0")) && mShareCount < mNeedShareCount) {
                String meg = "在使用之前请通过QQ分享到" + mNeedShareCount + "个200人以上的QQ群。\n" + "你现在已经分享了：" + mShareCount + "个QQ群，赶快去分享吧！";
                AlertDialog dialog = new AlertDialog.Builder(mContext)
                        .setTitle("温馨提示")
                        .setMessage(meg)
                        .setPositiveButton("去分享", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog closes after the click, and share() must be called
                                // again to re-check the count.
                                shareQQ(mContext);
                            }
                        })
                        .create();
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }

    public void shareQQ(Context mContext) {
        if (isQQClientAvailable(mContext)) {
            Intent sendIntent = new Intent();
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.setAction(Intent.ACTION_SEND);
            // The share text comes from the config, so this must run only after startWithContext
            // has loaded mAppConfig.
            sendIntent.putExtra(Intent.EXTRA_TEXT, mAppConfig.getShare_content());
            sendIntent.setType("text/plain");
            try {
                // Targets QQ's JumpActivity directly, then wraps the intent in a chooser.
                sendIntent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
                Intent chooserIntent = Intent.createChooser(sendIntent, "选择分享途径");
                if (chooserIntent != null) {
                    mContext.startActivity(chooserIntent);
                    // The count goes up as soon as the chooser starts, whether or not the user
                    // completes a share.
                    hasShared();
                }
            } catch (Exception e) {
                // Fallback starts the send intent without the chooser and does not increase the
                // count.
                mContext.startActivity(sendIntent);
            }
        } else {
            Toast.makeText(mContext, "没有安装QQ，请先去安装QQ!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Activity.getPreferences names the file after the activity class, so mContext must be the
     * same activity that startWithContext read ShareCount from.
     */
    private void hasShared() {
        mShareCount += 1;
        SharedPreferences preferences = ((Activity) mContext).getPreferences(Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("ShareCount", mShareCount);
        editor.apply();
    }
}
