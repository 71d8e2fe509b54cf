/*
 * Resets a forgotten password in two round trips: sendCode asks the server for a verification code
 * and keeps the code it returns in mCodeString, then onbtnOk submits the new password. Before
 * submitting, onClick compares the typed code against mCodeString and checks the new password in
 * order: non-empty, at least 6 characters, starting with a letter, made of letters and digits, and
 * confirmed. Both password fields are sent as MD5 applied twice. TimeCount locks the send-code
 * button for 60 seconds and shows the remaining seconds.
 */
package com.elritix.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elritix.ElriTixApplication;
import com.elritix.R;
import com.elritix.util.Tools;
import com.elritix.utils.MD5;
import com.elritix.utils.http.AsyncHttpResponseHandler;
import com.elritix.utils.http.RequestParams;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PasswordForgotActivity extends BaseActivity implements OnClickListener {
	private EditText mUsername, mCode, again_pwd, pwd;
	private TextView tvtitle;
	private Button mCodeButton, mOkButton;
	/**
	 * mUserString is prefilled from the "user" extra; mCodeString stays empty until a successful
	 * sendCode response fills it.
	 */
	private String mUserString = "", mCodeString = "", mFlag = "0";
	private TimeCount time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ElriTixApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_pwdforgot);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("user")) {
				mUserString = bundle.getString("user");
			}
			if (bundle.containsKey("flag")) {
				mFlag = bundle.getString("flag");
			}
		}
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so that no further ticks update the button after the screen is gone;
		// relies on initView having created time.
		time.cancel();
		ElriTixApplication.getInstance().removeActivity(this);
	}

	private void initView() {
		tvtitle = (TextView) findViewById(R.id.tvtitle);
		tvtitle.setText("密码找回");
		// 60 000 ms total with a tick every 1 000 ms.
		time = new TimeCount(60000, 1000);
		mUsername = (EditText) findViewById(R.id.edt_username);
		mCode = (EditText) findViewById(R.id.edt_code);
		pwd = (EditText) findViewById(R.id.edt_pwd);
		again_pwd = (EditText) findViewById(R.id.edt_again_pwd);
		mCodeButton = (Button) findViewById(R.id.btn_code_send);
		mCodeButton.setOnClickListener(this);
		mOkButton = (Button) findViewById(R.id.btn_pwd_ok);
		mOkButton.setOnClickListener(this);
		findViewById(R.id.leftButton).setOnClickListener(this);
		mUsername.setText(mUserString);
	}

	@Override
	public void onClick(View v) {
		String strUser = mUsername.getText().toString();
		String codeString = mCode.getText().toString();
		// Keeps the latest typed user name on every click.
		mUserString = strUser;
		switch (v.getId()) {
		case R.id.btn_code_send:
			sendCode(strUser);
			// The countdown starts as soon as the request is sent, whatever the response turns out
			// to be.
			time.start();
			break;
		case R.id.btn_pwd_ok:
			if (TextUtils.isEmpty(codeString)) {
				Tools.showTost(this, "请输入验证码！");
				break;
			}
			// The typed code must equal the code returned by the last sendCode response; before
			// any response, mCodeString is empty and a non-empty entry never matches.
			if (mCodeString.equals(codeString)) {
				Tools.showTost(this, "验证码正确！");
			} else {
				Tools.showTost(this, "验证码错误！");
				break;
			}
			String new_pwd = pwd.getText().toString();
			String new_again_pwd = again_pwd.getText().toString();
			if (TextUtils.isEmpty(new_pwd)) {
				Tools.showTost(this, "密码不能够为空");
				break;
			}
			// For example, "abc12" stops here, "1abcdef" fails the first-letter check, "abcdefg"
			// fails checkPassword because it has no digit, and "abc123" passes.
			if (new_pwd.length() < 6) {
				Tools.showTost(this, "密码长度不能够少于6位");
				break;
			}
			if (!checkFirstNum(new_pwd)) {
				Tools.showTost(this, "密码应该以字母开始");
				break;
			}
			if (!checkPassword(new_pwd)) {
				Tools.showTost(this, "密码必须由数字和字母组成");
				break;
			}
			if (TextUtils.isEmpty(new_again_pwd)) {
				Tools.showTost(this, "确认密码不能够为空");
				break;
			}
			if (!new_again_pwd.equals(new_pwd)) {
				Tools.showTost(this, "两次密码不一致");
				break;
			}
			// Both values are hashed the same way, so the server receives matching new and confirm
			// hashes.
			onbtnOk(strUser, codeString, MD5.strMD5(MD5.strMD5(new_pwd.getBytes()).getBytes()), MD5.strMD5(MD5.strMD5(new_again_pwd.getBytes()).getBytes()));
			break;
		case R.id.leftButton:
			// Leaving is refused only when a code has arrived from the server and the code field
			// is still empty; getText().toString() never yields null.
			if (codeString != null && TextUtils.isEmpty(codeString) && mCodeString.length() > 0) {
				Tools.showTost(this, "请输入验证码！");
				break;
			}
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the user name, code and hashed passwords; a "1" status closes the screen, and any
	 * other status leaves it open for another try.
	 */
	private void onbtnOk(String strUser, String codeString, String password, String confirmpwd) {
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("username", strUser);
		maps.put("flag", "1");
		maps.put("newpwd", password);
		maps.put("confirmpwd", confirmpwd);
		maps.put("verficationcode", codeString);
		RequestParams reqParams = new RequestParams(maps);
		httpClient.get("http://api.example/elriTix/getpwd.do", reqParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				Tools.addLog(" ===" + content);
				Tools.disDialog(cusDialog);
				try {
					JSONObject jObject = new JSONObject(content);
					if (!jObject.isNull("status")) {
						if (jObject.getString("status").equals("1")) {
							Tools.showTost(PasswordForgotActivity.this, "密码修改成功");
							PasswordForgotActivity.this.finish();
						} else {
							Tools.showTost(PasswordForgotActivity.this, "密码修改失败");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Tools.disDialog(cusDialog);
				Tools.showTost(PasswordForgotActivity.this, "请求超时，请检查网络");
			}
		});
	}

	private void sendCode(String strUser) {
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("username", strUser);
		maps.put("flag", "1");
		RequestParams reqParams = new RequestParams(maps);
		httpClient.get("http://api.example/elriTix/getcheckcode.do", reqParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				Tools.addLog(" ===" + content);
				Tools.disDialog(cusDialog);
				try {
					JSONObject jObject = new JSONObject(content);
					if (!jObject.isNull("status")) {
						if (jObject.getString("status").equals("1")) {
							JSONObject data = jObject.getJSONObject("data");
							// getString throws if the key is missing; the catch below only prints
							// the stack trace, so no toast is shown.
							mCodeString = data.getString("verficationCode");
							if (!TextUtils.isEmpty(mCodeString)) {
								Tools.showTost(PasswordForgotActivity.this, "请求发送成功");
							} else {
								Tools.showTost(PasswordForgotActivity.this, "请求发送失败");
							}
						}
					} else {
						// Shown only when the response has no status at all; a non-"1" status
						// shows nothing.
						Tools.showTost(PasswordForgotActivity.this, "数据返回失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Tools.disDialog(cusDialog);
				Tools.showTost(PasswordForgotActivity.this, "请求超时，请检查网络");
			}
		});
	}

	

	/** 判断首字符是否为字母 */
	static boolean checkFirstNum(String s) {
		// Throws on an empty string; onClick checks emptiness and length first, so s has at least
		// 6 characters here.
		char c = s.charAt(0);
		if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
			return true;
		else
			return false;
	}
	/**
	 * 密码必须由数字和字母组成，不能够全是数字,数字字母下划线都可以
	 */
	static boolean checkPassword(String password) {
		// \w accepts ASCII letters, digits and underscore, so "abc_12" passes this step but
		// "abc-12" does not.
		if (password.matches("\\w+")) {
			Pattern lower = Pattern.compile("[a-z]+");
			Pattern upper = Pattern.compile("[A-Z]+");
			Pattern digit = Pattern.compile("[0-9]+");
			// Requires at least one digit and at least one letter; reset() restarts each search
			// from the beginning, so "123456" fails and "a1" passes.
			Matcher m = digit.matcher(password);
			/** 验证由数字和26个英文字母组成的密码 **/
			if (m.find() && ((m.reset().usePattern(upper)).find() || (m.reset().usePattern(lower)).find())) {
				return true;
			}
		}
		return false;
	}

	/* 定义一个倒计时的内部类 */
	public class TimeCount extends CountDownTimer {
		/**
		 * The timer counts down from millisInFuture and calls onTick once every countDownInterval.
		 */
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Re-enables the button once the 60 seconds are over.
			mCodeButton.setText("重新验证");
			mCodeButton.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// CountDownTimer calls onTick right after start, so the button is locked at once;
			// integer division shows 59 500 ms as "59".
			mCodeButton.setClickable(false);
			mCodeButton.setText(millisUntilFinished / 1000 + "秒");
		}
	}
}
