/*
 * Robolectric tests for the landscape local-video player page. setUp creates an MP4 video titled
 * "my clip" and saves it. open navigates from the video list to that video and waits for playback
 * to start. Each test then works the control layer through clicks, synthetic touches and
 * main-looper time. The tests check the thumbnails, the auto-hiding controls, play and pause,
 * trimming, deletion, sharing and the cleanup of an empty file.
 */
package cn.milalia.gui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;

import cn.milalia.biz.UploadableVideo;
import cn.milalia.core.MilaLiaBase;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.gui.layouts.land.SrecLocalVideoPlayerLand;

import com.mob.tools.MobUIShell;
import com.mob.tools.utils.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import standin.server.AccountServer;
import testing.Await;
import testing.Pages;
import testing.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalVideoPreviewTest {
    private Activity game;
    private AccountServer server;
    private UploadableVideo video;
    private ActivityController<MobUIShell> page;
    private SrecLocalVideoPlayerLand player;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        server = Sdk.start(game);
        Sdk.signUp(game, "player1");
        video = Sdk.mp4Video(game, 160, 96, 50, (short) 0x07E0);
        video.setTitle("my clip");
        video.save();
    }

    private void open() throws Exception {
        MilaLiaBase.showVideoList(null);
        Pages.tap(Pages.openNext().get(), "my clip");
        page = Pages.openNext();
        player = Pages.content(page.get());
        // Waits until the video view's shadow reports START. player is then read again, so later
        // steps use the content shown once playback has begun.
        Await.until("the player", () -> shadowOf(player.videoView).getCurrentVideoState() == ShadowVideoView.START);
        player = Pages.content(page.get());
    }

    private String text(String name) {
        return game.getString(R.getStringRes(game, name));
    }

    /**
     * A down at fromX, a move to toX and an up at toX on the thumbnail bar, all at y = 1 and time
     * 0, act as one drag gesture.
     */
    private void drag(float fromX, float toX) {
        SrecLocalVideoPlayerLand.ThumbnailBar bar = player.controlLayer.thumbnailBar;
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 1, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, 1, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 1, 0));
    }

    private void trim() {
        // Opens the trim prompt and confirms it by tapping its localized label.
        player.controlLayer.trimButton.performClick();
        Pages.tap(page.get(), text("srec_trim"));
    }

    private static void wait3s() {
        // Advances the main looper by 3100 ms, just past three seconds, after which the tests
        // expect idle controls to have hidden.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void thumbnailsFillTheBarPlaybackStartsAndTheControlsHide() throws Exception {
        open();
        SrecLocalVideoPlayerLand.ThumbnailBar bar = player.controlLayer.thumbnailBar;
        Bitmap drawn = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(drawn));
        for (int i = 0; i < 15; i++) {
            // Samples the centre of each of 15 equal slots, halfway down the bar: x = (2i + 1) *
            // width / 30, so slot 0 sits at width/30 and slot 14 at 29 * width / 30.
            int pixel = drawn.getPixel((2 * i + 1) * drawn.getWidth() / 30, drawn.getHeight() / 2);
            // In ARGB_8888, bits 8–15 hold green and bits 16–23 hold red, so each slot must be
            // strongly green with little red.
            assertTrue("slot " + i, (pixel >> 8 & 0xff) > 200 && (pixel >> 16 & 0xff) < 60);
        }
        assertEquals(5000, bar.getDuration(), 100);
        wait3s();
        assertEquals(View.INVISIBLE, player.controlLayer.getVisibility());
        player.tapLayer.performClick();
        assertEquals(View.VISIBLE, player.controlLayer.getVisibility());
    }

    @Test
    public void theControlsStayWhileDraggingEditingOrSharing() throws Exception {
        open();
        // With the share popup open, the controls stay up past the timeout. The popups are hidden
        // before the next case, so that only the dragging flag keeps the controls visible there.
        Pages.tap(page.get(), text("srec_share"));
        wait3s();
        assertEquals(View.VISIBLE, player.controlLayer.getVisibility());
        player.controlLayer.hidePopups();
        player.dragging = true;
        wait3s();
        assertEquals(View.VISIBLE, player.controlLayer.getVisibility());
        player.dragging = false;
        player.controlLayer.editButton.performClick();
        // Title editing counts as on when the input type is no longer TYPE_NULL.
        assertTrue(player.controlLayer.titleEdit.getInputType() != InputType.TYPE_NULL);
        wait3s();
        assertEquals(View.VISIBLE, player.controlLayer.getVisibility());
    }

    @Test
    public void playAndPauseSwitchTheIconAndSeekOnResume() throws Exception {
        open();
        // The player is already playing, so the first click pauses it and shows the play icon.
        player.controlLayer.playButton.performClick();
        assertEquals(R.getBitmapRes(game, "srec_play_video_icon_base"), shadowOf(player.controlLayer.playButton.getBackground()).getCreatedFromResId());
        drag(10, 100);
        // A drag while paused records a pending seek, which the next play click consumes.
        assertTrue(player.seekPending);
        player.controlLayer.playButton.performClick();
        assertFalse(player.seekPending);
        assertEquals(R.getBitmapRes(game, "srec_pause_video_icon_base"), shadowOf(player.controlLayer.playButton.getBackground()).getCreatedFromResId());
    }

    @Test
    public void trimReplacesTheFileWithTheRangeUnlessItCoversTheWholeVideo() throws Exception {
        open();
        trim();
        assertEquals(text("srec_trim_range_error"), ShadowToast.getTextOfLatestToast());
        int width = player.controlLayer.thumbnailBar.getWidth();
        drag(0, width * 0.08f);
        // A trim over the untouched full range, and one after the first drag, are both refused
        // with the range-error toast; after the second drag the trim goes ahead.
        trim();
        assertEquals(text("srec_trim_range_error"), ShadowToast.getTextOfLatestToast());

        drag(width * 0.08f, width * 0.5f);
        trim();
        final SrecLocalVideoPlayerLand before = player;
        // The page content is replaced once trimming finishes. The saved duration must then fall
        // between 2000 and 3100 ms.
        Await.until("the trimmed video", () -> Pages.content(page.get()) != before);
        long duration = UploadableVideo.getVideoById(video.getId()).getDuration();
        assertTrue("duration " + duration, duration >= 2000 && duration <= 3100);
        assertNotSame(before, Pages.content(page.get()));
    }

    @Test
    public void aTrimThatFailsOnADamagedFileClosesItsProgressDialog() throws Exception {
        open();
        int width = player.controlLayer.thumbnailBar.getWidth();
        drag(width * 0.08f, width * 0.5f);
        FileOutputStream damaged = new FileOutputStream(video.getPath());
        // Overwriting the file with 1000 zero bytes after choosing a range makes the trim fail.
        // The test passes once the latest dialog, the progress dialog, has closed.
        damaged.write(new byte[1000]);
        damaged.close();
        trim();
        Dialog progress = ShadowDialog.getLatestDialog();
        Await.until("the dialog closed", () -> !progress.isShowing());
    }

    @Test
    public void deleteClosesThePageAndRemovesTheVideo() throws Exception {
        open();
        player.controlLayer.deleteButton.performClick();
        Pages.tap(page.get(), text("srec_delete"));
        assertTrue(page.get().isFinishing());
        assertTrue(VideoInfoBase.listAll().isEmpty());
        assertFalse(new File(video.getPath()).exists());
    }

    @Test
    public void aPlatformButtonUploadsThenSharesAndReports() throws Exception {
        open();
        Pages.tap(page.get(), text("srec_share"));
        Pages.tap(page.get(), "QQ");
        // After a platform is chosen, the edit button is hidden; clicking it anyway shows the
        // toast saying the content can't be changed while uploading.
        assertEquals(View.INVISIBLE, player.controlLayer.editButton.getVisibility());
        player.controlLayer.editButton.performClick();
        assertEquals(text("srec_content_can_not_be_changed_on_uploading"), ShadowToast.getTextOfLatestToast());
        Await.until("the report", () -> !server.getReports().isEmpty());
        // The server's first report names the chosen platform, and its content contains the title
        // followed by a space.
        assertEquals("QQ", server.getReports().get(0).get("platform"));
        assertTrue(server.getReports().get(0).get("content").contains("my clip "));
    }

    @Test
    public void anEmptyVideoIsDeletedWhenThePlayerIsReleased() throws Exception {
        new File(video.getPath()).delete();
        new File(video.getPath()).createNewFile();
        MilaLiaBase.showVideoList(null);
        Pages.tap(Pages.openNext().get(), "my clip");
        // Pausing, stopping and destroying the player page for a zero-length file must remove the
        // video's record.
        Pages.openNext().pause().stop().destroy();
        assertTrue(VideoInfoBase.listAll().isEmpty());
    }
}
