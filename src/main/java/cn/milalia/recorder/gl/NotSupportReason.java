package cn.milalia.recorder.gl;

/** 不支持 OpenGL 录制时得到原因 */
public interface NotSupportReason {
	void onNotSupport(String reason);
}
