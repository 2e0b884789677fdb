/*
 * Drives the sign-in page through its on-screen port under Robolectric. setUp starts the SDK on a
 * bare activity, shows a LoginPage in a HostActivity for a result, and keeps the opened MobUIShell
 * and its SrecSigninPort. Each test clicks the port's buttons, then checks the toast, the result
 * map handed to the FakeActivity callback, and the SessionManager state. The result field is
 * shared between the callback and the tests, so it is set to null before a page is shown and then
 * polled with Await.until.
 */
package cn.milalia.gui;

import android.app.Activity;

import cn.milalia.core.biz.SessionManager;
import cn.milalia.gui.activities.HostActivity;
import cn.milalia.gui.activities.port.LoginPage;
import cn.milalia.gui.layouts.port.SrecSigninPort;

import com.mob.tools.FakeActivity;
import com.mob.tools.MobUIShell;
import com.mob.tools.utils.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import testing.Await;
import testing.Pages;
import testing.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LoginPageTest {
    private Activity game;
    private HashMap<String, Object> result;
    private MobUIShell shell;
    private SrecSigninPort port;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Sdk.start(game);
        // A null result means the page has not answered yet, so it must be cleared before the page
        // can call back.
        result = null;
        new HostActivity(new LoginPage()).showForResult(game, null, new FakeActivity() {
            public void onResult(HashMap<String, Object> data) {
                result = data;
            }
        });
        shell = Pages.openNext().get();
        port = Pages.content(shell);
    }

    /**
     * Resolves a string resource by name through R.getStringRes, so each assertion compares
     * against the text the page itself shows.
     */
    private String toast(String name) {
        return game.getString(R.getStringRes(game, name));
    }

    /**
     * Switches the form to sign-up, fills nickname, new password and confirmation, submits, then
     * idles 300 ms so the validation toast or the request can run before the caller checks
     * anything.
     */
    private void signUp(String nickname, String password, String confirm) throws Exception {
        port.toSignupButton.performClick();
        port.nicknameEdit.setText(nickname);
        port.newPasswordEdit.setText(password);
        port.confirmPasswordEdit.setText(confirm);
        port.signupButton.performClick();
        Await.idle(300);
    }

    @Test
    public void signUpThenSignInFinishWithStatus200() throws Exception {
        signUp("player1", "secret1", "secret1");
        Await.until("the result", () -> result != null);
        assertEquals(200, result.get("status"));
        assertEquals("player1", SessionManager.getInstance(game).getUserInfo().get("nickname"));

        result = null;
        new HostActivity(new LoginPage()).showForResult(game, null, new FakeActivity() {
            public void onResult(HashMap<String, Object> data) {
                result = data;
            }
        });
        SrecSigninPort signin = Pages.content(Pages.openNext().get());
        // The padded name still has to sign in as "player1", so the page must trim the user name
        // before sending it.
        signin.usernameEdit.setText(" player1 ");
        signin.passwordEdit.setText("wrong1");
        signin.signinButton.performClick();
        // A wrong password only raises the failure toast and leaves result null, so the same page
        // is reused for the right password.
        Await.until("the toast", () -> toast("srec_signin_failed").equals(ShadowToast.getTextOfLatestToast()));
        signin.passwordEdit.setText("secret1");
        signin.signinButton.performClick();
        Await.until("the result", () -> result != null);
        assertEquals(200, result.get("status"));
    }

    @Test
    public void badFormsShowTheirToastAndSendNothing() throws Exception {
        // An empty form is refused with the sign-in failure toast.
        port.signinButton.performClick();
        assertEquals(toast("srec_signin_failed"), ShadowToast.getTextOfLatestToast());
        // A one-character nickname is refused as too short; the next case, seventeen Latin
        // letters, is refused as too long.
        signUp("一", "secret1", "secret1");
        assertEquals(toast("srec_len_of_nick_must_longer_than_2_char_or_3_word"), ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100);
        signUp("abcdefghijklmnopq", "secret1", "secret1");
        assertEquals(toast("srec_len_of_nick_must_less_than_7_char_or_14_word"), ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100);
        // Five digits fall below the six-character password minimum; the case after that has two
        // passwords that do not match.
        signUp("一二", "12345", "12345");
        assertEquals(toast("srec_len_of_psw_must_longer_than_6"), ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100);
        signUp("一二", "secret1", "secret2");
        assertEquals(toast("srec_psw_not_be_conf"), ShadowToast.getTextOfLatestToast());
        // None of the bad forms may deliver a result, finish the page or store a token.
        assertNull(result);
        assertFalse(shell.isFinishing());
        assertEquals("", SessionManager.getInstance(game).getToken());
    }
}
