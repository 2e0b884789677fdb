/*
 * Robolectric tests for UploadableVideo. Each test starts a server through Sdk.start, signs up a
 * player, creates a local video and keeps the file's original bytes. The tests then drive
 * uploadAndShare, enqueue, stop and resolveTitle, and check the saved record, the toasts, the
 * dialogs and the bytes the server ends up holding. The listener registered in setUp appends every
 * reported progress value to progress, which the tests read to check ordering and the final 100.
 */
package cn.milalia.biz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import cn.milalia.core.biz.VideoInfoBase;

import com.mob.tools.utils.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.AccountServer;
import testing.Await;
import testing.Sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UploadableVideoTest {
    private Activity game;
    private AccountServer server;
    private UploadableVideo video;
    private byte[] bytes;
    private final List<Integer> progress = new ArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        server = Sdk.start(game);
        Sdk.signUp(game, "player1");
        video = Sdk.localVideo(game, 300 * 1024);
        // The bytes are read before any upload, so later downloads can be compared with the file's
        // original contents.
        bytes = Files.readAllBytes(new File(video.getPath()).toPath());
        video.setOnUpdateListener(new VideoInfoBase.OnUpdateListener() {
            public void onUpdate(VideoInfoBase v) {
                progress.add(v.getProgress());
            }

            public void onRemove(VideoInfoBase v) {
            }
        });
    }

    /**
     * Expected messages are looked up by resource name, so the assertions do not depend on the
     * wording or the locale.
     */
    private String text(String name) {
        return game.getString(R.getStringRes(game, name));
    }

    private void requestSlot(String title) throws Exception {
        final boolean[] done = new boolean[1];
        video.uploadAndShare(game, title, () -> done[0] = true);
        Await.until("a slot", () -> done[0]);
    }

    private static byte[] download(String url) throws Exception {
        InputStream is = new URL(url).openStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads 8192 bytes at a time until read returns -1, so the result is the whole body the
        // server serves.
        for (int len = is.read(buf); len != -1; len = is.read(buf)) {
            bos.write(buf, 0, len);
        }
        return bos.toByteArray();
    }

    @Test
    public void uploadAndShareRequestsASlotWithTheResolvedTitle() throws Exception {
        // Spaces around the title are expected to be trimmed from the saved title.
        requestSlot("  Boss fight  ");
        assertTrue(video.getMp4Url().startsWith(server.getUrl()));
        VideoInfoBase saved = VideoInfoBase.listAll().get(0);
        assertEquals("Boss fight", saved.getTitle());
        // A second request with a new title must leave the first title in place, because a slot
        // already exists.
        requestSlot("ignored once a slot exists");
        assertEquals("Boss fight", UploadableVideo.getVideoById(video.getId()).getTitle());
    }

    @Test
    public void onWifiTheFileMovesAndUploadsToTheServer() throws Exception {
        requestSlot("clip");
        // On the default network the video becomes pending at once; the move into the "uploadings"
        // cache directory is checked only after the upload finishes.
        video.enqueue(game, false);
        assertTrue(video.isPending());
        Await.until("the upload", () -> video.isUploaded());
        assertEquals(text("srec_video_uploaded"), ShadowToast.getTextOfLatestToast());
        assertTrue(video.getPath().startsWith(R.getCachePath(game, "uploadings")));
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        // Progress must never go backwards: 0, 40, 100 passes, but 0, 60, 40 fails.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i - 1) <= progress.get(i));
        }
        assertFalse(video.isPending());
        assertArrayEquals(bytes, download(video.getMp4Url()));
    }

    @Test
    public void aVideoWhoseFileIsGoneFailsToUpload() throws Exception {
        requestSlot("clip");
        new File(video.getPath()).delete();
        video.enqueue(game, false);
        Await.until("the toast", () -> text("srec_upload_failed").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(video.isUploaded());
    }

    @Test
    public void mobileDataAsksFirstAndNoNetworkLeavesTheQueue() throws Exception {
        requestSlot("clip");
        // This first network state is the no-network case. enqueue shows the disconnected toast,
        // and the video is never queued.
        Sdk.network(-1, 0);
        video.enqueue(game, false);
        assertEquals(text("srec_network_disconnected"), ShadowToast.getTextOfLatestToast());
        assertFalse(video.isPending());

        Sdk.network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        video.enqueue(game, false);
        // Declining the mobile-data prompt keeps the video out of the queue and leaves mobile
        // upload disallowed. Await.idle gives the click's work time to run before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Await.idle(100);
        assertFalse(video.isPending());
        assertFalse(AccountApi.isMobileUploadAllowed());

        video.enqueue(game, false);
        // Accepting the prompt both uploads the video and turns on the stored permission to upload
        // over mobile data.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("the upload", () -> video.isUploaded());
        assertTrue(AccountApi.isMobileUploadAllowed());
    }

    @Test
    public void stopEndsTheUploadAtTheNextProgressReport() throws Exception {
        requestSlot("clip");
        video.enqueue(game, false);
        // Waits for at least two progress reports, with the latest above 0, so the upload is still
        // in progress when stop is called.
        Await.until("some progress", () -> progress.size() > 1 && progress.get(progress.size() - 1) > 0);
        video.stop();
        Await.idle(500);
        assertFalse(video.isUploaded());
        assertFalse(video.isPending());
        assertTrue(download(video.getMp4Url()).length < bytes.length);
    }

    @Test
    public void anExpiredOffsetAsksToUploadAgain() throws Exception {
        requestSlot("clip");
        // forgetUploads makes the server lose its upload state, which leads to the re-upload
        // prompt. Resetting the dialog shadow first means the wait below sees only the new prompt.
        server.forgetUploads();
        ShadowAlertDialog.reset();
        video.enqueue(game, false);
        Await.until("the prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Await.until("the toast", () -> text("srec_upload_failed").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(video.isPending());

        server.forgetUploads();
        ShadowAlertDialog.reset();
        video.enqueue(game, false);
        Await.until("the prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Accepting the prompt completes the upload, and the server copy then matches the original
        // bytes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("the upload", () -> video.isUploaded());
        assertArrayEquals(bytes, download(video.getMp4Url()));
    }

    @Test
    public void resolveTitleFallsBackFromArgumentToTitleToDefaultToText() {
        // With no title or text set, a blank argument falls back to the default string.
        assertEquals(text("srec_share_a_video_clip"), video.resolveTitle("   "));
        video.setText("from the game");
        // With no title set, text is used when the argument is null. A saved title beats text, and
        // a non-blank argument is trimmed and beats both.
        assertEquals("from the game", video.resolveTitle(null));
        video.setTitle("saved");
        assertEquals("saved", video.resolveTitle(""));
        assertEquals("given", video.resolveTitle(" given "));
        assertEquals(Arrays.asList(), progress);
    }
}
