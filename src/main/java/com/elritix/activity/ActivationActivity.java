/*
 * Runs a verification-code screen for one phone number, used either to activate an account or to
 * recover a password depending on the "flag" extra. onCreate reads the "flag" and "phoneNum"
 * extras, and initView wires the buttons. The send button calls sendCode and starts a 60-second
 * TimeCount that locks the button. The confirm button checks for a six-character code and passes
 * it to saveData. On success, activation just finishes, while recovery opens
 * PasswordResetActivity. mFlag, phoneNum and the inherited cusDialog and httpClient are shared by
 * the click handler and both request callbacks.
 */
package com.elritix.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elritix.ElriTixApplication;
import com.elritix.R;
import com.elritix.adapter.domain.ReturnData;
import com.elritix.api.ReturnDataFunctions;
import com.elritix.util.Tools;
import com.elritix.utils.SendHttpReq;
import com.elritix.utils.http.AsyncHttpResponseHandler;
import com.elritix.utils.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 账号激活/找回密码
 * 
 * 注意：通过flag来区分是激活还是找回密码
 */
public class ActivationActivity extends BaseActivity implements
		View.OnClickListener {
	private Button mSendCode, btnCancle, btnOk; // 验证码发送
	private TextView tvPoint, textview;
	private EditText edt_verification;
	/**
	 * Created in initView and cancelled in onDestroy, so ticks never reach the button after the
	 * screen is gone.
	 */
	private TimeCount time;
	/**
	 * Stays empty if the "phoneNum" extra is missing, and is sent as "username" in both requests.
	 */
	private String phoneNum = "";
	// 保存提取的验证码
	private String mCodeString;
	private SendHttpReq sendHttpReq;
	/**
	 * "0" selects activation and "1" selects recovery; any other value means neither request is
	 * sent.
	 */
	private String mFlag = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activation);
		// Registers with the application's activity list; onDestroy removes it again.
		ElriTixApplication.getInstance().addActivity(this);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("flag")) {
				mFlag = bundle.getString("flag");
			}
			if (bundle.containsKey("phoneNum")) {
				phoneNum = bundle.getString("phoneNum");
			}
		}
		initView();
	}

	private void initView() {
		// 60000 ms total with 1000 ms ticks; onTick shows whole seconds, so 45300 ms remaining
		// displays "45秒".
		time = new TimeCount(60000, 1000);
		textview = (TextView) findViewById(R.id.tvtitle);
		textview.setText(getString(R.string.str_activation));
		mSendCode = (Button) findViewById(R.id.btn_code_send);
		mSendCode.setOnClickListener(this);
		findViewById(R.id.leftButton).setOnClickListener(this);
		btnCancle = (Button) findViewById(R.id.btnsendagain);
		btnCancle.setOnClickListener(this);
		btnOk = (Button) findViewById(R.id.btnverification);
		btnOk.setOnClickListener(this);
		tvPoint = (TextView) findViewById(R.id.tv_account_point);
		edt_verification = (EditText) findViewById(R.id.edt_verification_code);
		// Recovery mode relabels both buttons and hides the account hint text.
		if (mFlag.equals("1")) {
			btnCancle.setText("取消");
			btnOk.setText("确定");
			tvPoint.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_code_send:
			// Maps the screen mode to the server flag: activation "0" sends "0", recovery "1"
			// sends "2".
			if (mFlag.equals("0")) {
				sendCode(phoneNum, "0");
			} else if (mFlag.equals("1")) {
				sendCode(phoneNum, "2");
			}
			// The countdown starts at once, whether or not the request later succeeds.
			time.start();
			break;
		case R.id.btnverification:
			String str_verfication = edt_verification.getText().toString();
			if (TextUtils.isEmpty(str_verfication)) {
				Tools.showTost(ActivationActivity.this, "验证码不能够为空");
				return;
			} else {

				// Exactly six characters are required here, before any dialog or request, so
				// "12345" is rejected with a toast.
				if (str_verfication.length() != 6) {
					Tools.showTost(ActivationActivity.this, "验证码为6位");
					return;
				}
			}
			// This dialog is closed in saveData's success or failure callback.
			cusDialog = Tools.getDialog(ActivationActivity.this, "正在激活");
			cusDialog.show();
			// 激活验证
			if (mFlag.equals("0")) {
				// saveData uses the same mode-to-flag mapping as sendCode.
				saveData(phoneNum, str_verfication, mFlag);
			}
			// 找回密码的验证接口
			else if (mFlag.equals("1")) {
				saveData(phoneNum, str_verfication, "2");
			}
			// 验证验证码是否正确
			// 跳转新界面，设置新的密码
			break;

		// Both the cancel/resend button and the title-bar back button simply close the screen.
		case R.id.btnsendagain:
		case R.id.leftButton:
			finish();
			break;
		}
	}

	/**
	 * 发送验证码
	 */
	private void sendCode(String strUser, String flag) {
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("username", strUser);
		maps.put("flag", flag);
		RequestParams reqParams = new RequestParams(maps);
		// Sends username and flag as GET parameters; a usable reply has result "1" and a data
		// array whose first ReturnData carries the code.
		httpClient.get("http://server.example/elriTix/27", reqParams,
				new AsyncHttpResponseHandler() {
					public void onSuccess(String content) {
						Tools.addLog("发布信息===");
						// The dialog is dismissed before parsing, so it closes on every outcome.
						Tools.disDialog(cusDialog);
						JSONObject jObject;
						try {
							jObject = new JSONObject(content);
							// If "result" is absent or null, nothing is shown to the user.
							if (!jObject.isNull("result")) {
								if (jObject.getString("result")
										.equals("1")) {
									JSONArray jArray = jObject
											.getJSONArray("data");
									ReturnData[] data = ReturnDataFunctions
											.getReturnData(jArray);
									if (data != null && data.length != 0) {
										ReturnData reData = data[0];
										if (reData != null) {

											// Only a six-character dataRes counts as sent;
											// "123456" is kept in mCodeString, while anything
											// shorter or longer gives the failure toast.
											if (reData.getDataRes().length() == 6) {
												mCodeString = reData
														.getDataRes();
												Tools.showTost(
														ActivationActivity.this,
														"请求发送成功");
											} else {
												Tools.showTost(
														ActivationActivity.this,
														"请求发送失败");
											}

										}
									}
								} else {
									Tools.showTost(ActivationActivity.this,
											"数据返回失败");
								}
							}
						} catch (Exception e) {
							// Any JSON error, including a missing "data" array, ends in the same
							// generic failure toast.
							e.printStackTrace();
							Tools.showTost(ActivationActivity.this, "数据返回失败");
						}
					}

					@Override
					public void onFailure(Throwable arg0, String msg) {
						Tools.disDialog(cusDialog);
						Tools.showTost(ActivationActivity.this, "请求超时，请检查网络");
					}
				});
	}

	/* 定义一个倒计时的内部类 */
	public class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Re-enables the button so a new code can be requested.
			mSendCode.setText("重新验证");
			mSendCode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Set on every tick, so the button stays unclickable for the whole countdown.
			mSendCode.setClickable(false);
			mSendCode.setText(millisUntilFinished / 1000 + "秒");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops pending ticks from touching views of a destroyed activity.
		time.cancel();
		ElriTixApplication.getInstance().removeActivity(this);
	}

	/**
	 * 提交验证码进行验证
	 */
	private void saveData(String phoneNum, String checkCode, String flag) {
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("username", phoneNum);
		maps.put("checkCode", checkCode);
		maps.put("flag", flag);
		RequestParams reqParams = new RequestParams(maps);
		// Submits username, checkCode and the mapped flag; the server's verdict is carried in the
		// first ReturnData's dataRes.
		httpClient.get("http://server.example/elriTix/3", reqParams,
				new AsyncHttpResponseHandler() {
					public void onSuccess(String content) {
						Tools.addLog("===" + content);
						Tools.disDialog(cusDialog);
						JSONObject jObject;
						try {
							jObject = new JSONObject(content);
							if (!jObject.isNull("result")) {
								if (jObject.getString("result")
										.equals("1")) {
									JSONArray jArray = jObject
											.getJSONArray("data");
									ReturnData[] data = ReturnDataFunctions
											.getReturnData(jArray);
									if (data != null && data.length != 0) {
										ReturnData reData = data[0];
										if (reData != null) {
											// dataRes "1" means the code was accepted; the branch
											// then taken depends on mFlag, not on the flag that
											// was sent.
											if (reData.getDataRes()
													.equals("1")) {
												if (mFlag.equals("0")) {
													Tools.showTost(
															ActivationActivity.this,
															"激活成功");
												} else if (mFlag.equals("1")) {
													Tools.showTost(
															ActivationActivity.this,
															"验证成功");
													// PasswordResetActivity receives flag "6" to mark
													// entry from this recovery path.
													Bundle bundle = new Bundle();
													bundle.putString("flag",
															"6");
													Tools.openActivity(
															ActivationActivity.this,
															PasswordResetActivity.class,
															bundle);
												}
												// Closes this screen after success in both modes; in
												// recovery mode the reset screen has already been
												// launched.
												finish();
											} else {
												Tools.showTost(
														ActivationActivity.this,
														"验证码不正确，请重新输入或者重新发送验证码");
											}
										}
									}
								} else {
									// A result other than "1" is reported as a wrong code, the
									// same as a rejected code.
									Tools.showTost(
											ActivationActivity.this,
											"验证码不正确，请重新输入或者重新发送验证码");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							Tools.showTost(ActivationActivity.this, "数据返回失败");
						}
					}

					@Override
					public void onFailure(Throwable arg0, String msg) {
						Tools.disDialog(cusDialog);
						Tools.showTost(ActivationActivity.this, "请检查网络，数据加载失败");
					}
				});
	}
}
