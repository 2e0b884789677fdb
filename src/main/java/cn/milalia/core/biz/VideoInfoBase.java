/*
 * Local video record. Each record is stored as a JSON string in SharedPreferences under the
 * decimal form of its id. create gives a new record an id and a file path. listAll rebuilds every
 * stored record. save writes one record and remove deletes it along with its file. The jcodec
 * methods read the MP4 at path to get the duration, single frames and a cached cover image. The
 * context field and store() both come from SdkSession, so SdkSession.init must run before
 * instances are built or records are read.
 */
package cn.milalia.core.biz;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.mob.tools.utils.R;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/** 本地视频记录，每条以 JSON 保存在 SharedPreferences "srec_videos" 中，键为 id */
public class VideoInfoBase {
	private static final String STORE = "srec_videos";

	public interface OnUpdateListener {
		void onUpdate(VideoInfoBase video);

		void onRemove(VideoInfoBase video);
	}

	/**
	 * Creation time in milliseconds, which also serves as the storage key. Saving a record whose
	 * id is already stored replaces that entry.
	 */
	private long id;
	private long timestamp;
	private String path;
	private String title;
	private String text;
	/**
	 * Can be null. It is stored under "attrs" and read back with every value as a string.
	 */
	private HashMap<String, String> customAttrs;
	protected String mp4Url;
	protected String videoId;
	protected String uploadUrl;
	protected String vid;
	protected int progress;
	protected OnUpdateListener listener;
	/**
	 * Read from SdkSession when the object is constructed, not when it is used.
	 */
	protected Context context = SdkSession.getContext();

	/** 一段新录制的视频：以开始时间为 id，文件在保存目录下 */
	public static VideoInfoBase create(Context context) {
		VideoInfoBase video = new VideoInfoBase();
		// A new record has equal id and timestamp.
		video.id = System.currentTimeMillis();
		video.timestamp = video.id;
		// For example, id 12345 gives <files>/milalia/12345.mp4.
		video.path = new File(SessionManager.getInstance(context).getSavePath(), video.id + ".mp4").getAbsolutePath();
		return video;
	}

	private static SharedPreferences store() {
		return SdkSession.getContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
	}

	/** 按 id 排序的全部记录 */
	public static ArrayList<VideoInfoBase> listAll() {
		ArrayList<VideoInfoBase> all = new ArrayList<VideoInfoBase>();
		// Every stored value is treated as a JSON string written by save.
		for (Object value : store().getAll().values()) {
			JSONObject json = JSON.parseObject((String) value);
			VideoInfoBase video = new VideoInfoBase();
			// Keys missing from the JSON read as 0 for the number fields and as null for the
			// strings.
			video.id = json.getLongValue("id");
			video.timestamp = json.getLongValue("timestamp");
			video.path = json.getString("path");
			video.title = json.getString("title");
			video.text = json.getString("text");
			JSONObject attrs = json.getJSONObject("attrs");
			// With no "attrs" entry, customAttrs stays null rather than becoming an empty map.
			if (attrs != null) {
				video.customAttrs = new HashMap<String, String>();
				for (String key : attrs.keySet()) {
					video.customAttrs.put(key, attrs.getString(key));
				}
			}
			video.mp4Url = json.getString("mp4Url");
			video.videoId = json.getString("videoId");
			video.uploadUrl = json.getString("uploadUrl");
			video.vid = json.getString("vid");
			video.progress = json.getIntValue("progress");
			all.add(video);
		}
		// Sorting by ascending id puts the records in creation order.
		Collections.sort(all, new Comparator<VideoInfoBase>() {
			public int compare(VideoInfoBase a, VideoInfoBase b) {
				return Long.compare(a.id, b.id);
			}
		});
		return all;
	}

	public void save() {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("timestamp", timestamp);
		json.put("path", path);
		json.put("title", title);
		json.put("text", text);
		json.put("attrs", customAttrs);
		json.put("mp4Url", mp4Url);
		json.put("videoId", videoId);
		json.put("uploadUrl", uploadUrl);
		json.put("vid", vid);
		json.put("progress", progress);
		// This replaces any entry with the same id, and commit writes it synchronously.
		store().edit().putString(String.valueOf(id), json.toJSONString()).commit();
	}

	/** 删除记录和视频文件 */
	public void remove() {
		// The entry is removed first, the file is deleted next, and the listener is told last. A
		// file that cannot be deleted does not stop the entry from being removed.
		store().edit().remove(String.valueOf(id)).commit();
		if (path != null) {
			new File(path).delete();
		}
		if (listener != null) {
			listener.onRemove(this);
		}
	}

