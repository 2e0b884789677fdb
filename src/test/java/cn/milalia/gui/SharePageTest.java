/*
 * Covers the share page opened from a frame preview. setUp starts the SDK and keeps the
 * AccountServer it returns, signs up, and builds a 160 by 96 video with Sdk.mp4Video. That video
 * is saved with the custom attrs player=Ann and level=3 plus a default title. openSharePage passes
 * the video id and a bitmap to MilaLiaBase.shareFrame, taps share on the first shell, and keeps
 * the share shell and its SrecMainSharePort. Tests read the port's views and check the upload
 * button, the server's share reports, the SocialPlatform received list, the video player page and
 * the user-center web view.
 */
package cn.milalia.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import cn.milalia.biz.AccountApi;
import cn.milalia.biz.UploadableVideo;
import cn.milalia.core.MilaLiaBase;
import cn.milalia.gui.layouts.port.SimpleVideoViewPort;
import cn.milalia.gui.layouts.port.SrecMainSharePort;

import com.mob.tools.MobUIShell;
import com.mob.tools.utils.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import standin.server.AccountServer;
import standin.social.SocialPlatform;
import testing.Await;
import testing.Pages;
import testing.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharePageTest {
    private Activity game;
    private AccountServer server;
    private UploadableVideo video;
    private MobUIShell page;
    private SrecMainSharePort port;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        server = Sdk.start(game);
        Sdk.signUp(game, "player1");
        video = Sdk.mp4Video(game, 160, 96, 25, (short) 0x07E0);
        HashMap<String, String> attrs = new HashMap<String, String>();
        attrs.put("player", "Ann");
        attrs.put("level", "3");
        video.setCustomAttrs(attrs);
        video.setText("default title");
        video.save();
    }

    private void openSharePage() throws Exception {
        MilaLiaBase.shareFrame(video.getId(), Bitmap.createBitmap(64, 48, Bitmap.Config.RGB_565));
        Pages.tap(Pages.openNext().get(), text("srec_share"));
        page = Pages.openNext().get();
        port = Pages.content(page);
        // The form is filled after the page opens, so reads before the title has text would see
        // empty fields.
        Await.until("the form", () -> port.titleEdit.length() > 0);
    }

    private String text(String name) {
        return game.getString(R.getStringRes(game, name));
    }

    @Test
    public void theFormShowsCoverDurationSizeAndAParameterizedTitle() throws Exception {
        openSharePage();
        assertTrue(port.coverView.getBackground() instanceof BitmapDrawable);
        assertEquals("00:02", port.durationText.getText().toString());
        // Here the size is the file size divided by 1024 with integer division, followed by " KB".
        assertEquals(video.getFileSize() / 1024 + " KB", port.sizeText.getText().toString());
        // The title is built from the custom attrs. Emptying it once brings back the default
        // title, and emptying it again leaves it empty.
        assertEquals("Ann cleared level 3!", port.titleEdit.getText().toString());
        port.titleEdit.setText("");
        assertEquals("default title", port.titleEdit.getText().toString());
        port.titleEdit.setText("");
        assertEquals("", port.titleEdit.getText().toString());
    }

    @Test
    public void uploadFollowsTheProgressToUploaded() throws Exception {
        openSharePage();
        port.uploadButton.performClick();
        // The upload counts as done only when the button text becomes srec_video_uploaded. By then
        // the saved video carries the built title and the progress bar spans full width.
        Await.until("the upload", () -> text("srec_video_uploaded").equals(port.uploadButton.getText().toString()));
        assertEquals("Ann cleared level 3!", UploadableVideo.getVideoById(video.getId()).getTitle());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, port.progressBar.getLayoutParams().width);
    }

    @Test
    public void shareUploadsSharesToThePickedPlatformAndReports() throws Exception {
        openSharePage();
        port.shareButton.performClick();
        Await.until("the platforms", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the platform picker is the one that reports as "WeChat" with account
        // "wechat_player".
        shadowOf(picker).clickOnItem(1);
        Await.until("the report", () -> !server.getReports().isEmpty());
        assertEquals(text("srec_share_success"), ShadowToast.getTextOfLatestToast());
        Map<String, String> report = server.getReports().get(0);
        String mp4Url = UploadableVideo.getVideoById(video.getId()).getMp4Url();
        // The report's videoid is the last path segment of the uploaded mp4 URL, and its content
        // holds the title, a space, then that URL.
        assertEquals(mp4Url.substring(mp4Url.lastIndexOf('/') + 1), report.get("videoid"));
        assertEquals("WeChat", report.get("platform"));
        assertEquals("wechat_player", report.get("account"));
        assertTrue(report.get("content").contains("Ann cleared level 3! " + mp4Url));
        assertEquals(mp4Url, SocialPlatform.received.get(0).getString("url"));

        // A second share must open a new picker, and cancelling it ends with the share-cancel
        // toast.
        port.shareButton.performClick();
        Await.until("the platforms", () -> ShadowAlertDialog.getLatestAlertDialog() != picker);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Await.until("the toast", () -> text("srec_share_cancel").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anUnreadableCoverFailsTheShare() throws Exception {
        openSharePage();
        // Deleting every cached cover before sharing makes the share fail with the
        // srec_share_failed toast and send no report.
        for (File cover : new File(R.getCachePath(game, "covers")).listFiles()) {
            cover.delete();
        }
        port.shareButton.performClick();
        Await.until("the platforms", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Await.until("the toast", () -> text("srec_share_failed").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.getReports().isEmpty());
    }

    @Test
    public void sizesReadInKbOrMb() throws Exception {
        // Each case pairs a byte count with the expected unit. 500 bytes reads "1 KB" rather than
        // 0, and 1536 × 1024 bytes reads "1.5 MB". The page is reopened in each pass so it reads
        // the rewritten file.
        for (int[] c : new int[][] { { 500, 0 }, { 1536 * 1024, 1 } }) {
            FileOutputStream fos = new FileOutputStream(video.getPath());
            fos.write(new byte[c[0]]);
            fos.close();
            openSharePage();
            assertEquals(c[1] == 0 ? "1 KB" : "1.5 MB", port.sizeText.getText().toString());
        }
    }

    @Test
    public void theCoverPlaysTheVideoAndAnErrorAsksOnce() throws Exception {
        openSharePage();
        port.coverView.performClick();
        MobUIShell player = Pages.openNext().get();
        SimpleVideoViewPort videoPort = Pages.content(player);
        VideoView videoView = (VideoView) videoPort.getChildAt(0);
        // The player reports 160 by 96, wider than tall, so the prepared listener must request
        // landscape.
        MediaPlayer mp = new MediaPlayer() {
            public int getVideoWidth() {
                return 160;
            }

            public int getVideoHeight() {
                return 96;
            }
        };
        shadowOf(videoView).getOnPreparedListener().onPrepared(mp);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());

        // Two errors in a row may raise only one srec_faile_to_play dialog.
        shadowOf(videoView).getOnErrorListener().onError(mp, 1, 0);
        shadowOf(videoView).getOnErrorListener().onError(mp, 1, 0);
        assertEquals(1, ShadowAlertDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && text("srec_faile_to_play").equals(shadowOf((AlertDialog) d).getMessage().toString())).count());
    }

    @Test
    public void anOutsidePlayerIsOfferedWhenOneAnswers() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW);
        ResolveInfo outside = new ResolveInfo();
        outside.activityInfo = new ActivityInfo();
        outside.activityInfo.packageName = "com.example.player";
        outside.activityInfo.name = "Player";
        // Registers an outside activity for ACTION_VIEW on the video path with type video/mp4. The
        // playback error then offers to skip out, and accepting starts that intent and finishes
        // the player.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                view.setDataAndType(android.net.Uri.parse(video.getPath()), "video/mp4"), outside);
        openSharePage();
        port.coverView.performClick();
        MobUIShell player = Pages.openNext().get();
        VideoView videoView = (VideoView) Pages.<SimpleVideoViewPort>content(player).getChildAt(0);
        shadowOf(videoView).getOnErrorListener().onError(new MediaPlayer(), 1, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text("srec_faile_to_play_try_skip_out"), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.idle(100);
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertTrue(player.isFinishing());
    }

    @Test
    public void theAvatarOpensTheUserCenter() throws Exception {
        openSharePage();
        port.avatarView.performClick();
        WebView web = Pages.content(Pages.openNext().get());
        // The avatar opens a web view that loads AccountApi.getUserCenterUrl().
        assertEquals(AccountApi.getUserCenterUrl(), shadowOf(web).getLastLoadedUrl());
    }
}
