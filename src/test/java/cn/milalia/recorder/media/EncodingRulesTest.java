/*
 * Checks the recorder's media rules on Robolectric: RGB565-to-I420 conversion, frame-rate
 * clamping, pause handling, the buffer pool of VideoEncodeManager, use of the hardware H.264
 * encoder, the Recorder state order and the fitted frame size of ViewRecorder. Each encoder test
 * starts a manager with the shared output callback and queues buffers taken from acquireBuffer. It
 * waits with Await until the callback has fired the expected number of times, then stops the
 * manager.
 */
package cn.milalia.recorder.media;

import android.app.Activity;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.View;

import cn.milalia.recorder.MediaOutput;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.impl.ViewRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import testing.Await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EncodingRulesTest {
    /**
     * Receives one timestamp per encoded frame; the callback locks the list because it may run off
     * the test thread while the test polls its size.
     */
    private final List<Long> timestamps = new ArrayList<Long>();
    private final MediaOutput output = (data, length, timestamp, pending) -> {
        synchronized (timestamps) {
            timestamps.add(timestamp);
        }
    };

    /**
     * Reads byte i as an unsigned value from 0 to 255, since Java bytes are signed and 255 would
     * otherwise read as -1.
     */
    private static int y(ByteBuffer yuv, int i) {
        return yuv.get(i) & 0xff;
    }

    @Test
    public void rgb565BecomesI420AndANegativeHeightFlipsTheRows() {
        // A 2x2 RGB565 frame at two bytes per pixel, 8 bytes in all; each short is byte-swapped so
        // its low byte comes first, with the top row pure red (0xF800) and the bottom row pure
        // blue (0x001F).
        ByteBuffer rgb = ByteBuffer.allocate(2 * 2 * 2);
        rgb.putShort(0, Short.reverseBytes((short) 0xF800)).putShort(2, Short.reverseBytes((short) 0xF800));
        rgb.putShort(4, Short.reverseBytes((short) 0x001F)).putShort(6, Short.reverseBytes((short) 0x001F));
        // I420 for 2x2 is 4 luma bytes, then one U byte at index 4 and one V byte at index 5.
        ByteBuffer yuv = ByteBuffer.allocate(6);
        YUVConverter.convert(rgb, yuv, 2, 2);
        // Red rows give luma 76 and blue rows 28; the single chroma pair is U 85 and V 255.
        assertEquals(76, y(yuv, 0));
        assertEquals(28, y(yuv, 2));
        assertEquals(85, y(yuv, 4));
        assertEquals(255, y(yuv, 5));

        // With a negative height the blue luma lands at index 0 and the red at index 3, and the
        // asserted chroma changes to U 255 and V 107.
        YUVConverter.convert(rgb, yuv, 2, -2);
        assertEquals(28, y(yuv, 0));
        assertEquals(76, y(yuv, 3));
        assertEquals(255, y(yuv, 4));
        assertEquals(107, y(yuv, 5));
    }

    @Test
    public void frameRateIsClampedAndPausesLeaveNoGapInTimestamps() throws Exception {
        VideoEncodeManager manager = new VideoEncodeManager(RuntimeEnvironment.getApplication());
        // Requests of 0 and 60 fps come back as 1 and 30, so the rate is held between those
        // bounds.
        manager.setFrameRate(0);
        assertEquals(1, manager.getFrameRate());
        manager.setFrameRate(60);
        assertEquals(30, manager.getFrameRate());
        manager.setBitrate(0);
        manager.setSize(64, 48);
        manager.start(output);

        manager.queueFrame(manager.acquireBuffer());
        Await.until("a frame", () -> timestamps.size() == 1);
        // The 600 ms sleep falls inside the pause, yet the second timestamp must be less than
        // 300000 past the first, so paused time is not added to the timeline.
        manager.pause();
        Thread.sleep(600);
        manager.resume();
        manager.queueFrame(manager.acquireBuffer());
        Await.until("a frame", () -> timestamps.size() == 2);
        manager.stop();
        assertTrue(timestamps.get(1) - timestamps.get(0) < 300000);
    }

    @Test
    public void theBufferPoolHoldsThreeFramesAndTakesThemBack() throws Exception {
        VideoEncodeManager manager = new VideoEncodeManager(RuntimeEnvironment.getApplication());
        // Before start there is no pool, so acquireBuffer yields null.
        assertNull(manager.acquireBuffer());
        manager.setFrameRate(30);
        manager.setSize(64, 48);
        manager.start(output);
        ByteBuffer first = manager.acquireBuffer();
        // Each pool buffer holds one RGB565 frame, 64 * 48 * 2 = 6144 bytes; the fourth request
        // returns null because only three exist.
        assertEquals(64 * 48 * 2, first.capacity());
        assertNotNull(manager.acquireBuffer());
        assertNotNull(manager.acquireBuffer());
        assertNull(manager.acquireBuffer());
        // A queued buffer goes back to the pool once its frame has reached the output, so the next
        // acquire succeeds again; assertEquals on ByteBuffer compares remaining contents.
        manager.queueFrame(first);
        Await.until("the buffer back", () -> timestamps.size() == 1);
        assertEquals(first, manager.acquireBuffer());
        manager.stop();
    }

    @Test
    public void theHardwareEncoderIsUsedWhereAnH264EncoderExists() throws Exception {
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 64, 48);
        // Registers an H.264 encoder in Robolectric's codec list that takes YUV420 planar input,
        // after which HardwareEncoder.isSupported must report true.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setIsEncoder(true).setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar }).build())
                .build());
        // Both buffer sizes are one I420 frame, 64 * 48 * 3 / 2 = 4608 bytes, and the codec copies
        // each input straight to its output.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 48 * 3 / 2, 64 * 48 * 3 / 2,
                (in, out) -> out.put(in)));
        assertTrue(HardwareEncoder.isSupported(RuntimeEnvironment.getApplication()));
        VideoEncodeManager manager = new VideoEncodeManager(RuntimeEnvironment.getApplication());
        manager.setFrameRate(30);
        manager.setSize(64, 48);
        manager.start(output);
        manager.queueFrame(manager.acquireBuffer());
        manager.queueFrame(manager.acquireBuffer());
        // Two queued frames must yield two outputs with strictly rising timestamps.
        Await.until("two frames", () -> timestamps.size() == 2);
        manager.stop();
        assertTrue(timestamps.get(0) < timestamps.get(1));
    }

    @Test
    public void startOnlyFromIdleAndPauseResumeOnlyInTurn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder recorder = new Recorder(activity, "key", "secret", "test");
        List<Integer> states = new ArrayList<Integer>();
        recorder.setOnRecorderStateListener((r, state) -> states.add(state));
        recorder.setFrameSize(64, 48);
        recorder.setTmpPath(new File(activity.getCacheDir(), "t.mp4").getAbsolutePath());
        // The eight calls, including the resume before any start and each repeated call, must
        // report exactly the states 1, 2, 3, 7, 0 in that order.
        recorder.resume();
        recorder.start();
        recorder.start();
        recorder.resume();
        recorder.pause();
        recorder.pause();
        recorder.stop();
        recorder.stop();
        assertEquals(java.util.Arrays.asList(1, 2, 3, 7, 0), states);
    }

    @Test
    public void frameSizesAreFittedAndRounded() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each case is view width, view height, expected frame width and expected frame height;
        // every expected side is a multiple of 16, and 1920x1080 is scaled down to 1280x720.
        int[][] cases = { { 1000, 700, 992, 704 }, { 700, 1000, 704, 1008 }, { 1920, 1080, 1280, 720 } };
        for (int[] c : cases) {
            View view = new View(activity);
            view.layout(0, 0, c[0], c[1]);
            ViewRecorder recorder = new ViewRecorder(view, "key", "secret");
            recorder.disableMic();
            recorder.startRecorder();
            // The input buffer holds one RGB565 frame of the fitted size, for example 992 * 704 *
            // 2 = 1396736 bytes for the 1000x700 view.
            assertEquals(c[2] * c[3] * 2, recorder.getInputFrameBuffer().capacity());
        }
    }
}
