package cn.milalia.recorder.impl;

import android.os.Handler;

/** 在下一帧截取画面，交给 callback：arg1 宽，arg2 高，obj 为自下而上的 RGBA 像素 */
public interface OnFrameCaptureListener {
	void onFrameCapture(Handler.Callback callback);
}
