/*
 * Drives the account screens end to end against BackendServer. Each test seeds users or projects
 * on the backend, types into the real views and clicks, then checks both what the screen shows and
 * what the backend stored. Passwords are compared through md5, which matches the value the app
 * sends, so a stored password proves the request went through. Screens are chained with next,
 * which waits for the started intent and opens its target, so extras set by one screen reach the
 * next.
 */
package com.elritix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;

import com.elritix.ElriTixApplication;
import com.elritix.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Log in, auto-login, register, activate, forgotten password, reset password. */
public class AccountJobsTest extends JobBase {
	private static final String PHONE = "13800138000";

	/**
	 * Ticks the auto-login box before clicking, so later steps can rely on the credentials having
	 * been saved; next fails unless the login ends on MainActivity.
	 */
	private LoginActivity logInThroughScreen(String phone, String pwd) throws Exception {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.edt_account, phone);
		type(login, R.id.edt_password, pwd);
		((CheckBox) login.findViewById(R.id.cbautologin)).setChecked(true);
		click(login, R.id.btnlogin);
		next(login, MainActivity.class);
		return login;
	}

	@Test
	public void logInRemembersTheUserAndOpensTheList() throws Exception {
		// The backend stores the double hash, so typing the plain "abc123" must match it.
		backend.addUser(PHONE, md5("abc123"));
		logInThroughScreen(PHONE, "abc123");
		assertEquals(PHONE, ElriTixApplication.username);
		// A fresh LoginActivity shows the saved account and password with the remember box ticked,
		// though only the auto-login box was ticked in logInThroughScreen.
		LoginActivity again = open(LoginActivity.class);
		assertEquals(PHONE, text(again, R.id.edt_account));
		assertEquals("abc123", text(again, R.id.edt_password));
		assertTrue(((CheckBox) again.findViewById(R.id.cbremenberpsw)).isChecked());
	}

	@Test
	public void autoLoginUsesTheSavedPasswordAndListsTheUsersProjects() throws Exception {
		backend.addUser(PHONE, md5("abc123"));
		backend.addProject(PHONE, "P1", "");
		backend.addProject(PHONE, "P2", "");
		logInThroughScreen(PHONE, "abc123");
		// Clearing both statics imitates a restarted app, so MainActivity has to log in again from
		// the saved password before it can list the two projects.
		ElriTixApplication.username = ""; // a new process
		ElriTixApplication.gStatus = false;
		MainActivity main = open(MainActivity.class);
		waitFor(() -> rows(main) == 2);
		assertEquals(PHONE, ElriTixApplication.username);
		// P3 is added only on the backend, so the third row can come only from the refresh that
		// the pull gesture starts.
		backend.addProject(PHONE, "P3", "");
		pullDown(list(main));
		waitFor(() -> rows(main) == 3);
	}

	@Test
	public void registerSendsACodeCountsDownAndOpensActivation() throws Exception {
		RegistActivity regist = open(RegistActivity.class);
		type(regist, R.id.etaccount, PHONE);
		click(regist, R.id.btn_code_send);
		waitForToast("请求发送成功");
		assertNotNull(backend.code(PHONE));
		// The countdown runs on the main looper's clock, so idling that looper 61 seconds ahead
		// ends it without real waiting; 61 rather than 60 gets past the last tick.
		assertEquals("60秒", text(regist, R.id.btn_code_send));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("重新验证", text(regist, R.id.btn_code_send));

		type(regist, R.id.etpassword, "abc123");
		type(regist, R.id.etconfirmpassword, "abc123");
		type(regist, R.id.edt_name, "张三");
		((CheckBox) regist.findViewById(R.id.cbagreeprotocol)).setChecked(true);
		type(regist, R.id.edt_verification_code, wrongCode(PHONE));
		click(regist, R.id.btnregister);
		// The toast is read right after the click without waiting, so the code is checked on the
		// screen itself; the null password shows nothing reached the backend.
		assertEquals("验证码错误！", ShadowToast.getTextOfLatestToast());
		assertNull(backend.pwd(PHONE));
		type(regist, R.id.edt_verification_code, backend.code(PHONE));
		click(regist, R.id.btnregister);
		ActivationActivity activation = next(regist, ActivationActivity.class);
		// The phone number is handed on as the "phoneNum" extra, the same extra that
		// activationVerifiesTheCodeSent passes in by hand.
		assertEquals(PHONE, activation.getIntent().getStringExtra("phoneNum"));
		assertEquals(md5("abc123"), backend.pwd(PHONE));
	}

	@Test
	public void activationVerifiesTheCodeSent() throws Exception {
		backend.addUser(PHONE, md5("abc123"));
		ActivationActivity activation = open(ActivationActivity.class, "phoneNum", PHONE);
		click(activation, R.id.btn_code_send);
		waitForToast("请求发送成功");
		type(activation, R.id.edt_verification_code, backend.code(PHONE));
		click(activation, R.id.btnverification);
		waitForToast("激活成功");
		assertTrue(backend.isActive(PHONE));
		assertTrue(activation.isFinishing());
	}

	@Test
	public void forgottenPasswordIsReplacedWithTheCode() throws Exception {
		backend.addUser(PHONE, md5("abc123"));
		PasswordForgotActivity forgot = open(PasswordForgotActivity.class, "user", PHONE);
		click(forgot, R.id.btn_code_send);
		waitForToast("请求发送成功");
		type(forgot, R.id.edt_code, backend.code(PHONE));
		type(forgot, R.id.edt_pwd, "xyz789");
		type(forgot, R.id.edt_again_pwd, "xyz789");
		click(forgot, R.id.btn_pwd_ok);
		waitForToast("密码修改成功");
		assertEquals(md5("xyz789"), backend.pwd(PHONE));
	}

	@Test
	public void resetPasswordAfterTheCodeIsVerified() throws Exception {
		logIn(PHONE, "abc123");
		// With "flag" set to "1" the activation screen leads on to PasswordResetActivity; logIn
		// sets the user without going through the login screen.
		ActivationActivity check = open(ActivationActivity.class, "flag", "1", "phoneNum", PHONE);
		click(check, R.id.btn_code_send);
		waitForToast("请求发送成功");
		type(check, R.id.edt_verification_code, backend.code(PHONE));
		click(check, R.id.btnverification);
		PasswordResetActivity reset = next(check, PasswordResetActivity.class);
		type(reset, R.id.edt_old_pwd, "abc123");
		type(reset, R.id.edt_new_pwd, "new456");
		type(reset, R.id.edt_sure_pwd, "new456");
		click(reset, R.id.btn_pwd_reset);
		waitForToast("密码修改成功");
		assertEquals(md5("new456"), backend.pwd(PHONE));
		assertTrue(reset.isFinishing());
	}
}
