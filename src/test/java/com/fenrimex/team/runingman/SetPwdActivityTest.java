/*
 * Checks SetPwdActivity's password reset in two parts. The form checks toast at once and never
 * reach the server. In the server round trip, a key the backend does not hold gives the server's
 * error toast, while a matching key changes the stored password, saves the login in preferences
 * and closes the screen. Each test opens the activity through open, which passes the key and the
 * mobile as extras.
 */
package com.fenrimex.team.runingman;

import static com.fenrimex.team.runingman.TestSupport.awaitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.fenrimex.team.runingman.activity.SetPwdActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SetPwdActivityTest {

    private BackendServer backend;
    private SetPwdActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start();
        // The third argument is the key a reset is checked against: opening with it succeeds, and
        // opening with any other key fails.
        backend.addAccount("13700000003", "user-token", "reset-key", "王五");
    }

    private void open(String key) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetPwdActivity.class)
                .putExtra("key", key).putExtra("mobile", "13700000003");
        activity = Robolectric.buildActivity(SetPwdActivity.class, intent).setup().get();
    }

    private String submit(String pwd, String again) {
        ((EditText) activity.findViewById(R.id.activity_set_et_pwd)).setText(pwd);
        ((EditText) activity.findViewById(R.id.activity_set_et_again)).setText(again);
        activity.findViewById(R.id.activity_set_btn_ensure).performClick();
        // Read right after the click with no waiting, so each form check here must toast
        // synchronously.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void eachCheckStopsTheResetWithItsToast() {
        open("reset-key");
        // Each pair passes every earlier check; abc with an empty repeat also breaks the length
        // rule, yet the empty-repeat toast wins, so that check comes first.
        assertEquals("密码不得为空", submit("", "abc"));
        assertEquals("请再次输入密码", submit("abc", ""));
        assertEquals("两次输入的密码不一致", submit("abc123", "abc124"));
        assertEquals("密码不得输入空格", submit("abc 123", "abc 123"));
        assertEquals("密码不得少于6位", submit("abc12", "abc12"));
        // The stored password is still empty, so none of these submits reached the backend.
        assertEquals("", backend.password("13700000003"));
    }

    @Test
    public void aMatchingKeyResetsThePasswordAndAWrongOneToastsTheServersMessage() throws Exception {
        open("wrong-key");
        submit("secret1", "secret1");
        awaitToast("验证信息有误，请重新获取验证码");
        // A rejected key leaves the screen open for another try.
        assertFalse(activity.isFinishing());

        // Opening again replaces the activity field with a new instance that carries the right
        // key.
        open("reset-key");
        submit("secret1", "secret1");
        awaitToast("密码找回成功");
        assertEquals("secret1", backend.password("13700000003"));
        // On success the mobile is saved under "login" and the new password under "pwd" in the
        // default preferences.
        assertEquals("13700000003", TestSupport.prefs().getString("login", ""));
        assertEquals("secret1", TestSupport.prefs().getString("pwd", ""));
        assertTrue(activity.isFinishing());
    }
}
