package com.elritix.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.elritix.ElriTixApplication;
import com.elritix.R;
import com.elritix.util.Tools;
import com.elritix.utils.MD5;
import com.elritix.utils.asyncimage.ImageLoader;
import com.elritix.utils.http.AsyncHttpResponseHandler;
import com.elritix.utils.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录
 *
 */
public class LoginActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView tvTitle;
	private EditText edt_phonenum;
	private EditText edtPassword;
	private CheckBox cbRemember;
	private CheckBox cbAutoLogin;
	private TextView mPwdView;
	private TextView tvVersion;

	private String flag = "";
	private String url = "";

	private ImageLoader mImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ElriTixApplication.getInstance().addActivity(this);
		initView();
		mImageLoader = ImageLoader.getInstance(this);

		if (!Tools.isOPen(this)) {
			Tools.showTost(this, "正在打开GPS");
			Intent GPSIntent = new Intent();
			GPSIntent
					.setClassName("com.android.settings",
							"com.android.settings.widget.SettingsAppWidgetProvider");
			GPSIntent.addCategory("android.intent.category.ALTERNATIVE");
			GPSIntent.setData(Uri.parse("custom:3"));
			try {
				PendingIntent.getBroadcast(context, 0, GPSIntent, 0).send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}

		// 自动加载用户名和密码
		edt_phonenum.setText(pTools.get(this, "str_account_name"));
		String rpassword = pTools.get(this, "str_account_password");
		edtPassword.setText(rpassword);
		if (!TextUtils.isEmpty(rpassword)) {
			cbRemember.setChecked(true);
		}
		if (pTools.getBoolean(this, "str_auto_login")) {
			cbAutoLogin.setChecked(true);
		}
	}

	/**
	 * 控制组件
	 */
	private void initView() {
		tvTitle = (TextView) findViewById(R.id.tvtitle);
		tvTitle.setText("登录");

		edt_phonenum = (EditText) findViewById(R.id.edt_account);
		edtPassword = (EditText) findViewById(R.id.edt_password);

		findViewById(R.id.btnregister).setOnClickListener(this);
		findViewById(R.id.btnlogin).setOnClickListener(this);
		findViewById(R.id.leftButton).setOnClickListener(this);
		cbRemember = (CheckBox) findViewById(R.id.cbremenberpsw);
		cbAutoLogin = (CheckBox) findViewById(R.id.cbautologin);
		mPwdView = (TextView) findViewById(R.id.pwdForgot);
		mPwdView.setText(Html.fromHtml("<u>忘记密码</u>"));
		mPwdView.setOnClickListener(this);

		tvVersion = (TextView) findViewById(R.id.tvversion);
		tvVersion.setText(ElriTixApplication.getInstance().getVersion());

		cbAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					cbRemember.setChecked(true);
				}

			}
		});
		cbRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					cbAutoLogin.setChecked(false);
				}

			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnlogin:// 登录
			String strPhoneNum = edt_phonenum.getText().toString();
			if (TextUtils.isEmpty(strPhoneNum)) {
				Tools.showTost(this, "手机号码不能够为空");
				return;
			}
			if (!Tools.checkPhone(strPhoneNum)) {
				Tools.showTost(this, "请输入正确的手机号码");
				return;
			}
			String psw = edtPassword.getText().toString();
			if (TextUtils.isEmpty(psw)) {
				Tools.showTost(this, "密码不能够为空");
				return;
			}
			if (psw.length() < 6) {
				Tools.showTost(this, "密码不能够少于6位");
				return;
			}

			// 记住账号和密码
			pTools.put(this, "str_account_name", strPhoneNum);
			if (cbRemember.isChecked()) {
				pTools.put(this, "str_account_password", psw);
			} else {
				pTools.put(this, "str_account_password", "");
			}

			if (cbAutoLogin.isChecked()) {
				pTools.put(this, "str_auto_login", true);
			} else {
				pTools.put(this, "str_auto_login", false);
			}
			cusDialog = Tools.getDialog(this, R.string.str_logining);
			cusDialog.show();


			String spwd = MD5.strMD5(MD5.strMD5(psw.getBytes()).getBytes());
			saveData(strPhoneNum, spwd);

			break;
		case R.id.btnregister:
			Tools.openActivity(this, RegistActivity.class);
			// 直接跳转到注册页面
			break;
		case R.id.pwdForgot:// 忘记密码
			String strUserName = edt_phonenum.getText().toString();
			Bundle bundle = new Bundle();
			if (strUserName != null) {
				bundle.putString("user", strUserName);
			}
			Tools.openActivity(this, PasswordForgotActivity.class, bundle);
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
	 * 登录请求
	 */
	private void saveData(final String phoneNum, final String password) {
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("username", phoneNum);
		maps.put("pwd", password);
		RequestParams reqParams = new RequestParams(maps);
		httpClient.get("http://app-server.example/elriTix/login.do", reqParams,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						Tools.addLog("登录===" + content);
						Tools.disDialog(cusDialog);
						try {
							JSONObject jObject = new JSONObject(content);
							if (!jObject.isNull("status")) {
								String status = jObject.getString("status");
								if (status.equals("1")) {
									ElriTixApplication.gStatus = true;
									ElriTixApplication.username = phoneNum;
									Tools.openActivity(LoginActivity.this,
											MainActivity.class);
								} else {
									Tools.showTost(LoginActivity.this, "用户名或者密码错误");

								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							Tools.showTost(LoginActivity.this, "数据返回失败");
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						Tools.disDialog(cusDialog);
						Tools.showTost(LoginActivity.this, "请检查网络，数据加载失败");
					}
				});

		Tools.getUrl("http://app-server.example/elriTix/login.do", maps);
	}
}
