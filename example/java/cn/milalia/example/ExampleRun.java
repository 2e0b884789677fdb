/*
 * Runs the example game against the SDK in one Robolectric JUnit test and prints what each call
 * gives back. run steps through seven stages in a fixed order: module calls, a View recording,
 * sign-up and upload, sharing, local preview, account settings, then the engine recorders. The
 * stages share state. accounts returns the AccountServer whose reports sharing reads, and preview
 * takes the first local video, so at least one clip must exist by then. Pages the SDK opens are
 * fetched in the order they start with Pages.openNext. Background results are waited on with
 * Await.until, or given a fixed time with Await.idle.
 */
package cn.milalia.example;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.milalia.biz.AccountApi;
import cn.milalia.biz.UploadableVideo;
import cn.milalia.core.biz.SessionManager;
import cn.milalia.gui.layouts.land.SrecLocalVideoPlayerLand;
import cn.milalia.gui.layouts.port.SrecMainSharePort;
import cn.milalia.gui.layouts.port.SrecSigninPort;

import cn.milalia.recorder.impl.Cocos2DRecorder;
import cn.milalia.recorder.impl.GLRecorder;
import cn.milalia.recorder.impl.GlFrameCapturer;
import cn.milalia.recorder.impl.SrecApplicationAdapter;
import cn.milalia.recorder.impl.UnityRecorder;
import cn.milalia.recorder.impl.ViewRecorder;

import com.elvano.bcore.base.BCoreModuleManager;
import com.elvano.sdk.log.LogCollector;
import com.mob.tools.MobUIShell;
import com.mob.tools.utils.R;
import com.unity3d.player.UnityPlayer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.jcodec.api.FrameGrab;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import java.util.Collections;
import java.util.Map;

import standin.push.RecordingPush;
import standin.server.AccountServer;
import standin.server.LogCollectorServer;
import standin.sms.SmsCheck;
import standin.social.SocialPlatform;
import testing.Await;
import testing.Pages;

import static org.robolectric.Shadows.shadowOf;

