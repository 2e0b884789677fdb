/*
 * Exercises the account profile page reached from the video list. setUp starts the SDK, signs up
 * "player1", initialises SmsCheck with a key, opens the list with MilaLiaBase.showVideoList and
 * taps the account entry to reach the profile. Tests tap labelled entries on the profile and check
 * the cache size text, a password change, sign-out and phone binding through SessionManager,
 * AccountApi and the toasts. The profile field is replaced each time openProfile runs, so after
 * cacheLabel or the second half of the phone test, later taps go to the newest profile page.
 */
package cn.milalia.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.milalia.biz.AccountApi;
import cn.milalia.biz.AccountManager;
import cn.milalia.biz.PhoneBindCallback;
import cn.milalia.core.MilaLiaBase;
import cn.milalia.core.biz.SessionManager;

import com.mob.tools.MobUIShell;
import com.mob.tools.utils.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import standin.sms.SmsCheck;
import testing.Await;
import testing.Pages;
import testing.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private Activity game;
    private MobUIShell list;
    private MobUIShell profile;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Sdk.start(game);
        Sdk.signUp(game, "player1");
        SmsCheck.init("key");
        MilaLiaBase.showVideoList(null);
        list = Pages.openNext().get();
        openProfile();
    }

    /**
     * Taps the entry labelled with the srec_account text on the list and keeps the shell that
     * opens as the current profile.
     */
    private void openProfile() {
        Pages.tap(list, text("srec_account"));
        profile = Pages.openNext().get();
    }

    private String text(String name) {
        return game.getString(R.getStringRes(game, name));
    }

    /**
     * Empties the cache, writes one file of the given size, then reopens the profile so the label
     * is computed again. It finds the label by the srec_cache_size_x text without its "%s", then
     * strips " (0 local videos)" and "Cache " to leave only the size; for example, 999 bytes gives
     * "999 B". The cast to int limits the size to what one byte array can hold.
     */
    private String cacheLabel(long bytes) throws Exception {
        R.clearCache(game);
        FileOutputStream fos = new FileOutputStream(new File(R.getCachePath(game, null), "data"));
        fos.write(new byte[(int) bytes]);
        fos.close();
        openProfile();
        return findText(profile, text("srec_cache_size_x").replace("%s", "")).getText().toString().replace(" (0 local videos)", "").replace("Cache ", "");
    }

    /**
     * Polls the page's whole view tree until some view contains the text, then returns the first
     * match. The list is not cleared between polls, but only its first entry is read, and a match
     * that is not a TextView fails the cast.
     */
    private static TextView findText(Activity page, final String prefix) throws Exception {
        final ArrayList<View> found = new ArrayList<View>();
        Await.until(prefix, () -> {
            page.getWindow().getDecorView().findViewsWithText(found, prefix, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        return (TextView) found.get(0);
    }

    @Test
    public void theCacheSizeIsShownAtEachBoundaryAndClearing() throws Exception {
        // The expected labels mark the boundaries. Below 1000 bytes the size is shown in bytes,
        // and KB divides by 1000 with truncation: 123456 gives 123.456, shown as "123.45 KB". The
        // switch to MB happens only at 1048576 (1024 × 1024), so 1048575 still reads "1048.57 KB".
        // From there MB divides by 1000000: 1048576 gives 1.048576, shown as "1.04 MB".
        assertEquals("999 B", cacheLabel(999));
        assertEquals("1.0 KB", cacheLabel(1000));
        assertEquals("123.45 KB", cacheLabel(123456));
        assertEquals("1048.57 KB", cacheLabel(1048575));
        assertEquals("1.04 MB", cacheLabel(1048576));
        Pages.tap(profile, text("srec_clear_cache"));
        // Clearing must both toast and rewrite the label to "Cache 0 B" on the same profile page.
        Await.until("the toast", () -> text("srec_cache_cleared").equals(ShadowToast.getTextOfLatestToast()));
        Await.until("the label", () -> findText(profile, "Cache 0 B").getText().length() > 0);
    }

    @Test
    public void changingThePasswordEndsTheSession() throws Exception {
        Pages.tap(profile, text("srec_change_psw"));
        // The change-password form is read by child position: index 1 takes the current password,
        // index 2 the new one, and index 3 is the submit button.
        LinearLayout form = Pages.content(Pages.openNext().get());
        ((EditText) form.getChildAt(1)).setText("secret1");
        ((EditText) form.getChildAt(2)).setText("secret2");
        form.getChildAt(3).performClick();
        // The profile closing and the empty token show the session ended. A fresh AccountApi
        // sign-in with "secret2" then proves the new password was stored.
        Await.until("the profile closing", profile::isFinishing);
        assertEquals("", SessionManager.getInstance(game).getToken());
        // A one-element array lets the anonymous callback set a flag that the polling lambda can
        // read.
        final boolean[] signedIn = new boolean[1];
        AccountApi.signIn("player1", "secret2", new PhoneBindCallback(game) {
            public void onSuccess(Object res) {
                signedIn[0] = true;
            }
        });
        Await.until("a sign-in with the new password", () -> signedIn[0]);
    }

    @Test
    public void signOutClearsTheSessionAndTheShareAccounts() throws Exception {
        // Index 2 of getPlatforms is the item whose account reads "qq_player" after a share;
        // sign-out must set it back to null.
        AccountManager.ShareItem qq = new AccountManager(game).getPlatforms()[2];
        qq.share(new AccountManager.ShareRecord());
        assertEquals("qq_player", qq.getAccount());
        Pages.tap(profile, text("srec_signout"));
        assertTrue(profile.isFinishing());
        assertFalse(AccountApi.isLoggedIn());
        assertEquals("", SessionManager.getInstance(game).getToken());
        assertNull(qq.getAccount());
        // After sign-out the list's entry must read the sign-in text again.
        assertEquals(text("srec_signin"), findText(list, text("srec_signin")).getText().toString());
    }

    @Test
    public void signOutWithoutAPasswordAsksToSetOne() throws Exception {
        // With an empty stored password, sign-out asks through an alert instead of finishing the
        // profile. Its positive button opens a page whose "page" extra starts with the
        // ChangePasswordPage class name.
        SessionManager.getInstance(game).setPassword("");
        Pages.tap(profile, text("srec_signout"));
        assertFalse(profile.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.idle(100);
        assertTrue(Pages.openNext().get().getIntent().getStringExtra("page").startsWith("cn.milalia.gui.activities.ChangePasswordPage"));
    }

    /**
     * Taps the bind-phone entry, takes the first child of the latest dialog's content view as the
     * form, types the phone into child 1, clicks child 3 and idles 500 ms. It returns the form so
     * the caller can put the code into child 2 and confirm with child 4.
     */
    private LinearLayout verifyPhone(String phone) throws Exception {
        Pages.tap(profile, text("srec_bine_phone"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout form = (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText(phone);
        form.getChildAt(3).performClick();
        Await.idle(500);
        return form;
    }

    @Test
    public void aVerifiedPhoneIsBoundAndAKnownOneRefused() throws Exception {
        LinearLayout form = verifyPhone("13800000000");
        ((EditText) form.getChildAt(2)).setText(SmsCheck.sentCodes.get("86 13800000000"));
        form.getChildAt(4).performClick();
        Await.until("the label", () -> findText(profile, "Phone 13800000000") != null);

        // A second account trying the already bound number must get the srec_error_desc_422 toast,
        // and no code may be sent.
        SmsCheck.sentCodes.clear();
        Sdk.signUp(game, "player2");
        openProfile();
        verifyPhone("13800000000");
        Await.until("the toast", () -> text("srec_error_desc_422").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(SmsCheck.sentCodes.isEmpty());

        // With SmsCheck initialised with null, tapping bind-phone only shows the
        // srec_can_not_find_smssdk toast.
        SmsCheck.init(null);
        Pages.tap(profile, text("srec_bine_phone"));
        assertEquals(text("srec_can_not_find_smssdk"), ShadowToast.getTextOfLatestToast());
    }
}
