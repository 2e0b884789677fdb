package testing;

import com.mob.tools.MobUIShell;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Opens the page the SDK last started, the way the system would start its shell Activity. */
public final class Pages {

    public static ActivityController<MobUIShell> openNext() {
        return Robolectric.buildActivity(MobUIShell.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }
}
