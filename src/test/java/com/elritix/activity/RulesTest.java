/*
 * Tests the checks the screens make before and after reaching the backend: form rules whose toast
 * comes at once on the click, refusals sent by BackendServer, a stopped backend, and the JSON and
 * Parcel readers for PlantInfo and ReturnData. Form cases go through expect, a table where each
 * row lists field values and then the expected toast. Readers are fed a row in which every key
 * holds its own name plus "-value", so a getter that reads the wrong key shows up as a mismatch.
 */
package com.elritix.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Parcel;
import android.widget.CheckBox;

import com.elritix.R;
import com.elritix.adapter.domain.PlantInfo;
import com.elritix.adapter.domain.ReturnData;
import com.elritix.api.InsurancePlantFunctions;
import com.elritix.api.ReturnDataFunctions;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The form checks, the backend's refusals, a backend that is down, the JSON readers, the Parcel. */
public class RulesTest extends JobBase {
	private static final String PHONE = "13800138000";
	/**
	 * The search.do keys, in the order fields lists the getters.
	 */
	private static final String[] KEYS = { "id", "name", "addr", "brife", "plant_name", "url", "flag", "mark",
			"humidity", "condition_A", "condition_B", "condition_C", "condition_D" };

	/** Types each case's values into the fields, clicks the button and expects the case's last word. */
	private static void expect(Activity a, int button, int[] fields, String[]... cases) {
		// Each case is c[0..n-1] for n fields and c[n] for the toast: with two fields, {"",
		// "abc123", msg} types "" and "abc123" and expects msg.
		for (String[] c : cases) {
			for (int i = 0; i < fields.length; i++) {
				type(a, fields[i], c[i]);
			}
			click(a, button);
			// The toast is read with no waiting, so each rule must be checked on the click itself;
			// the case is printed on failure.
			assertEquals(Arrays.toString(c), c[fields.length], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void loginAndRegisterFormChecks() {
		expect(open(LoginActivity.class), R.id.btnlogin, new int[] { R.id.edt_account, R.id.edt_password },
				new String[] { "", "abc123", "手机号码不能够为空" },
				new String[] { "12800138000", "abc123", "请输入正确的手机号码" },
				new String[] { PHONE, "", "密码不能够为空" },
				new String[] { PHONE, "ab12", "密码不能够少于6位" });

		RegistActivity regist = open(RegistActivity.class);
		int[] fields = { R.id.etaccount, R.id.etpassword, R.id.etconfirmpassword, R.id.edt_name };
		// With the agreement box unticked, even valid fields give the agreement toast, so that
		// check comes first.
		expect(regist, R.id.btnregister, fields, new String[] { PHONE, "abc123", "abc123", "张三", "请先勾选同意用户协议" });
		((CheckBox) regist.findViewById(R.id.cbagreeprotocol)).setChecked(true);
		expect(regist, R.id.btnregister, fields,
				new String[] { "", "abc123", "abc123", "张三", "手机号码不能够为空" },
				new String[] { "1380013800", "abc123", "abc123", "张三", "请输入正确的手机号码" },
				new String[] { PHONE, "ab12", "ab12", "张三", "密码长度不能够少于6位" },
				new String[] { PHONE, "1abcde", "1abcde", "张三", "密码应该以字母开始" },
				new String[] { PHONE, "abcdef", "abcdef", "张三", "密码必须由数字和字母组成" },
				new String[] { PHONE, "abc123", "", "张三", "确认密码不能够为空" },
				new String[] { PHONE, "abc123", "abc124", "张三", "两次密码不一致" },
				new String[] { PHONE, "abc123", "abc123", "", "真实姓名不能为空" });
		// Sending a code checks only the phone field.
		expect(regist, R.id.btn_code_send, new int[] { R.id.etaccount }, new String[] { "", "手机号码不能够为空" });
	}

	@Test
	public void passwordAndCodeFormChecks() throws Exception {
		// One table serves both the reset and the forgotten-password screens, since they give the
		// same toasts.
		String[][] rules = { { "", "", "密码不能够为空" }, { "ab12", "ab12", "密码长度不能够少于6位" },
				{ "1abcde", "1abcde", "密码应该以字母开始" }, { "abc_de", "abc_de", "密码必须由数字和字母组成" },
				{ "abc123", "", "确认密码不能够为空" }, { "abc123", "abc124", "两次密码不一致" } };
		expect(open(PasswordResetActivity.class), R.id.btn_pwd_reset, new int[] { R.id.edt_new_pwd, R.id.edt_sure_pwd },
				rules);
		PasswordForgotActivity forgot = open(PasswordForgotActivity.class, "user", PHONE);
		click(forgot, R.id.btn_code_send);
		waitForToast("请求发送成功");
		// The code is checked before the passwords: empty, then wrong; only with the right code
		// left in place do the password rules apply.
		expect(forgot, R.id.btn_pwd_ok, new int[] { R.id.edt_code }, new String[] { "", "请输入验证码！" },
				new String[] { wrongCode(PHONE), "验证码错误！" });
		type(forgot, R.id.edt_code, backend.code(PHONE));
		expect(forgot, R.id.btn_pwd_ok, new int[] { R.id.edt_pwd, R.id.edt_again_pwd }, rules);

		// Opened with no extras; only the code's presence and length are checked, "12345" being
		// one digit short of six.
		expect(open(ActivationActivity.class), R.id.btnverification, new int[] { R.id.edt_verification_code },
				new String[] { "", "验证码不能够为空" }, new String[] { "12345", "验证码为6位" });
	}

	@Test
	public void backendRefusals() throws Exception {
		backend.addUser(PHONE, md5("abc123"));
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.edt_account, PHONE);
		// One character off the stored password, so the backend refuses the login.
		type(login, R.id.edt_password, "abc124");
		click(login, R.id.btnlogin);
		waitForToast("用户名或者密码错误");

		ActivationActivity activation = open(ActivationActivity.class, "phoneNum", PHONE);
		click(activation, R.id.btn_code_send);
		waitForToast("请求发送成功");
		type(activation, R.id.edt_verification_code, wrongCode(PHONE));
		click(activation, R.id.btnverification);
		waitForToast("验证码不正确，请重新输入或者重新发送验证码");

		RegistActivity regist = open(RegistActivity.class);
		type(regist, R.id.etaccount, PHONE);
		type(regist, R.id.etpassword, "abc123");
		type(regist, R.id.etconfirmpassword, "abc123");
		type(regist, R.id.edt_name, "张三");
		((CheckBox) regist.findViewById(R.id.cbagreeprotocol)).setChecked(true);
		click(regist, R.id.btn_code_send);
		waitForToast("请求发送成功");
		type(regist, R.id.edt_verification_code, backend.code(PHONE));
		click(regist, R.id.btnregister);
		// PHONE was added at the start of the test, so registering it again is refused.
		waitForToast("重复注册");
	}
	@Test
	public void backendDown() throws Exception {
		backend.stop();
		LoginActivity login = open(LoginActivity.class);
		// No retries and a 1000 ms timeout make the failure toast come well within waitFor's 10 s.
		login.httpClient.setMaxRetriesAndTimeout(0, 1000);
		type(login, R.id.edt_account, PHONE);
		type(login, R.id.edt_password, "abc123");
		click(login, R.id.btnlogin);
		waitForToast("请检查网络，数据加载失败");

		ActivityController<LoadingActivity> splash = Robolectric.buildActivity(LoadingActivity.class);
		// The client is set before setup, so requests made while the splash starts already use it;
		// the splash must still reach MainActivity with the backend down.
		splash.get().httpClient.setMaxRetriesAndTimeout(0, 1000);
		next(splash.setup().get(), MainActivity.class);
	}

	@Test
	public void jsonReadersTakeEachKey() throws Exception {
		PlantInfo info = plant();
		// Stripping "-value" from each read value must give back KEYS in order, one getter per
		// key.
		assertEquals(Arrays.asList(KEYS).toString(), fields(info).toString().replace("-value", ""));

		ReturnData data = ReturnDataFunctions.getReturnData(
				new JSONArray("[{\"code\":\"1\",\"dataRes\":\"654321\"}]"))[0];
		assertEquals("1 654321", data.getCode() + " " + data.getDataRes());
	}

	@Test
	public void plantInfoKeepsEveryFieldThroughAParcel() throws Exception {
		PlantInfo info = plant();
		Parcel parcel = Parcel.obtain();
		info.writeToParcel(parcel, 0);
		// Rewinding the data position is needed before reading, or the read would start past the
		// written data.
		parcel.setDataPosition(0);
		assertEquals(fields(info), fields(PlantInfo.CREATOR.createFromParcel(parcel)));
	}

	/** A search.do row with each key's own value, read as the list reads it. */
	private static PlantInfo plant() throws Exception {
		JSONObject row = new JSONObject();
		for (String key : KEYS) {
			row.put(key, key + "-value");
		}
		return InsurancePlantFunctions.getInsurancePlant(new JSONArray().put(row))[0];
	}

	private static java.util.List<String> fields(PlantInfo p) {
		return Arrays.asList(p.getId(), p.getName(), p.getAddr(), p.getBrife(), p.getplant_name(), p.getUrl(),
				p.getFlag(), p.getMark(), p.getHumidity(), p.getCondition_A(), p.getCondition_B(),
				p.getCondition_C(), p.getCondition_D());
	}
}
