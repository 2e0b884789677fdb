package testing;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.mob.tools.MobUIShell;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Opens the page the SDK last started, the way the system would start its shell Activity. */
public final class Pages {

    /**
     * Opens the last intent the application started; a null intent is passed on if none was
     * started.
     */
    public static ActivityController<MobUIShell> openNext() {
        return Robolectric.buildActivity(MobUIShell.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    /** The view a page set as its content. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T content(Activity activity) {
        // The cast is unchecked, so a wrong type fails in the caller with ClassCastException.
        return (T) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Taps the view of the page that shows this text, as the player would. */
    public static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // Finds views whose text contains the given text, ignoring case.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Taps the first match; with no match this throws IndexOutOfBoundsException.
        found.get(0).performClick();
    }
}
