/*
 * Lets a view be handed the FakeActivity page it is placed in.
 */
package cn.milalia.gui.activities;

import com.mob.tools.FakeActivity;

/** 需要知道所在页面的视图 */
public interface FAUser {
	void setActivity(FakeActivity activity);
}
