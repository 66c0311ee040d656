/*
 * Tests how com.talnono.Controller reacts to its remote config, using a local JDK HttpServer in
 * place of the config service. Each test points the appconfig.base_url system property at that
 * server and chooses the JSON body, and sometimes the status, that the server returns. It then
 * starts MainActivity and checks the resulting dialog, toasts, started intents or preferences.
 * Controller is a singleton, so its mAppConfig field is nulled by reflection before each start,
 * and waiting for it to be non-null shows that the new config has arrived.
 */
package com.talnono;

import static com.dorvevik.mixmusic.TestAudio.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.dorvevik.mixmusic.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    /**
     * The property's value before the test, put back in stopServer.
     */
    private final String configuredUrl = System.getProperty("appconfig.base_url");
    private HttpServer server;
    /**
     * Set by the test thread and read by the server's handler thread, hence volatile. It must be
     * set before a request arrives, because the handler calls getBytes on it.
     */
    private volatile String answer;
    private volatile int status = 200;
    /**
     * Path and raw form body of the last request, for example "/appconfig
     * sub_bundle=root&bundle=com.dorvevik.mixmusic".
     */
    private volatile String posted;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back through getAddress for the
        // base URL; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path: it records the request, then replies with the current
        // status and answer.
        server.createContext("/", exchange -> {
            posted = exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("appconfig.base_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        ReflectionHelpers.setField(Controller.getInstance(), "mAppConfig", null);
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.setProperty("appconfig.base_url", configuredUrl);
    }

    /** Starts the app against a config whose data holds these JSON members. */
    private AlertDialog start(String data) throws Exception {
        // Clearing first makes the waitFor below see the newly fetched config rather than one left
        // over from an earlier start in the same test.
        ReflectionHelpers.setField(Controller.getInstance(), "mAppConfig", null);
        // For example, data "\"close\": \"1\"" makes the body {"data": {"close": "1"}}.
        answer = "{\"data\": {" + data + "}}";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ReflectionHelpers.getField(Controller.getInstance(), "mAppConfig") != null);
        // This is the latest dialog ever shown, so it can be one from an earlier start when this
        // start shows none; it is null if no dialog has been shown at all.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs what the click posted to the main looper, such as a toast or an activity
        // start, before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds or removes com.tencent.mobileqq in Robolectric's package manager, which controls
     * whether the code under test finds QQ installed.
     */
    private static void installQQ(boolean installed) {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        if (installed) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        } else {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(qq.packageName);
        }
    }

    /**
     * Takes the next intent the application was asked to start, or null if there is none.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void closeShowsTheBlockingAppRemovedDialog() throws Exception {
        AlertDialog dialog = start("\"close\": \"1\"");
        // The config request goes to /appconfig as form fields sub_bundle and bundle, and bundle
        // is the app's package.
        assertEquals("/appconfig sub_bundle=root&bundle=com.dorvevik.mixmusic", posted);
        assertEquals("改应用已经下架，无法使用！", shadowOf(dialog).getMessage().toString());
        assertTrue(!shadowOf(dialog).isCancelable() && dialog.isShowing());
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void noticeHasCancelOnlyWhenAskedAndIsNotShownWhenControlIsClosed() throws Exception {
        AlertDialog dialog = start("\"is_alert_cancel\": \"1\", \"alert_content\": \"hello\"");
        assertEquals("hello", shadowOf(dialog).getMessage().toString());
        assertEquals("添加QQ群", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("联系作者", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        // With control_open set and no is_alert_cancel, the neutral button still exists but is
        // GONE.
        dialog = start("\"control_open\": \"1\", \"alert_content\": \"hi\"");
        assertEquals("hi", shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());

        // Counts the shown dialogs, because start's return value here would be the older dialog;
        // an unchanged count proves that no new dialog appeared.
        int shown = ShadowDialog.getShownDialogs().size();
        start("\"is_alert_cancel\": \"1\", \"control_open\": \"0\"");
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void failedFetchOr404ShowsTheToast() throws Exception {
        // First the server answers 404; then it is stopped so the connection itself fails. Both
        // cases must give the same toast.
        status = 404;
        answer = "{}";
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowToast.showedToast("加载配置失败"));

        // Reset so that the second wait cannot pass on the toast from the first case.
        ShadowToast.reset();
        server.stop(0);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowToast.showedToast("加载配置失败"));
    }

    @Test
    public void qqButtonsOpenTheCardsInQQOrTellWhy() throws Exception {
        installQQ(true);
        // A cs_qq of a single space makes the positive button toast 功能未开放 instead of opening QQ.
        AlertDialog dialog = start("\"is_alert_cancel\": \"0\", \"group_qq\": \"123\", \"cs_qq\": \" \"");
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        Intent group = nextStarted();
        assertEquals(Intent.ACTION_VIEW, group.getAction());
        assertEquals("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=123&card_type=group&source=qrcode", group.getDataString());
        // Clicking an AlertDialog button dismisses the dialog, so it is shown again before the
        // second click.
        dialog.show();
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("功能未开放", ShadowToast.getTextOfLatestToast());

        // An argument of 2 gives card_type=person, as the expected URL shows. With QQ removed, the
        // same call only shows a toast.
        Controller.startQQ(activity, 2, "456");
        assertEquals("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=456&card_type=person&source=qrcode", nextStarted().getDataString());
        installQQ(false);
        Controller.startQQ(activity, 2, "456");
        assertEquals("没有安装QQ，请先去安装QQ!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareAsksUntilEnoughSharesAndEachShareOpensTheChooserAndIsCounted() throws Exception {
        installQQ(true);
        start("\"is_alert_cancel\": \"1\", \"share_count\": \"2\", \"share_content\": \"try it\"");
        // In each round, the share dialog reports the shares so far (0, then 1). Its positive
        // button opens a chooser that wraps a send intent to QQ's JumpActivity with share_content
        // as its text, and ShareCount in the activity's private preferences goes up by one.
        for (int shares = 1; shares <= 2; shares++) {
            Controller.getInstance().share();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(shadowOf(dialog).getMessage().toString().contains("分享了：" + (shares - 1) + "个"));
            click(dialog, AlertDialog.BUTTON_POSITIVE);
            Intent chooser = nextStarted();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("com.tencent.mobileqq.activity.JumpActivity", send.getComponent().getClassName());
            assertEquals("try it", send.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals(shares, activity.getPreferences(Context.MODE_PRIVATE).getInt("ShareCount", 0));
        }
        // Once share_count shares are counted, share shows no dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        Controller.getInstance().share();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
