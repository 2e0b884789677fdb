/*
 * Encodes raw video frames into a MediaOutput, using the platform hardware encoder when allowed
 * and it initialises, otherwise the x264 software encoder. Callers set the options, call start,
 * then take a buffer from acquireBuffer, fill it and pass it to queueFrame. The worker thread
 * created in start runs handleMessage, encodes the frame and returns the buffer to the pool.
 * Options are read only when start builds the encoder, so they must be set before it. pause and
 * resume keep a running offset in microseconds that is subtracted from frame timestamps, and stop
 * empties the encoder and ends the worker thread.
 */
package cn.milalia.recorder.media;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.milalia.core.biz.CoreLogger;
import cn.milalia.recorder.MediaOutput;

import com.mob.tools.MobHandlerThread;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 视频编码操作管理器
 */
public class VideoEncodeManager implements Handler.Callback {

    // 硬件编码
    private HardwareEncoder hardwareEncoder;
    // 软件编码
    private X264Encoder x264Encoder;

    // 码率，默认1.5mbps
    private int bitrate;
    // 帧率，范围1~30
    private int frameRate;
    // 分辨率宽度
    private int width;
    // 分辨率高度
    private int height;
    // 是否上下反转
    private boolean flipped;
    // 是否禁用硬件编码
    private boolean hardwareDisabled;

    // 缓冲池
    private ArrayList<ByteBuffer> bufferPool;
    // 用于软件编码时转换为YUV后的缓冲区
    private ByteBuffer yuvBuffer;

    // 最近一次暂停的调用时间
    private long pauseStart;
    // 总计的暂停时间
    private long pausedTotal;

    // 编码工作线程的Handler
    private Handler handler;
    // 结果输出目标
    private MediaOutput output;
    // 应用上下文
    private Context context;
    // 是否正在工作
    private boolean running;

    public VideoEncodeManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** 设置码率 */
    public void setBitrate(int bitrate) {
        // Only an exact zero is replaced by the default; a negative value is stored as given.
        this.bitrate = bitrate == 0 ? 1536 * 1024 : bitrate;
    }

