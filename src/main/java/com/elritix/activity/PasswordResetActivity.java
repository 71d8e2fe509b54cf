/*
 * Changes the logged-in user's password. A tap on the reset button runs the new password through
 * ordered checks, shows a progress dialog, hashes all three entries and sends them to modifypwd.do
 * with the user name and the flag extra. The response callback closes the dialog and then either
 * finishes the screen or shows a failure toast. The screen registers itself with the application
 * on create and unregisters on destroy.
 */
package com.elritix.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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

import org.json.JSONObject;

/**
 * 修改密码
 */
public class PasswordResetActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView tvtitle;
	private EditText edt_old_pwd, edt_new_pwd, edt_sure_pwd;
	private Button btn_pwd_reset;
	/**
	 * Taken from the flag extra and sent unchanged with the request; empty when absent.
	 */
	private String mFlag = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pwdreset);
		// Paired with removeActivity in onDestroy, so the screen leaves the application's list
		// when it is destroyed.
		ElriTixApplication.getInstance().addActivity(this);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("flag")) {
				mFlag = bundle.getString("flag");
			}
		}
		initView();
	}

	private void initView() {
		tvtitle = (TextView) findViewById(R.id.tvtitle);
		tvtitle.setText("修改密码");
		findViewById(R.id.leftButton).setOnClickListener(this);
		edt_old_pwd = (EditText) findViewById(R.id.edt_old_pwd);
		edt_new_pwd = (EditText) findViewById(R.id.edt_new_pwd);
		edt_sure_pwd = (EditText) findViewById(R.id.edt_sure_pwd);
		btn_pwd_reset = (Button) findViewById(R.id.btn_pwd_reset);
		btn_pwd_reset.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pwd_reset:
			String old_pwd = edt_old_pwd.getText().toString();
			String new_pwd = edt_new_pwd.getText().toString();
			String sure_pwd = edt_sure_pwd.getText().toString();
			// Each check shows its own toast and breaks out of the switch, so only the first
			// failure is reported; for example "abc12" stops at the length check with five
			// characters.
			if (TextUtils.isEmpty(new_pwd)) {
				Tools.showTost(this, "密码不能够为空");
				break;
			}
			if (new_pwd.length() < 6) {
				Tools.showTost(this, "密码长度不能够少于6位");
				break;
			}
			// Both rules come from PasswordForgotActivity, so this screen and that one apply the
			// same new-password rules.
			if (!PasswordForgotActivity.checkFirstNum(new_pwd)) {
				Tools.showTost(this, "密码应该以字母开始");
				break;
			}
			if (!PasswordForgotActivity.checkPassword(new_pwd)) {
				Tools.showTost(this, "密码必须由数字和字母组成");
				break;
			}
			if (TextUtils.isEmpty(sure_pwd)) {
				Tools.showTost(this, "确认密码不能够为空");
				break;
			}
			if (!sure_pwd.equals(new_pwd)) {
				Tools.showTost(this, "两次密码不一致");
				break;
			}
			// Kept in cusDialog so that both response callbacks can close it.
			cusDialog = Tools.getDialog(PasswordResetActivity.this, "正在修改");
			cusDialog.show();
			// Each entry is hashed twice: first the MD5 hex of its bytes, then the MD5 hex of that
			// 32-character string, so all three parameters travel as 32 lower-case hex characters.
			modifyPwd(MD5.strMD5(MD5.strMD5(old_pwd.getBytes()).getBytes()),
					MD5.strMD5(MD5.strMD5(new_pwd.getBytes()).getBytes()),
					MD5.strMD5(MD5.strMD5(sure_pwd.getBytes()).getBytes()));
			break;
		case R.id.leftButton:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ElriTixApplication.getInstance().removeActivity(this);
	}

	/**
	 * 提交修改密码
	 */
	private void modifyPwd(String oldpwd, String newpwd, String confirmpwd) {
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("username", ElriTixApplication.username);
		maps.put("oldpwd", oldpwd);
		maps.put("newpwd", newpwd);
		maps.put("confirmpwd", confirmpwd);
		maps.put("flag", mFlag);
		// The same map also goes to Tools.getUrl below, which only builds and logs the full
		// request address.
		RequestParams reqParams = new RequestParams(maps);
		httpClient.get("http://server.example/elriTix/modifypwd.do", reqParams,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						Tools.addLog(" ===" + content);
						// The dialog closes before parsing, so it disappears whichever branch
						// follows.
						Tools.disDialog(cusDialog);
						try {
							JSONObject jObject = new JSONObject(content);
							// Only a status of exactly "1" counts as success; a missing status,
							// any other value or a body that is not JSON shows the failure toast.
							if (!jObject.isNull("status")
									&& jObject.getString("status").equals("1")) {
								Tools.showTost(PasswordResetActivity.this, "密码修改成功");
								PasswordResetActivity.this.finish();
							} else {
								Tools.showTost(PasswordResetActivity.this, "密码修改失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							Tools.showTost(PasswordResetActivity.this, "密码修改失败");
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						// Network errors and error responses both end here and show the same
						// message.
						Tools.disDialog(cusDialog);
						Tools.showTost(PasswordResetActivity.this, "请求超时，请检查网络");
					}
				});
		Tools.getUrl("http://server.example/elriTix/modifypwd.do", maps);
	}
}
