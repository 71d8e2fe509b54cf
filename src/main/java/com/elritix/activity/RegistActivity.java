/*
 * Drives a phone-number sign-up screen where the user first requests a verification code, which
 * the server returns and the screen keeps in mCodeString, then submits password, name and the
 * typed code. onCreate registers the screen with the application and builds the views through
 * initView. The send button calls sendCode and starts a 60-second TimeCount that keeps the button
 * unclickable. The register button runs a chain of checks that each stop at the first failure with
 * a toast. Only when all pass, including a typed code equal to the stored one, does saveData
 * submit, and on status "1" it opens ActivationActivity with the phone number and finishes.
 */
package com.elritix.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elritix.ElriTixApplication;
import com.elritix.R;
import com.elritix.util.Tools;
import com.elritix.utils.MD5;
import com.elritix.utils.SendHttpReq;
import com.elritix.utils.http.AsyncHttpResponseHandler;
import com.elritix.utils.http.RequestParams;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 
 * 注册界面
 *
 */
public class RegistActivity extends BaseActivity implements View.OnClickListener {
	private EditText edt_phonenum, edt_code, edt_password, edt_passwordagain,edt_carnumber,edt_name;
	private String carNumber;
	private CheckBox checkBox;
	private TextView textview, tvagreeprotocol;
	private Activity act;
	private Button mSendCode;
	private Context ctx;
	private SendHttpReq sendHttpReq;
	private TimeCount time;
	/**
	 * Filled only by a successful sendCode reply; since registration rejects an empty typed code,
	 * registration cannot pass until a code request has succeeded.
	 */
	private String mCodeString = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		ctx = this;
		act = this;
		// Paired with removeActivity in onDestroy so the application's list does not keep this
		// screen after it is gone.
		ElriTixApplication.getInstance().addActivity(this);
		initView();
	}

	/**
	 * UI初始化
	 */
	private void initView() {
		// 60000 ms in total with a tick every 1000 ms; the label is the remaining milliseconds
		// divided by 1000 and truncated, so 42500 ms left shows "42秒".
		time = new TimeCount(60000, 1000);
		// 界面标题
		textview = (TextView) findViewById(R.id.tvtitle);
		textview.setText(getString(R.string.str_regist));
		findViewById(R.id.leftButton).setOnClickListener(this);
		// 发送验证码按钮
		mSendCode = (Button) findViewById(R.id.btn_code_send);
		mSendCode.setOnClickListener(this);
		// 输入手机号码
		edt_phonenum = (EditText) findViewById(R.id.etaccount);
		//输入车牌号
		edt_carnumber= (EditText) findViewById(R.id.et_carnumber);
		// 输入密码
		edt_password = (EditText) findViewById(R.id.etpassword);
		// 输入真实姓名
		edt_name= (EditText) findViewById(R.id.edt_name);
		
		// 确认密码
		edt_passwordagain = (EditText) findViewById(R.id.etconfirmpassword);
		// 验证码
		edt_code = (EditText) findViewById(R.id.edt_verification_code);
		
		//禁用软键盘
		edt_carnumber.setInputType(InputType.TYPE_NULL);
		
		edt_phonenum.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				String phoneNum = edt_phonenum.getText().toString();
				// Checks only when exactly 11 characters are present, so a partly typed number
				// raises no toast; the register click checks the format again regardless of
				// length.
				if(!TextUtils.isEmpty(phoneNum) && phoneNum.length() == 11) {
					if(!Tools.checkPhone(phoneNum)) {
						Tools.showTost(RegistActivity.this, "请输入正确的手机号码");
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
		});
		
		// Hides any keyboard opened by another field, since this field takes no typed input;
		// returning false lets the touch still reach the field so it can take focus.
		edt_carnumber.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(edt_phonenum.getWindowToken(), 0);
				return false;
			}
		});

		// 同意协议checkBox
		checkBox = (CheckBox) findViewById(R.id.cbagreeprotocol);
		// 同意协议textview
		tvagreeprotocol = (TextView) findViewById(R.id.tvagreeprotocol);
		tvagreeprotocol.setOnClickListener(this);
		findViewById(R.id.btnregister).setOnClickListener(this);
		
		
		// 获取手机号码-需要权限
		String sUserMobile = "";
		// getLine1Number can fail without phone-state permission; any exception is only printed
		// and the field keeps whatever was there, and a null result is skipped.
		try {
			TelephonyManager phoneMgr = 
					(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			sUserMobile = phoneMgr.getLine1Number();
		} catch(Exception e) {
			e.printStackTrace();
		}
		if(sUserMobile != null) {
			edt_phonenum.setText(sUserMobile);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_code_send:
			String user = edt_phonenum.getText().toString();
			// Only emptiness is checked here, not the format; the countdown starts as soon as the
			// request is queued, so the button locks even if the request later fails.
			if(TextUtils.isEmpty(user))	{
				Tools.showTost(ctx, "手机号码不能够为空");
				return;
			}
				sendCode(user);
				// 倒计时
				time.start();
			break;
		case R.id.leftButton:
			finish();
			break;
		case R.id.btnregister:
			// The agreement box gates every other check; unchecked, only the agreement toast
			// appears.
			if (checkBox.isChecked()) {
				String yanzma = edt_code.getText().toString();
				carNumber=edt_carnumber.getText().toString();
			
			System.out.println("验正码====="+mCodeString);
			
			
				String linkPhone = edt_phonenum.getText().toString();
				if (TextUtils.isEmpty(linkPhone)) {
					Tools.showTost(RegistActivity.this, "手机号码不能够为空");
					return;
				}
				if (!Tools.checkPhone(linkPhone)) {
					Tools.showTost(RegistActivity.this, "请输入正确的手机号码");
					return;
				}
				String password = edt_password.getText().toString();
				if (TextUtils.isEmpty(password)) {
					Tools.showTost(RegistActivity.this, "密码不能够为空");
					return;
				}
				if (password.length() < 6) {
					Tools.showTost(RegistActivity.this, "密码长度不能够少于6位");
					return;
				}
				// Runs after the length check, which guarantees checkFirstNum has a first
				// character to read.
				if(!checkFirstNum(password)) {
					Tools.showTost(RegistActivity.this, "密码应该以字母开始");
					return;
				}
				if(!checkPassword(password)) {
					Tools.showTost(RegistActivity.this, "密码必须由数字和字母组成");
					return;
				}
				String againPassword = edt_passwordagain.getText().toString();
				if (TextUtils.isEmpty(againPassword)) {
					Tools.showTost(RegistActivity.this, "确认密码不能够为空");
					return;
				}
				if (!againPassword.equals(password)) {
					Tools.showTost(RegistActivity.this, "两次密码不一致");
					return;
				}
				
				String name=edt_name.getText().toString();
				if(TextUtils.isEmpty(name))
				{
					Tools.showTost(ctx, "真实姓名不能为空");
					return ;
				}
				// Compared with the code kept from the last sendCode reply; a new code request
				// replaces it.
				if (TextUtils.isEmpty(yanzma) || !yanzma.equals(mCodeString)) {
					Tools.showTost(ctx, "验证码错误！");
					return;
				}
				// The dialog is dismissed in both the success and failure callbacks of saveData.
				cusDialog = Tools.getDialog(this, "注册中...");
				cusDialog.show();
				// The password is hashed twice: the string returned by the first MD5.strMD5 call
				// is turned back into bytes and hashed again before sending.
				saveData(linkPhone, 
						MD5.strMD5(MD5.strMD5(password.getBytes()).getBytes()),
						name, yanzma);
			
			} else {
				Tools.showTost(this, "请先勾选同意用户协议");
				return;
			}
			break;
		}
	}
	/**
	 * 发送验证码
	 */
	private void sendCode(String strUser) {
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("username", strUser);
		// The callbacks below run when the reply arrives; only status "1" with a non-empty
		// data.verficationCode stores a usable code.
		maps.put("flag", "0");
		RequestParams reqParams = new RequestParams(maps);
		httpClient.get("http://server.example/elriTix/getcheckcode.do", reqParams, new
				AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						Tools.addLog("注册===" + content);
						Tools.disDialog(cusDialog);
						try {
							JSONObject jObject = new JSONObject(content);
							if(!jObject.isNull("status")) {
								// Any status other than "1" shows no toast and leaves mCodeString
								// unchanged; a missing "data" object throws into the catch below
								// and is only printed.
								if(jObject.getString("status").equals("1")) {
									// 获取验证码
									JSONObject data = jObject.getJSONObject("data");
									mCodeString = data.getString("verficationCode");
									if(!TextUtils.isEmpty(mCodeString)) {
										Tools.showTost(RegistActivity.this, "请求发送成功");
									} else {
										Tools.showTost(RegistActivity.this, "请求发送失败");
									}
								}
							} else {
								Tools.showTost(RegistActivity.this, "数据返回失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}

					@Override
					public void onFailure(Throwable error, String content) {
						Tools.disDialog(cusDialog);
						Tools.showTost(RegistActivity.this, "请求超时，请检查网络");
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the countdown so onTick and onFinish stop updating the button once the screen is
		// destroyed.
		time.cancel();
		ElriTixApplication.getInstance().removeActivity(this);
	}

	/**
	 * 提交数据
	 * @param phoneNum 手机号
	 * @param password 密码
	 * @param name 真实姓名
	 * @param code 验证码
	 */
	private void saveData(final String phoneNum, String password, 
			final String name, String code) {
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("username", phoneNum);
		maps.put("pwd", 
				password);
		// The same phone number is sent both as the user name and as the phone number.
		maps.put("realname", name);
		maps.put("tel", phoneNum);
		maps.put("verficationcode", code);
		maps.put("flag", "0");
		RequestParams reqParams = new RequestParams(maps);
		httpClient.get("http://server.example/elriTix/regist.do", reqParams, new
				AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						Tools.addLog("注册===" + content);
						Tools.disDialog(cusDialog);
						try {
							JSONObject jObject = new JSONObject(content);
							if(!jObject.isNull("status")) {
								// Every status other than "1" is reported as a duplicate
								// registration; a reply without "status" or one that fails to
								// parse is reported as a data failure.
								if(jObject.getString("status").equals("1")) {
									
									Bundle bundle = new Bundle();
									bundle.putString("phoneNum", phoneNum);
									Tools.showTost(RegistActivity.this, "注册成功");
									// Passes the phone number on under "phoneNum", then finish
									// removes this screen so Back does not return to the filled
									// form.
									Tools.openActivity(RegistActivity.this, ActivationActivity.class, bundle);
									finish();
								} else {
									Tools.showTost(RegistActivity.this, "重复注册");
								}
							} else {
								Tools.showTost(RegistActivity.this, "数据返回失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							Tools.showTost(RegistActivity.this, "数据返回失败");
						} 
					}

					@Override
					public void onFailure(Throwable error, String content) {
						Tools.disDialog(cusDialog);
						Tools.showTost(RegistActivity.this, "请检查网络，数据加载失败");
					}
				});
		Tools.getUrl("http://server.example/elriTix/regist.do", maps);
	}
	
	
	
	
	
	/**
	 * 判断密码是否以字母开头
	 * @param s
	 * @return
	 */
	private boolean checkFirstNum(String s) {
		// The caller must pass a non-empty string; only ASCII letters count, so a leading digit or
		// underscore returns false.
		char c=s.charAt(0);
		return (c>='A'&&c<='Z')
				||(c>='a'&&c<='z');
	}

	/**
	 * Locks the send button and shows the seconds left on each tick, then restores it with a retry
	 * label when time runs out.
	 */
	public class TimeCount extends CountDownTimer {  
         public TimeCount(long millisInFuture, long countDownInterval) {  
             super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔  
         }  
  
         @Override  
         public void onFinish() {    
              mSendCode.setText("重新验证");  
              mSendCode.setClickable(true);  
         }  
  
         @Override  
         public void onTick(long millisUntilFinished) {  
              mSendCode.setClickable(false);  
              mSendCode.setText((millisUntilFinished / 1000) + "秒");  
         }  
  }  
	
	 /**
     * 检查密码是否只含合法字符，且同时含有数字和字母
      * @param userPassword
      * @return
      */
    private boolean checkPassword(String userPassword)
    {
    	boolean is=false;
        //先判断是否有非法字符
         if(userPassword.matches("\\w+"))
         {
             
             Pattern p1=Pattern.compile("[0-9]+");
             Pattern p2=Pattern.compile("[A-Z]+");
             Pattern p3=Pattern.compile("[a-z]+");
             
             Matcher m=p1.matcher(userPassword);
             if(m.find())
             {
                 // reset() restarts each search at the start of the string; the result is true
                 // when a digit exists and either an uppercase or a lowercase letter exists, e.g.
                 // "abc123" true, "ABC123" true, "123456" false.
                 if(!m.reset().usePattern(p2).find())
                 {
                     if(m.reset().usePattern(p3).find())
                     {
                         is=true;
                     }
                 }
                 else
                     is=true;
             }
         }
         return is;
    }
    
    
}
