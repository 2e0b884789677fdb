/*
 * Cuts a time range from an MP4 file by copying packets with JCodec, without decoding. Video
 * packets are copied from the key frame at or before the start, and 16-bit PCM from the first
 * audio track is cut from that key frame time to the end. Timestamps are rebased so the kept key
 * frame is at zero, and Mp4Muxer writes the result.
 */
package cn.milalia.recorder.media;

import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/** 视频剪辑（JCodec） */
public class MediaEditor {

	/**
	 * 把 from 中 startMs 到 endMs 的一段不重新编码地写到 to：画面从 startMs 处或之前最近的关键帧开始，声音取同样的时间段
	 */
	public void trimVideo(String from, String to, int startMs, int endMs) throws IOException {
		SeekableByteChannel in = NIOUtils.readableChannel(new File(from));
		try {
			MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(in);
			DemuxerTrack video = demuxer.getVideoTrack();
			List<DemuxerTrack> audios = demuxer.getAudioTracks();
			AudioCodecMeta audioMeta = audios.isEmpty() ? null : audios.get(0).getMeta().getAudioCodecMeta();
			// With no audio track, the muxer gets rate 0 and one channel, and no audio is written.
			Mp4Muxer out = new Mp4Muxer(to, audioMeta == null ? 0 : audioMeta.getSampleRate(),
					audioMeta == null ? 1 : audioMeta.getChannelCount());
			double start = startMs / 1000.0;
			double end = endMs / 1000.0;
			double first = -1;
			Packet key = null;
			// Packets are read in file order until one starts at or after the end time.
			for (Packet p = video.nextFrame(); p != null && p.getPtsD() < end; p = video.nextFrame()) {
				if (p.isKeyFrame()) {
					key = p;
				}
				// A packet is kept when it ends after the start and a key frame has been seen; the
				// first kept packet also writes that key frame, whose time becomes first, the new
				// zero.
				if (p.getPtsD() + p.getDurationD() > start && key != null) {
					if (first < 0) {
						first = key.getPtsD();
						if (key != p) {
							writeVideo(out, key, first);
						}
					}
					writeVideo(out, p, first);
				}
			}
			// Audio is cut from first rather than start, so it lines up with video that now begins
			// at the key frame; nothing is written when no video packet was kept.
			if (audioMeta != null && first >= 0) {
				// 2 bytes per channel for 16-bit samples.
				int frameSize = 2 * audioMeta.getChannelCount();
				for (Packet p = audios.get(0).nextFrame(); p != null && p.getPtsD() < end; p = audios.get(0).nextFrame()) {
					ByteBuffer data = p.getData();
					int frames = data.remaining() / frameSize;
					double secondsPerFrame = p.getDurationD() / Math.max(1, frames);
					// Example: a packet at 1.0 s lasting 0.5 s with 512 sample frames has 1/1024 s
					// per frame; with first 1.25 s and end 1.375 s, from0 = 256 and to0 = 384, so
					// 128 frames are copied.
					int from0 = (int) Math.max(0, Math.ceil((first - p.getPtsD()) / secondsPerFrame));
					int to0 = (int) Math.min(frames, Math.floor((end - p.getPtsD()) / secondsPerFrame));
					if (to0 > from0) {
						byte[] samples = new byte[(to0 - from0) * frameSize];
						// Skips the leading frames; get then reads the kept ones from there.
						data.position(data.position() + from0 * frameSize);
						data.get(samples);
						out.onAudio(samples, 0, samples.length);
					}
				}
			}
			out.finish();
		} finally {
			in.close();
		}
	}

	private static void writeVideo(Mp4Muxer out, Packet p, double first) {
		ByteBuffer data = p.getData();
		// Copies the packet data without moving its position; Mp4Muxer reads the copy by absolute
		// index from zero.
		ByteBuffer frame = ByteBuffer.allocate(data.remaining());
		frame.put(data.duplicate());
		// Seconds after first become microseconds, the muxer's time scale.
		out.onVideo(frame, frame.capacity(), (long) ((p.getPtsD() - first) * 1000000), 0);
	}
}
