/*
 * Runs the engine-specific recorders, GLRecorder with GlFrameCapturer, Cocos2DRecorder,
 * UnityRecorder and SrecApplicationAdapter, through a recording cycle on a bare Robolectric
 * activity. The mic is set to 3, and each state is collected into states. Private size-alignment
 * methods are reached by reflection, and each is expected to give 704 for a wanted 720 on a 1080
 * edge through assertAlignsDown. Two tests drive EglConfigChooser against FakeEgl and check the
 * row flip in LibGDXRecorder.toBitmap.
 */
package cn.milalia.recorder.impl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import cn.milalia.core.biz.VideoInfoBase;

import com.mob.tools.utils.R;
import com.unity3d.player.UnityPlayer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import testing.Await;
import testing.Pages;
import testing.Sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameEngineRecordersTest {
    private final List<Integer> states = new ArrayList<Integer>();
    private Activity game;

    /**
     * Empty subclasses give Robolectric concrete activities to build for the Cocos and Unity
     * cases; UnityGame carries the mUnityPlayer field its test fills.
     */
    public static class CocosGame extends Cocos2dxActivity {
    }

    public static class UnityGame extends Activity {
        UnityPlayer mUnityPlayer;
    }

    @Before
    public void setUp() {
        Sdk.mic((byte) 3);
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private String text(String name) {
        return game.getString(R.getStringRes(game, name));
    }

    /** 720 wanted against a 1080 screen edge (1088): the difference rounds down to -384, giving 704. */
    private static void assertAlignsDown(Class<?> type, Object owner, String method) throws Exception {
        // Looks up a two-int method by name on the given class so every engine's aligner is
        // checked with the same numbers; setAccessible allows the call to a non-public method.
        Method align = type.getDeclaredMethod(method, int.class, int.class);
        align.setAccessible(true);
        assertEquals(704, align.invoke(owner, 720, 1080));
    }

    @Test
    public void aGlSurfaceViewGameIsRecordedAndSharedThroughItsCapturer() throws Exception {
        // Counts the wrapped renderer's draws; a one-element array lets the anonymous class update
        // it.
        final int[] draws = new int[1];
        GLRecorder recorder = new GLRecorder(game, "key", "secret");
        GlFrameCapturer capturer = new GlFrameCapturer(recorder, new GLSurfaceView.Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            public void onDrawFrame(GL10 gl) {
                draws[0]++;
            }
        });
        // The surface size is given before recording starts, so the capturer knows the frame size.
        capturer.onSurfaceChanged(null, 320, 240);
        recorder.setOnRecorderStateListener((r, state) -> states.add(state));
        recorder.startRecorder();
        capturer.onDrawFrame(null);
        recorder.pauseRecorder();
        recorder.resumeRecorder();
        recorder.stopRecorder();
        Await.idle(100);
        // The first stop comes right after start, below the minimum, so it only toasts with "%d"
        // shown as 4 and recording goes on. The second stop after another 4.1 s ends it.
        assertEquals(text("srec_duration_of_video_must_longger_than_x_secends").replace("%d", "4"), ShadowToast.getTextOfLatestToast());
        Await.idle(4100);
        recorder.stopRecorder();
        assertEquals(Arrays.asList(1, 2, 3, 2, 7, 0), states);
        // Only one onDrawFrame call has been made by this point, so the wrapped renderer has drawn
        // exactly once.
        assertEquals(1, draws[0]);
        assertTrue(new File(recorder.getLocalVideoPath(recorder.listLocalVideos()[0])).length() > 0);

        // Each of showShare and showProfile is followed by a draw on the capturer. The page that
        // then opens is named in the intent's "page" extra.
        recorder.showShare();
        capturer.onDrawFrame(null);
        Await.idle(100);
        assertTrue(Pages.openNext().get().getIntent().getStringExtra("page").contains("ImagePreviewDialog"));
        recorder.showProfile();
        capturer.onDrawFrame(null);
        Await.idle(100);
        assertTrue(Pages.openNext().get().getIntent().getStringExtra("page").contains("VideoListDialog"));

        // 720 on a 720 by 1280 screen: 704 against 736 rounds down to one 128 step below, 608
        capturer.onSurfaceChanged(null, 720, 1280);
        // frameSize is reached by reflection and returns width, then height.
        Method frameSize = GlFrameCapturer.class.getDeclaredMethod("frameSize");
        frameSize.setAccessible(true);
        assertArrayEquals(new int[] { 608, 1072 }, (int[]) frameSize.invoke(capturer));
    }

    @Test
    public void cocosKeepsTheFirstStartTimeOverAPauseAndQueuesStatesForTheGlThread() throws Exception {
        Robolectric.buildActivity(CocosGame.class).setup();
        Cocos2DRecorder recorder = Cocos2DRecorder.getInstance("key", "secret");
        Cocos2dxGLSurfaceView view = Cocos2DRecorder.getCocos2dxGLSurfaceView("key", "secret");
        assertTrue(view instanceof SrecCocos2dxGLSurfaceView);
        view.setCocos2dxRenderer(new Cocos2dxRenderer());
        // setMaxFrameSize keys 0, 1 and 5 map to maximum widths 480, 1280 and 1920.
        int[] keys = { 0, 1, 5 };
        int[] widths = { 480, 1280, 1920 };
        for (int i = 0; i < keys.length; i++) {
            recorder.setMaxFrameSize(keys[i]);
            assertEquals(widths[i], recorder.getMaxWidth());
        }
        recorder.setOnRecorderStateListener((r, state) -> states.add(state));
        recorder.start();
        view.requestRender();
        // 2.5 s before the pause plus 1.7 s after it make 4.2 s. That passes the 4-second minimum
        // only if the first start time is kept over the pause, so stop succeeds and states end in
        // 7, 0.
        Await.idle(2500);
        recorder.pause();
        recorder.resume();
        Await.idle(1700);
        recorder.stop();
        assertEquals(Arrays.asList(1, 2, 3, 2, 7, 0), states);

        // runOnGLThread only queues the task; it runs on the next onDrawFrame.
        RecorderGlRenderer renderer = new RecorderGlRenderer();
        renderer.attach(recorder);
        final int[] ran = new int[1];
        renderer.runOnGLThread(() -> ran[0]++);
        assertEquals(0, ran[0]);
        renderer.onDrawFrame(null);
        assertEquals(1, ran[0]);
        assertAlignsDown(RecorderGlRenderer.class, renderer, "computeAlignedSize");
    }

    @Test
    public void unityRecordsGameAudioAndSendsEachStateToTheGame() throws Exception {
        UnityGame unity = Robolectric.buildActivity(UnityGame.class).setup().get();
        // The Unity player and currentActivity are set first. The recorder sends each state to the
        // game as "GameObject.Method(state)", which UnityPlayer.sentMessages records.
        unity.mUnityPlayer = new UnityPlayer(unity);
        UnityPlayer.currentActivity = unity;
        UnityRecorder recorder = UnityRecorder.getInstance("key", "secret");
        recorder.setGameObject("Main");
        recorder.setMaxFrameSize(1, "OnBuffer");
        assertEquals(1280, recorder.getMaxWidth());
        recorder.setOnRecorderStateListener("OnState");
        recorder.start();
        // canStop stays false until the 4-second minimum has passed.
        assertFalse(recorder.canStop());
        Await.idle(4100);
        assertTrue(recorder.canStop());
        recorder.stop();
        // No pause here, so the game receives 1, 2, 7, 0.
        assertEquals(Arrays.asList("Main.OnState(1)", "Main.OnState(2)", "Main.OnState(7)", "Main.OnState(0)"), UnityPlayer.sentMessages);
        VideoInfoBase video = recorder.getLastVideo();
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(video.getPath())));
        // The audio track is written at 48000 Hz.
        assertEquals(48000, demuxer.getAudioTracks().get(0).getMeta().getAudioCodecMeta().getSampleRate());
        assertAlignsDown(UnityRecorder.class, recorder, "computeAlignedWidth");
    }

    @Test
    public void aLibGdxGameRendersAndItsAdapterGetsTheStates() throws Exception {
        final int[] renders = new int[1];
        SrecApplicationAdapter gdx = new SrecApplicationAdapter(game, "key", "secret") {
            protected void onRender() {
                renders[0]++;
            }

            protected void onStateChange(int state) {
                states.add(state);
            }
        };
        // A render before start still calls onRender, so two renders are counted, and the states
        // reach the adapter through onStateChange.
        gdx.render();
        gdx.getRecorder().start();
        gdx.render();
        Await.idle(4100);
        gdx.getRecorder().stop();
        assertEquals(Arrays.asList(1, 2, 7, 0), states);
        assertEquals(2, renders[0]);
        assertAlignsDown(SrecApplicationAdapter.class, gdx, "alignSize");
    }

    /**
     * The order matches the columns of each FakeEgl sizes row.
     */
    private static final int[] ATTRIBUTES = { EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE,
            EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE };

    /**
     * A display with these configs (red, green, blue, alpha, depth, stencil), answering as EGL would.
     * Not a Proxy: that would set up EGL10's native class, which has no library here.
     */
    static class FakeEgl implements EGL10 {
        /**
         * One row per config, in ATTRIBUTES order, parallel to configs.
         */
        final int[][] sizes;
        final EGLConfig[] configs;

        FakeEgl(int[][] sizes, EGLConfig[] configs) {
            this.sizes = sizes;
            this.configs = configs;
        }

        /**
         * Reports only the count; the array is left untouched.
         */
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int size, int[] num) {
            num[0] = configs.length;
            return true;
        }

        /**
         * Reads spec as attribute and value pairs, taking the six values at odd indices 1 to 11.
         * It assumes the pairs come in ATTRIBUTES order. A config matches when every size is at
         * least the requested one, and matches keep their configs order.
         */
        public boolean eglChooseConfig(EGLDisplay d, int[] spec, EGLConfig[] out, int size, int[] num) {
            num[0] = 0;
            for (int c = 0; c < configs.length; c++) {
                boolean ok = true;
                for (int i = 0; i < 6; i++) {
                    ok &= sizes[c][i] >= spec[i * 2 + 1];
                }
                if (ok) {
                    out[num[0]++] = configs[c];
                }
            }
            return true;
        }

        /**
         * Finds the config's row through indexOf, which for these anonymous configs matches by
         * identity. Attributes outside the six leave value unchanged.
         */
        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
            for (int i = 0; i < 6; i++) {
                if (ATTRIBUTES[i] == attribute) {
                    value[0] = sizes[Arrays.asList(configs).indexOf(config)][i];
                }
            }
            return true;
        }

        // the chooser calls nothing else
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int r) { return null; }
        public EGLDisplay eglGetDisplay(Object n) { return null; }
        public int eglGetError() { return 0; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int n) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int e, Object b) { return false; }
    }

    @Test
    public void theEglConfigMeetsTheGameAttributesOrFallsBack() {
        // The three configs: 5-6-5 with depth 16, 4-4-4-4 with no depth, and 8-8-8-8 with depth 24
        // and stencil 8.
        int[][] sizes = { { 5, 6, 5, 0, 16, 0 }, { 4, 4, 4, 4, 0, 0 }, { 8, 8, 8, 8, 24, 8 } };
        EGLConfig[] configs = { new EGLConfig() { }, new EGLConfig() { }, new EGLConfig() { } };
        EGL10 egl = new FakeEgl(sizes, configs);
        // An exact request gets config 2. No config has depth 32, so the other two requests fall
        // back: without alpha the chooser is expected to pick config 0, and with alpha 8 it picks
        // config 1.
        assertEquals(configs[2], new EglConfigChooser(new int[] { 8, 8, 8, 8, 24, 8 }).chooseConfig(egl, null));
        assertEquals(configs[0], new EglConfigChooser(new int[] { 8, 8, 8, 0, 32, 0 }).chooseConfig(egl, null));
        assertEquals(configs[1], new EglConfigChooser(new int[] { 8, 8, 8, 8, 32, 0 }).chooseConfig(egl, null));
    }

    @Test
    public void capturedRowsAreFlippedForOddAndEvenHeights() throws Exception {
        Method toBitmap = LibGDXRecorder.class.getDeclaredMethod("toBitmap", int.class, int.class, ByteBuffer.class);
        toBitmap.setAccessible(true);
        for (int height = 2; height <= 3; height++) {
            // Each row is one RGBA pixel of 4 bytes: byte 0 holds row × 100 and byte 3 holds 255
            // as alpha.
            ByteBuffer rows = ByteBuffer.allocateDirect(height * 4);
            for (int row = 0; row < height; row++) {
                rows.put(row * 4, (byte) (row * 100)).put(row * 4 + 3, (byte) 255);
            }
            // toBitmap is static, so it is invoked with a null owner, here with a width of 1.
            Bitmap bitmap = (Bitmap) toBitmap.invoke(null, 1, height, rows);
            for (int row = 0; row < height; row++) {
                int pixel = bitmap.getPixel(0, row);
                // Bitmap row r must hold source row height − 1 − r. Taking the larger of the red
                // and blue channels makes the check hold whichever of them the row value lands in.
                // Heights 2 and 3 cover an even and an odd count; with 3 rows the middle row stays
                // in place.
                assertEquals((height - 1 - row) * 100, Math.max(pixel >> 16 & 0xff, pixel & 0xff));
            }
        }
    }

}
