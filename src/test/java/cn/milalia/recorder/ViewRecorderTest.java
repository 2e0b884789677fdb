/*
 * Records a plain View with ViewRecorder and checks the files, states and side effects. setUp sets
 * the mic to byte 7, lays out a 320 by 240 view that paints solid red, builds the recorder with "
 * key " and "secret", and appends each reported state to states. record() drives a full session
 * and returns the mp4 through getLocalVideoPath. The tests decode that file with jcodec to check
 * frames, audio and duration.
 */
package cn.milalia.recorder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.recorder.impl.ViewRecorder;

import com.alibaba.fastjson.JSON;
import com.mob.tools.MobUIShell;
import com.mob.tools.utils.R;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testing.Await;
import testing.Pages;
import testing.Sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewRecorderTest {
    private Activity activity;
    private View view;
    private ViewRecorder recorder;
    /**
     * Every state the listener reports, in order; the tests compare the whole sequence.
     */
    private final List<Integer> states = new ArrayList<Integer>();

    @Before
    public void setUp() {
        // The first audio sample read back from the mp4 is expected to equal this byte.
        Sdk.mic((byte) 7);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new View(activity) {
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(Color.RED);
            }
        };
        view.layout(0, 0, 320, 240);
        recorder = new ViewRecorder(view, " key ", "secret");
        recorder.setOnRecorderStateListener((r, state) -> states.add(state));
    }

    /**
     * Records for 1 s, optionally pauses 500 ms and resumes, then records 4.1 s more before
     * stopping, refreshing at rate 10 throughout. If the pause is left out, the video lasts about
     * 5.1 s either way.
     */
    private File record(boolean pause) throws Exception {
        recorder.startRecorder();
        recorder.startAuotRefreshRate(10);
        Await.idle(1000);
        if (pause) {
            recorder.pauseRecorder();
            Await.idle(500);
            recorder.resumeRecorder();
        }
        Await.idle(4100);
        recorder.stopRecorder();
        recorder.stopAuotRefresh();
        return new File(recorder.getLocalVideoPath(recorder.getRecordingVideo().getId()));
    }

    @Test
    public void recordsTheViewAndTheMicIntoAPlayableMp4() throws Exception {
        File mp4 = record(true);
        // A paused session reports 1, 2, 3, 2, 7, 0; the 3 and the second 2 come from the pause
        // and the resume.
        assertEquals(Arrays.asList(1, 2, 3, 2, 7, 0), states);
        Picture frame = FrameGrab.getFrameAtSec(mp4, 1);
        assertEquals(320, frame.getWidth());
        // Pure red has a BT.601 luma of about 76, and jcodec stores plane samples shifted down by
        // 128, so the first Y sample should be near -52, within 3.
        assertEquals(76 - 128, frame.getPlaneData(0)[0], 3);
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4));
        ByteBuffer samples = demuxer.getAudioTracks().get(0).nextFrame().getData();
        assertEquals(7, samples.get(samples.position()));
        double seconds = demuxer.getVideoTrack().getMeta().getTotalDuration();
        // Counting the 500 ms pause would give about 5.6 s, so the upper bound of 5.5 s catches
        // it.
        assertTrue("pause left out: " + seconds, seconds > 4.5 && seconds < 5.5);
    }

    @Test
    public void showShareSavesTheTextOnTheVideoAndPreviewsTheFrame() throws Exception {
        // Before any recording, showShare only toasts that there is no local video.
        recorder.showShare();
        Await.idle(100);
        assertEquals(activity.getString(R.getStringRes(activity, "srec_there_is_no_local_video")), ShadowToast.getTextOfLatestToast());

        // With the mic disabled before recording, the mp4 has no audio track.
        recorder.disableMic();
        File mp4 = record(false);
        assertTrue(MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4)).getAudioTracks().isEmpty());
        recorder.setText("boss fight");
        recorder.addCustomAttr("level", "3");
        recorder.showShare();
        Await.idle(100);
        MobUIShell preview = Pages.openNext().get();
        ImageView image = (ImageView) Pages.<ViewGroup>content(preview).getChildAt(0);
        Bitmap frame = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(Color.RED, frame.getPixel(1, 1));
        // The text and the custom attrs set after recording land on the saved video: the attrs sit
        // in an "attrs" object inside the extraInfo JSON.
        VideoInfoBase saved = VideoInfoBase.listAll().get(0);
        assertEquals("boss fight", saved.getDefaultTitle());
        assertEquals("3", JSON.parseObject(saved.getExtraInfo()).getJSONObject("attrs").getString("level"));
    }

    @Test
    public void aStopBeforeTheMinimumDurationOnlyWarns() throws Exception {
        // A stop 200 ms after start is below the 4-second minimum, so it only toasts. The state
        // stays 2, the value reported while recording.
        recorder.startRecorder();
        Await.idle(200);
        recorder.stopRecorder();
        Await.idle(100);
        assertEquals(activity.getString(R.getStringRes(activity, "srec_duration_of_video_must_longger_than_x_secends"), 4),
                ShadowToast.getTextOfLatestToast());
        assertEquals(2, recorder.getState());
    }

    @Test
    public void localVideosAreListedFoundAndDeleted() throws Exception {
        VideoInfoBase kept = VideoInfoBase.create(activity);
        // Only kept gets a file on disk; gone is saved without one.
        new FileOutputStream(kept.getPath()).close();
        kept.save();
        Thread.sleep(2);
        VideoInfoBase gone = VideoInfoBase.create(activity);
        gone.save();

        // Only videos whose file exists are listed, and a missing file gives a null path. Deleting
        // removes the file and the listing, but one entry is still left in VideoInfoBase.listAll.
        assertArrayEquals(new long[] { kept.getId() }, recorder.listLocalVideos());
        assertEquals(kept.getPath(), recorder.getLocalVideoPath(kept.getId()));
        assertNull(recorder.getLocalVideoPath(gone.getId()));
        recorder.deleteLocalVideo(kept.getId());
        assertEquals(0, recorder.listLocalVideos().length);
        assertFalse(new File(kept.getPath()).exists());
        assertEquals(1, VideoInfoBase.listAll().size());
    }

    @Test
    public void clearCacheEmptiesTheSdkCacheFolder() throws Exception {
        // A file in the "videoes" cache folder must be gone after clearCache.
        File cached = new File(R.getCachePath(activity, "videoes"), "old.mp4");
        new FileOutputStream(cached).close();
        recorder.clearCache();
        assertFalse(cached.exists());
    }

    @Test
    public void setDebuggableTurnsOnDebugOutput() {
        // Before setDebuggable, starting writes nothing under the "MilaLia" tag; after it,
        // starting again does.
        recorder.startRecorder();
        assertTrue(ShadowLog.getLogsForTag("MilaLia").isEmpty());
        recorder.setDebuggable();
        recorder.startRecorder();
        assertFalse(ShadowLog.getLogsForTag("MilaLia").isEmpty());
    }
}
