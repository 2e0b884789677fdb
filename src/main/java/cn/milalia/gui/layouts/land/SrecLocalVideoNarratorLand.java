/*
 * Holds only the listener type for the end of narration recording.
 */
package cn.milalia.gui.layouts.land;

/** 本地视频的解说录制界面 */
public class SrecLocalVideoNarratorLand {

	/** 解说录制结束 */
	public interface OnNarratorStopListener {
		void onNarratorStop();
	}
}