/** The game's part, call by call; each line printed is what a call gave back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GameApplication.class)
public class ExampleRun {

    /**
     * The "[example]" prefix keeps these lines apart from the "[game]" lines that GameActivity
     * prints.
     */
    static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Test
    public void run() throws Exception {
        modules();
        viewRecorder();
        // The server is kept and passed on so sharing can check the share report it receives.
        AccountServer server = accounts();
        sharing(server);
        preview();
        settings();
        engines();
    }

    /**
     * Resolves a string resource by name through the mob tools R helper, so pages can be tapped by
     * the label they actually show.
     */
    static String text(String resName) {
        Context context = RuntimeEnvironment.getApplication();
        return context.getString(R.getStringRes(context, resName));
    }

    private void modules() throws Exception {
        print("== module layer: push, channel, log collector");
        LogCollectorServer collector = new LogCollectorServer();
        // Set before any GameActivity is built, so statistics sent while the module layer starts
        // already go to the local collector.
        LogCollector.changeUrl(collector.getUrl() + "/report");
        // setup() runs create, start and resume, so BCoreModuleManager is initialised with this
        // Activity as listener before callFunction is used.
        final GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        BCoreModuleManager modules = BCoreModuleManager.getInstance();
        Map<String, Object> user = Collections.<String, Object>singletonMap("alias", "player1");
        for (String function : new String[] { "registerPush", "bindUser", "receiveRemoteNotification" }) {
            print("push." + function + " -> " + modules.callFunction("push", function, user));
        }
        // RecordingPush.calls holds what the push provider was asked to do by the three calls
        // above.
        print("push provider received " + RecordingPush.calls);
        for (final String function : new String[] { "login", "pay", "logout" }) {
            print("platform." + function + " -> " + modules.callFunction("platform", function, user));
            // Platform results arrive later through GameActivity.onModule. Waiting for a callbacks
            // entry starting with "platform <function>" keeps login, pay and logout strictly in
            // sequence.
            Await.until(function + " callback", () -> game.callbacks.stream().anyMatch(c -> c.startsWith("platform " + function)));
        }
        // Statistics are posted in the background, so this waits until at least two posts have
        // arrived before printing them.
        Await.until("stats upload", () -> collector.getPosts().size() >= 2);
        for (LogCollectorServer.Post post : collector.getPosts()) {
            print("log collector received " + post.form.get("event_id") + " " + post.form.get("description"));
        }
    }

    /** The page the SDK just opened, shown in its shell Activity. */
    private static String opened() {
        // Cuts the simple class name out of the "page" extra: the text after the last dot, up to
        // the first '@'. For example, "a.b.SrecMainSharePort@1f2e" gives "SrecMainSharePort".
        String page = Pages.openNext().get().getIntent().getStringExtra("page");
        return page.substring(page.lastIndexOf('.') + 1, page.indexOf('@'));
    }

    private void viewRecorder() throws Exception {
        print("== View recorder and local videos");
        // RECORD_AUDIO is granted on the shadow application so the recorder's microphone use is
        // permitted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // the device's microphone: a 44.1 kHz tone, delivered in real time
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes 16-bit little-endian samples, two bytes each, and skips an odd last byte.
                // Because i grows by 2 per sample, sin(i*pi/100) repeats every 100 samples, which
                // is 441 Hz at 44,100 samples per second.
                for (int i = 0; i + 1 < size; i += 2) {
                    short sample = (short) (8000 * Math.sin(i * Math.PI / 100));
                    data[offset + i] = (byte) sample;
                    data[offset + i + 1] = (byte) (sample >> 8);
                }
                try {
                    // Sleeps for as long as the bytes would take to arrive at 44,100 two-byte
                    // samples per second. For example, 8,820 bytes sleep 100 ms.
                    Thread.sleep(size * 1000L / (44100 * 2));
                } catch (InterruptedException e) {
                    // An interrupt reports zero bytes read.
                    return 0;
                }
                return size;
            }
        });
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Gives the recorded view a fixed 480x320 size.
        game.gameView.layout(0, 0, 480, 320);
        ViewRecorder recorder = new ViewRecorder(game.gameView, "demo-key", "demo-secret");
        recorder.setOnRecorderStateListener((r, state) -> print("recorder state " + state));
        recorder.setDebuggable();
        recorder.startRecorder();
        recorder.startAuotRefreshRate(15);
        Await.idle(1000);
        recorder.stopRecorder();
        Await.idle(100);
        // The latest toast and the state show what the recorder does when stopped about one second
        // after starting.
        print("stop after 1 s -> " + ShadowToast.getTextOfLatestToast() + ", state " + recorder.getState());
        Await.idle(3500);
        // The second stop comes about 4.6 s after the start.
        recorder.stopRecorder();
        recorder.stopAuotRefresh();
        long[] ids = recorder.listLocalVideos();
        // The last id in the list is taken as the clip just recorded.
        String path = recorder.getLocalVideoPath(ids[ids.length - 1]);
        print("listLocalVideos -> " + Arrays.toString(ids) + ", getLocalVideoPath -> " + path + " (" + new File(path).length() + " bytes)");
        // jcodec decodes the frame at 1 s, which checks that the saved MP4 is readable and has
        // frames of the printed size.
        Picture frame = FrameGrab.getFrameAtSec(new File(path), 1);
        print("frame at 1 s: " + frame.getWidth() + "x" + frame.getHeight());
        recorder.setText("first run");
        recorder.showShare();
        Await.idle(100);
        // Each show call starts one SDK page in its shell Activity, and opened() reports which
        // page it was.
        print("showShare opened " + opened());
        recorder.showVideoCenter();
        Await.idle(100);
        print("showVideoCenter opened " + opened());
        recorder.clearCache();
        // Counts the entries left in the SDK cache directory after clearCache.
        print("clearCache -> cache holds " + new File(R.getCachePath(game, null)).list().length + " entries");
    }

    private AccountServer accounts() throws Exception {
        print("== accounts and uploads (account server stand-in on loopback)");
        AccountServer server = new AccountServer();
        // AccountApi sends every request to this loopback server from here on, because the server
        // address is held in a static field.
        AccountApi.setServer(server.getUrl());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected WiFi network the active one for code that checks the connection type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ViewRecorder recorder = new ViewRecorder(game.gameView, "demo-key", "demo-secret");
        recorder.showProfile();
        Await.idle(100);
        MobUIShell list = Pages.openNext().get();
        // The profile list opens the sign-in page when its sign-in label is tapped.
        Pages.tap(list, text("srec_signin"));
        SrecSigninPort signin = Pages.content(Pages.openNext().get());
        // Switches the sign-in page to its sign-up form before the fields are filled.
        signin.toSignupButton.performClick();
        signin.nicknameEdit.setText("player1");
        signin.newPasswordEdit.setText("secret1");
        signin.confirmPasswordEdit.setText("secret1");
        signin.signupButton.performClick();
        // Sign-up runs on a background thread. isLoggedIn turns true only after startSession has
        // stored the token and user info.
        Await.until("sign-up", AccountApi::isLoggedIn);
        print("signed up as " + SessionManager.getInstance(game).getUserInfo().get("nickname"));

        // The latest video is the clip viewRecorder saved.
        final UploadableVideo video = UploadableVideo.getLatestVideo();
        video.uploadAndShare(game, "My first clip", () -> video.enqueue(game, false));
        Await.until("the upload", video::isUploaded);
        print("uploaded " + video.getProgress() + "%, toast " + ShadowToast.getTextOfLatestToast() + ", served at " + video.getMp4Url());
        return server;
    }

    private void sharing(AccountServer server) throws Exception {
        print("== sharing (social platforms stand-in)");
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ViewRecorder recorder = new ViewRecorder(game.gameView, "demo-key", "demo-secret");
        recorder.startRecorder();
        recorder.startAuotRefreshRate(15);
        // Records for about 4.2 s so the shared clip has some length.
        Await.idle(4200);
        recorder.stopRecorder();
        recorder.stopAuotRefresh();
        // Custom attributes can fill the {key} placeholders in the share titles the server
        // returns.
        recorder.addCustomAttr("player", "Ann");
        recorder.addCustomAttr("level", "7");
        recorder.showShare();
        Await.idle(100);
        Pages.tap(Pages.openNext().get(), text("srec_share"));
        final SrecMainSharePort share = Pages.content(Pages.openNext().get());
        // The share form fills its title in the background, so this waits for a non-empty title.
        Await.until("the share form", () -> share.titleEdit.length() > 0);
        print("share page: title \"" + share.titleEdit.getText() + "\", " + share.durationText.getText() + ", " + share.sizeText.getText());
        share.shareButton.performClick();
        // The share button shows the platform chooser built by ShareParams.share, and this waits
        // until that dialog has its list.
        Await.until("the platform list", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        // Picking the first platform shares through its ShareItem. The report to the server
        // follows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Await.until("the share report", () -> !server.getReports().isEmpty());
        print("shared: toast " + ShadowToast.getTextOfLatestToast() + ", button " + share.uploadButton.getText());
        print("platform received " + SocialPlatform.received.get(0).getString("text"));
        print("server got report " + server.getReports().get(0));
    }

    private void preview() throws Exception {
        print("== local video preview: play, trim, delete");
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ViewRecorder recorder = new ViewRecorder(game.gameView, "demo-key", "demo-secret");
        recorder.showProfile();
        Await.idle(100);
        MobUIShell list = Pages.openNext().get();
        // The first local video is played, trimmed and then deleted.
        UploadableVideo video = UploadableVideo.getAllVideos().get(0);
        Pages.tap(list, video.getTitle());
        final MobUIShell page = Pages.openNext().get();
        final SrecLocalVideoPlayerLand player = Pages.content(page);
        // Waits until the VideoView reports that playback has started.
        Await.until("playback", () -> shadowOf(player.videoView).getCurrentVideoState() == ShadowVideoView.START);
        print("playing " + shadowOf(player.videoView).getVideoURIString() + ", " + player.controlLayer.thumbnailBar.getDuration() + " ms");
        SrecLocalVideoPlayerLand.ThumbnailBar bar = player.controlLayer.thumbnailBar;
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
            // The drag goes down at 90% of the bar width, then moves and lifts at 50%. On a bar
            // 1000 pixels wide that is x=900, then x=500, and the printed start and end show the
            // range it set.
            bar.onTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth() * (action == MotionEvent.ACTION_DOWN ? 0.9f : 0.5f), 1, 0));
        }
        player.controlLayer.trimButton.performClick();
        Pages.tap(page, text("srec_trim"));
        // Trimming puts a new player into the page, so the page's content no longer being the old
        // player marks the trim as done.
        Await.until("the trim", () -> Pages.content(page) != player);
        print("trimmed to " + bar.getStart() + ".." + bar.getEnd() + " ms: now " + video.getDuration() + " ms");
        SrecLocalVideoPlayerLand trimmed = Pages.content(page);
        trimmed.controlLayer.deleteButton.performClick();
        // The delete is confirmed by tapping the srec_delete label.
        Pages.tap(page, text("srec_delete"));
        print("deleted: page finishing " + page.isFinishing() + ", local videos left " + UploadableVideo.getAllVideos().size());
    }

    private void settings() throws Exception {
        print("== account settings (SMS check stand-in)");
        SmsCheck.init("demo-sms-key");
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        new ViewRecorder(game.gameView, "demo-key", "demo-secret").showProfile();
        Await.idle(100);
        MobUIShell list = Pages.openNext().get();
        Pages.tap(list, text("srec_account"));
        MobUIShell settings = Pages.openNext().get();
        // Gives the settings page time to fill in before its texts are searched.
        Await.idle(300);
        ArrayList<View> labels = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains "Cache", ignoring case.
        settings.getWindow().getDecorView().findViewsWithText(labels, "Cache", View.FIND_VIEWS_WITH_TEXT);
        print("settings show \"" + ((TextView) labels.get(0)).getText() + "\"");
        Pages.tap(settings, text("srec_bine_phone"));
        // The bind dialog's form is found by child index: 1 is the number field, 3 sends the code,
        // 2 takes the code, and 4 confirms.
        LinearLayout form = (LinearLayout) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("13900000000");
        form.getChildAt(3).performClick();
        // Waits until SmsCheck records a code for this number, under the key the form sends it
        // with.
        Await.until("the code", () -> SmsCheck.sentCodes.containsKey("86 13900000000"));
        ((EditText) form.getChildAt(2)).setText(SmsCheck.sentCodes.get("86 13900000000"));
        form.getChildAt(4).performClick();
        // bindPhone stores the number in the session's user info once the server accepts it, which
        // the next line reads.
        Await.idle(500);
        print("bound phone: session says " + SessionManager.getInstance(game).getUserInfo().get("phone"));
        Pages.tap(settings, text("srec_signout"));
        print("signed out: logged in " + AccountApi.isLoggedIn() + ", settings closing " + settings.isFinishing());
    }

    /** The Cocos2d-x game's Activity, on the engine stand-in. */
    public static class CocosGame extends Cocos2dxActivity {
    }

    /** The Unity game's Activity, holding the Unity player stand-in. */
    public static class UnityGame extends Activity {
        /**
         * Assigned in engines after setup, before the Unity recorder is fetched.
         */
        UnityPlayer mUnityPlayer;
    }

    private static void recordFor4s(Runnable frame) throws Exception {
        // Calls frame about every 60 ms plus its own run time for 4.2 s, so at most about 70
        // frames.
        long end = System.currentTimeMillis() + 4200;
        while (System.currentTimeMillis() < end) {
            frame.run();
            Await.idle(60);
        }
    }

    private void engines() throws Exception {
        print("== game engines (GL calls do nothing here, so the recorders take their non-GL branches)");
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        GLRecorder gl = new GLRecorder(game, "demo-key", "demo-secret");
        final GlFrameCapturer capturer = new GlFrameCapturer(gl, new Cocos2dxRenderer());
        // The surface size is set before any frame is drawn. The GL object is null here.
        capturer.onSurfaceChanged(null, 480, 320);
        gl.setOnRecorderStateListener((r, state) -> print("GLRecorder state " + state));
        gl.startRecorder();
        recordFor4s(() -> capturer.onDrawFrame(null));
        gl.stopRecorder();
        print("GLRecorder saved " + new File(gl.getLastVideo().getPath()).length() + " bytes; available " + gl.isAvailable());

        // The Cocos Activity is set up before the recorder and its surface view are fetched.
        Robolectric.buildActivity(CocosGame.class).setup();
        Cocos2DRecorder cocos = Cocos2DRecorder.getInstance("demo-key", "demo-secret");
        final Cocos2dxGLSurfaceView view = Cocos2DRecorder.getCocos2dxGLSurfaceView("demo-key", "demo-secret");
        view.setCocos2dxRenderer(new Cocos2dxRenderer());
        cocos.setMaxFrameSize(0);
        cocos.setVideoQuality(2);
        cocos.setOnRecorderStateListener(1);
        cocos.start();
        recordFor4s(view::requestRender);
        cocos.stop();
        view.requestRender();
        print("Cocos2DRecorder (" + view.getClass().getSimpleName() + ", max " + cocos.getMaxWidth() + "x" + cocos.getMaxHeight()
                + ") saved " + cocos.getLastVideo().getPath());

        // onRender draws nothing, and onStateChange prints every state the adapter's recorder
        // reports.
        final SrecApplicationAdapter gdx = new SrecApplicationAdapter(game, "demo-key", "demo-secret") {
            protected void onRender() {
            }

            protected void onStateChange(int state) {
                print("libGDX adapter state " + state);
            }
        };
        gdx.getRecorder().start();
        recordFor4s(gdx::render);
        gdx.getRecorder().stop();

        UnityGame unity = Robolectric.buildActivity(UnityGame.class).setup().get();
        unity.mUnityPlayer = new UnityPlayer(unity);
        // currentActivity is static and is set before UnityRecorder.getInstance.
        UnityPlayer.currentActivity = unity;
        UnityRecorder u3d = UnityRecorder.getInstance("demo-key", "demo-secret");
        u3d.setGameObject("Recorder");
        u3d.setOnRecorderStateListener("OnRecorderState");
        u3d.start();
        // canStop is read right after start and again after 4.2 s, to show how it changes with
        // recording time.
        print("Unity canStop at once -> " + u3d.canStop());
        Await.idle(4200);
        print("Unity canStop after 4 s -> " + u3d.canStop());
        u3d.stop();
        // sentMessages lists what the recorder sent to the "Recorder" game object.
        print("Unity messages " + UnityPlayer.sentMessages);
    }
}
