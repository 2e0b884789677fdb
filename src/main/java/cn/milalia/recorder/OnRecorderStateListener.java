package cn.milalia.recorder;

/** 录制器状态：0 空闲（已保存），1 启动中，2 录制中，3 暂停，7 正在封装 */
public interface OnRecorderStateListener {
	/**
	 * Called inside the recorder's lock, on the thread that changed the state.
	 */
	void onStateChange(Recorder recorder, int state);
}
