/*
 * Callback the full-screen player calls with itself when its close button is tapped.
 */
package cn.milalia.gui.components.port;

import cn.milalia.gui.layouts.port.SimpleVideoViewPort;

/** 播放界面的关闭按钮被点击 */
public interface OnCloseListener {
	void onClose(SimpleVideoViewPort view);
}