    /** 设置帧率 */
    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
        // Out-of-range values are clamped rather than rejected, so 0 becomes 1 and 60 becomes 30.
        if (this.frameRate < 1) {
            this.frameRate = 1;
        } else if (this.frameRate > 30) {
            this.frameRate = 30;
        }
    }

    /** 获取帧率 */
    public int getFrameRate() {
        return frameRate;
    }

    /** 设置分辨率 */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Before the first start the pool is still null, and start refills a cleared pool with
        // buffers of the new size.
        if (bufferPool != null) {
            // 分辨率发生了变化，缓冲区已不能用了
            bufferPool.clear();
        }
    }

    /** 获取分辨率 */
    public int[] getSize() {
        // A new array is built on each call, so changing it does not change the stored size.
        return new int[]{ width, height };
    }

    /** 启用图像翻转 */
    public void enableFlip() {
        this.flipped = true;
    }

    /** 禁用硬编码 */
    public void disableHardware() {
        this.hardwareDisabled = true;
    }

    /** 启动 */
    public void start(MediaOutput output) {
        if (!running) {
            running = true;

            // 初始化编码器
            this.output = output;
            // If initHardwareEncoder throws at any step, including prepare, the half-built
            // hardware encoder is dropped and x264 is used instead, so the output still gets an
            // encoder name.
            if (hardwareDisabled || !HardwareEncoder.isSupported(context)) {
                // 明确指定禁用硬编码，或者不支持硬编码
                initX264Encoder();
            } else {
                // 首先尝试硬编码，如果不行就换x264
                try {
                    initHardwareEncoder();
                } catch (Throwable t) {
                    CoreLogger.getInstance().w(t);
                    hardwareEncoder = null;
                    initX264Encoder();
                }
            }

            // 初始化缓冲池，补足3个缓冲区
            if (bufferPool == null) {
                bufferPool = new ArrayList<ByteBuffer>(2);
            }
            while (bufferPool.size() < 3) {
                // Each buffer holds two bytes per pixel; for 1280x720 that is 1,843,200 bytes.
                bufferPool.add(ByteBuffer.allocateDirect(width * height * 2));
            }

            pauseStart = 0;
            pausedTotal = 0;
            // Frames are handled one at a time on this single worker thread, in the order they
            // were queued.
            MobHandlerThread mht = new MobHandlerThread();
            mht.start();
            handler = new Handler(mht.getLooper(), this);
        }
    }

    /** 暂停 */
    public void pause() {
        // Only the latest pause start is kept; resume adds the time since then to the total
        // subtracted from every later timestamp.
        pauseStart = System.nanoTime() / 1000;
    }

    /** 继续 */
    public void resume() {
        pausedTotal += System.nanoTime() / 1000 - pauseStart;
    }

    /** 关闭 */
    public synchronized void stop() {
        // Both stop and handleMessage lock this object, so an encoder cannot be released while a
        // frame is being encoded.
        if (running) {
            running = false;

            if (hardwareEncoder != null) {
                // 硬编模式，将剩余帧漏尽，然后关闭编码器
                synchronized (hardwareEncoder) {
                    hardwareEncoder.drain();
                    hardwareEncoder.release();
                }
                hardwareEncoder = null;
            } else if (x264Encoder != null) {
                // 软编模式，获取剩余的结果，然后关闭编码器并释放资源
                synchronized (x264Encoder) {
                    x264Encoder.pause();

                    // 将剩余数据全部拿完
                    while (true) {
                        // A zero result ends the loop; each nonzero result is logged as a dropped
                        // frame and is not sent to the output.
                        if (x264Encoder.flush() == 0) {
                            break;
                        }
                        CoreLogger.getInstance().d("drop frame");
                    }

                    x264Encoder.close();
                }
                x264Encoder = null;
            }

            if (handler != null) {
                handler.getLooper().quit();
            }
        }
    }

    /** 初始化硬编码器 */
    private void initHardwareEncoder() throws Throwable {
        // Any exception from here propagates to the catch in start, which triggers the software
        // fallback.
        hardwareEncoder = new HardwareEncoder(context);
        hardwareEncoder.setBitrate(bitrate);
        hardwareEncoder.setFrameRate(frameRate);
        hardwareEncoder.setSize(width, height);
        hardwareEncoder.setMode(1);
        if (flipped) {
            hardwareEncoder.enableFlip();
        }

        hardwareEncoder.prepare(); // 准备编码器

        // 设置MP4合成器的编码器名称
        if (output instanceof Mp4Muxer) {
            Mp4Muxer m4m = (Mp4Muxer) output;
            m4m.setEncoderName(hardwareEncoder.getName());
        }
    }

    /** 初始化软编码器 */
    private void initX264Encoder() {
        // YUV 4:2:0 uses 1.5 bytes per pixel; for 1280x720 that is 1,382,400 bytes.
        int length = width * height * 3 / 2; // YUV
        yuvBuffer = ByteBuffer.allocateDirect(length);

        // 软编码
        x264Encoder = new X264Encoder();
        x264Encoder.setBitrate(bitrate);
        x264Encoder.setFrameRate(frameRate);
        x264Encoder.setSize(width, height);
        x264Encoder.setMode(1);
        x264Encoder.open();
        x264Encoder.prepare();

        // MP4合成器的编码器名称设为x264
        if (output instanceof Mp4Muxer) {
            Mp4Muxer m4m = (Mp4Muxer) output;
            m4m.setEncoderName("x264");
        }
    }

    /** 从缓冲池获取一个缓冲区 */
    public ByteBuffer acquireBuffer() {
        ByteBuffer buffer = null;
        if (bufferPool != null) {
            synchronized (bufferPool) {
                if (bufferPool.size() > 0) {
                    // Buffers come from the head of the list; null is returned before start or
                    // when all buffers are in use, so the caller must handle null.
                    buffer = bufferPool.remove(0);
                }
            }
        }
        return buffer;
    }

    /** 将一帧数据交给编码线程执行 */
    public void queueFrame(ByteBuffer buffer) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.obj = buffer;
            handler.sendMessage(msg);
        }
    }

    @Override
    public synchronized boolean handleMessage(Message msg) {
        // The buffer goes back to the pool even when not running, so frames still queued at stop
        // are recycled.
        ByteBuffer buffer = (ByteBuffer) msg.obj;
        if (running) {
            if (hardwareEncoder != null) {
                // 硬编码模式
                encodeHardware(buffer);
            } else if (x264Encoder != null) {
                // 软编码模式
                encodeX264(buffer);
            }
        }

        // 将自己占有的缓冲区释放回缓冲池
        synchronized (bufferPool) {
            bufferPool.add(buffer);
        }
        // Returning false lets the Handler also run its own handleMessage, which does nothing
        // here.
        return false;
    }

    /** 硬编码模式 */
    private void encodeHardware(ByteBuffer buffer) {
        try {
            synchronized (hardwareEncoder) {
                hardwareEncoder.encode(buffer, pausedTotal, output);
            }
        } catch (Throwable t) {
            CoreLogger.getInstance().w(t);
        }
    }

    /** 软编码模式 */
    private void encodeX264(ByteBuffer buffer) {
        try {
            // The timestamp comes from the clock when the frame is encoded, not when it was
            // captured, minus the total paused time.
            long ts = System.nanoTime() / 1000 - pausedTotal;
            ((Buffer) yuvBuffer).position(0);
            // The height is passed negated when flipping, so its sign carries the flip request to
            // the converter.
            int flip = flipped ? -height : height;
            YUVConverter.convert(buffer, yuvBuffer, width, flip);
            synchronized (x264Encoder) {
                // A positive r is the encoded size, which is read back into yuvBuffer, overwriting
                // the converted frame.
                int r = x264Encoder.encode(yuvBuffer, ts);
                if (r > 0) {
                    int pending = x264Encoder.getPending();
                    int length = x264Encoder.readEncoded(yuvBuffer, r);
                    // When an earlier result is read first, it is sent with this frame's
                    // timestamp, and then the current result is read again into the same buffer.
                    if (length > 0) {
                        // 提交剩余的
                        output.onVideo(yuvBuffer, length, ts, pending);
                        pending = x264Encoder.getPending();
                        x264Encoder.readEncoded(yuvBuffer, r);
                    }
                    // 提交当前的
                    output.onVideo(yuvBuffer, r, x264Encoder.getTimestamp(), pending);
                }
            }
        } catch (Throwable t) {
            CoreLogger.getInstance().w(t);
        }
    }

}