	/**
	 * Copies every stored field. customAttrs is shared rather than duplicated, and listener and
	 * context are not copied.
	 */
	public void copyTo(VideoInfoBase to) {
		to.id = id;
		to.timestamp = timestamp;
		to.path = path;
		to.title = title;
		to.text = text;
		to.customAttrs = customAttrs;
		to.mp4Url = mp4Url;
		to.videoId = videoId;
		to.uploadUrl = uploadUrl;
		to.vid = vid;
		to.progress = progress;
	}

	public long getId() {
		return id;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** 游戏用 setText 给出的描述作为默认标题 */
	public String getDefaultTitle() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setCustomAttrs(HashMap<String, String> customAttrs) {
		this.customAttrs = customAttrs;
	}

	/** 上传时附带给服务器的描述与自定义属性 */
	public String getExtraInfo() {
		JSONObject json = new JSONObject();
		json.put("text", text);
		json.put("attrs", customAttrs);
		return json.toJSONString();
	}

	public int getProgress() {
		return progress;
	}

	public void setOnUpdateListener(OnUpdateListener listener) {
		this.listener = listener;
	}

	/** 标题中 {key} 的替换值，即游戏设置的自定义属性 */
	public HashMap<String, String> getTitleParams() {
		return customAttrs;
	}

	public long getFileSize() {
		// File.length returns 0 when the file does not exist.
		return new File(path).length();
	}

	/** 视频时长，毫秒 */
	public long getDuration() throws IOException {
		// The channel is closed in finally, even when parsing fails.
		SeekableByteChannel in = NIOUtils.readableChannel(new File(path));
		try {
			// The track's total duration is in seconds and is converted to milliseconds, so 12.5 s
			// gives 12500.
			return (long) (MP4Demuxer.createMP4Demuxer(in).getVideoTrack().getMeta().getTotalDuration() * 1000);
		} finally {
			in.close();
		}
	}

	/** 视频在 seconds 秒处的画面 */
	protected Bitmap grabFrame(double seconds) throws Exception {
		SeekableByteChannel in = NIOUtils.readableChannel(new File(path));
		try {
			// seekToSecondPrecise lands on the exact time requested. The native frame is typically
			// YUV.
			Picture yuv = FrameGrab.createFrameGrab(in).seekToSecondPrecise(seconds).getNativeFrame();
			Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
			// Converts from the frame's own colour space into the RGB picture allocated just
			// above.
			ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
			byte[] data = rgb.getPlaneData(0);
			int[] pixels = new int[yuv.getWidth() * yuv.getHeight()];
			for (int i = 0; i < pixels.length; i++) {
				// Each RGB byte is signed, so adding 128 maps -128..127 to 0..255. A pixel with
				// bytes 127, -128, 0 becomes 0xFFFF0080. Shifts bind tighter than the ORs, and
				// alpha is fixed at 0xFF.
				pixels[i] = 0xFF000000 | (data[i * 3] + 128) << 16 | (data[i * 3 + 1] + 128) << 8 | (data[i * 3 + 2] + 128);
			}
			return Bitmap.createBitmap(pixels, yuv.getWidth(), yuv.getHeight(), Bitmap.Config.ARGB_8888);
		} finally {
			in.close();
		}
	}

	/** 视频在 position（0 到 1，占时长的比例）处的画面 */
	public Bitmap getFrameAt(float position) throws Exception {
		// Converts the fraction to seconds: 0.5 of a 12500 ms video is 0.5 × 12500 / 1000 = 6.25
		// s.
		return grabFrame(position * getDuration() / 1000.0);
	}

	/** 文件已不存在或为空的记录应当删除 */
	public boolean shouldDelete() {
		// A missing file also counts, because its length reads as 0.
		return path == null || new File(path).length() == 0;
	}

	/** 以第一帧做封面，缩放到宽 size 像素，保存在缓存目录 covers 中 */
	public String getCoverPath(Context context, int size) throws Exception {
		// The cache file name holds both id and size, so each width gets its own cover, and a
		// later call with the same arguments reuses the file without decoding.
		File cover = new File(R.getCachePath(context, "covers"), id + "_" + size + ".png");
		if (!cover.exists()) {
			Bitmap frame = grabFrame(0);
			// The height keeps the aspect ratio: a 1280×720 frame at size 320 becomes 320×180.
			// Integer division rounds down.
			Bitmap scaled = Bitmap.createScaledBitmap(frame, size, frame.getHeight() * size / frame.getWidth(), true);
			FileOutputStream fos = new FileOutputStream(cover);
			scaled.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		}
		return cover.getAbsolutePath();
	}

	/** 页面不再关注此视频：不再通知监听者 */
	public void release() {
		// Only the listener is dropped. The stored record and its file stay.
		listener = null;
	}
}
