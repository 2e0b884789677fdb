/*
 * Test helpers that put the SDK into a known state under Robolectric. start initializes it and
 * points its account calls at a local AccountServer. mic and network replace the microphone and
 * the connection through Robolectric shadows, and signUp blocks until its callback reports
 * success. The two video builders save a VideoInfoBase and return it reloaded as an
 * UploadableVideo. start should come first, since it calls MilaLiaBase.initialize and sets the
 * server address that signUp's requests go to.
 */
package testing;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.milalia.biz.AccountApi;
import cn.milalia.biz.PhoneBindCallback;
import cn.milalia.biz.UploadableVideo;
import cn.milalia.core.MilaLiaBase;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.recorder.media.Mp4Muxer;
import cn.milalia.recorder.media.X264Encoder;
import cn.milalia.recorder.media.YUVConverter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

import standin.server.AccountServer;

import static org.robolectric.Shadows.shadowOf;

/** The SDK started against the account server stand-in, on Wi-Fi. */
public final class Sdk {
    /**
     * Returns the server so the caller keeps hold of it; the SDK itself only learns its address
     * through AccountApi.setServer.
     */
    public static AccountServer start(Context context) throws Exception {
        MilaLiaBase.initialize(context, "key", "secret", "test");
        AccountServer server = new AccountServer();
        AccountApi.setServer(server.getUrl());
        // Every run begins on a connected Wi-Fi network; a later network call can switch or remove
        // it.
        network(ConnectivityManager.TYPE_WIFI, 0);
        return server;
    }

    /** A microphone that grants its permission and gives bytes of this value in real time. */
    public static void mic(final byte value) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, value);
                try {
                    // Sleeps as long as the bytes would take at 44100 samples a second, 2 bytes
                    // each: asking for 4410 bytes waits 4410 * 1000 / 88200 = 50 ms, so reads keep
                    // pace like a live microphone.
                    Thread.sleep(size * 1000L / (44100 * 2));
                } catch (InterruptedException e) {
                    // An interrupted read reports 0 bytes, so a reader being stopped returns at
                    // once.
                    return 0;
                }
                return size;
            }
        });
    }

    /** The active network; type -1 for none. */
    public static void network(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network, so getActiveNetworkInfo gives null; any other
        // type is reported as connected.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    public static void signUp(Context context, String nickname) throws Exception {
        // A one-element array, because the anonymous callback may only capture effectively final
        // locals yet must set the flag.
        final boolean[] done = new boolean[1];
        AccountApi.signUp(nickname, "secret1", new PhoneBindCallback(context) {
            public void onSuccess(Object res) {
                done[0] = true;
            }
        });
        // Only onSuccess sets the flag, so a sign-up that fails never ends this wait through the
        // flag.
        Await.until("sign-up", () -> done[0]);
    }

    /** A saved local MP4 video, one colour, 10 frames a second, made with the SDK's own encoder. */
    public static UploadableVideo mp4Video(Context context, int width, int height, int frames, short rgb565) throws Exception {
        VideoInfoBase video = VideoInfoBase.create(context);
        Mp4Muxer muxer = new Mp4Muxer(video.getPath(), 44100, 1);
        X264Encoder encoder = new X264Encoder();
        encoder.setBitrate(1000000);
        encoder.setFrameRate(10);
        encoder.setSize(width, height);
        encoder.open();
        encoder.prepare();
        ByteBuffer frame = ByteBuffer.allocate(width * height * 2);
        for (int i = 0; i < width * height; i++) {
            // ByteBuffer writes big-endian, so reversing the bytes stores each 2-byte pixel low
            // byte first; every pixel gets the same colour.
            frame.putShort(i * 2, Short.reverseBytes(rgb565));
        }
        // 1.5 bytes a pixel: 320 by 240 gives 115200 bytes, against 153600 for the RGB565 frame.
        ByteBuffer yuv = ByteBuffer.allocate(width * height * 3 / 2);
        for (int i = 0; i < frames; i++) {
            YUVConverter.convert(frame, yuv, width, height);
            // 100000 µs per frame is a tenth of a second, matching the 10 frames a second set
            // above; frame 3 is stamped 300000.
            int length = encoder.encode(yuv, i * 100000L);
            // The encoded data overwrites yuv; reusing the buffer works because the next pass
            // converts the frame into it again before encoding.
            encoder.readEncoded(yuv, length);
            muxer.onVideo(yuv, length, i * 100000L, 0);
        }
        muxer.finish();
        video.save();
        return UploadableVideo.getVideoById(video.getId());
    }

    /** A saved local video whose file holds random bytes. */
    public static UploadableVideo localVideo(Context context, int size) throws Exception {
        VideoInfoBase video = VideoInfoBase.create(context);
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable: two videos of the same size hold the
        // same bytes.
        new Random(size).nextBytes(bytes);
        FileOutputStream fos = new FileOutputStream(video.getPath());
        fos.write(bytes);
        fos.close();
        video.save();
        return UploadableVideo.getVideoById(video.getId());
    }
}
