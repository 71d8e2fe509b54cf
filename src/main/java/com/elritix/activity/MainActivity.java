/*
 * Shows the signed-in user's list of PlantInfo records in a pull-to-refresh XListView, pages it
 * from a search endpoint, and lets a long press open a popup to delete or edit a row. The user
 * name in the static ElriTixApplication.username drives every list request, so a successful
 * auto-login (run from initView when stored credentials exist) sets it and then triggers a page-1
 * refresh. mPage and the adapter are shared between onRefresh, onLoadMore and the response
 * handler: page 1 clears the adapter, and each non-empty page advances mPage. A long press sets
 * click_flag so that the plain item click that may follow is ignored until the popup closes.
 */
package com.elritix.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.elritix.ElriTixApplication;
import com.elritix.R;
import com.elritix.adapter.PlantListAdapter;
import com.elritix.adapter.domain.PlantInfo;
import com.elritix.api.InsurancePlantFunctions;
import com.elritix.util.Tools;
import com.elritix.utils.MD5;
import com.elritix.utils.http.AsyncHttpResponseHandler;
import com.elritix.utils.http.RequestParams;
import com.elritix.widget.XListView;
import com.elritix.widget.XListView.IXListViewListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements OnClickListener,OnItemLongClickListener, IXListViewListener,OnItemClickListener
{
	/**
	 * Filled from the default display in onCreate and public so that other classes can read the
	 * screen size; both stay 0 until the first onCreate runs.
	 */
	public static int windowHeight, windowWidth;
	private XListView mListView;
	private PopupWindow pw;
	private AlertDialog dialog;
	private PlantListAdapter adapter;
	/**
	 * Next page to request; onRefresh and onRestart reset it to 1, and each successful non-empty
	 * load increments it.
	 */
	private int mPage = 0;
	/**
	 * True from a long press until its popup is dismissed, so onItemClick does nothing while the
	 * delete/change popup is in use.
	 */
	private Boolean click_flag = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {    
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        ElriTixApplication.getInstance().addActivity(this);
        initView();
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		windowHeight = wm.getDefaultDisplay().getHeight();
        windowWidth = wm.getDefaultDisplay().getWidth();
    }
    
    private void initView() 
    {
		TextView tv_login = (TextView) findViewById(R.id.GW_tv_login);
		TextView tv_add = (TextView) findViewById(R.id.GW_tv_add);
		mListView = (XListView) findViewById(R.id.GW_xlv_list);
		tv_login.setOnClickListener(this);
		tv_add.setOnClickListener(this);
		adapter=new PlantListAdapter(this);
		mListView.setAdapter(adapter);
		mListView.setOnItemLongClickListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(true);
		mListView.setFooterDividersEnabled(false);
		mListView.setXListViewListener(this);
		mListView.setRefresh();
		//自动登录功能
		if (pTools.getBoolean(this, "str_auto_login")){
			String name = pTools.get(this, "str_account_name");
			String password = pTools.get(this, "str_account_password");
			if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(password)) {
				cusDialog = Tools.getDialog(this, R.string.str_logining);
				cusDialog.show();
				String str_pwd = MD5.strMD5(password.getBytes());
				str_pwd = MD5.strMD5(str_pwd.getBytes());//二次加密，加密数据，以MD5值作为密码
				saveloginData(name, str_pwd);
			}
		}
	}
    
    @Override
	public void onRefresh()
    {
		// Page 1 makes the response handler clear the adapter before appending, so a refresh
		// replaces the list instead of growing it.
		mPage=1;
		getPlantList(mPage);
	}

	@Override
	public void onLoadMore() 
	{
	    // No reset here: mPage already points at the page after the last one loaded.
	    getPlantList(mPage);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) 
		{
		case R.id.GW_tv_login:
			Tools.openActivity(this, LoginActivity.class);
			break;
		case R.id.GW_tv_add:
		    Tools.openActivity(this, UserActivity.class);
		break;

		default:
			break;
		}
	}
	protected void onRestart() {
		super.onRestart();
		// Reloading page 1 on restart makes edits or deletions done on another screen show up when
		// the user comes back.
		mPage=1;
		getPlantList(mPage);
	}
	
    @Override
	protected void onStop() 
    {
        super.onStop();
        System.gc();
	}

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
   {
	   if(!click_flag)
	   {
	       // The click position is one higher than the adapter index, so row position 1 maps to
	       // the first PlantInfo in the list.
	       PlantInfo info=adapter.getList().get(position-1);
	       Bundle bundle=new Bundle();
	       // Same target screen as the popup's change action, which passes flag 1 instead of 2.
	       bundle.putInt("flag", 2);
	       bundle.putParcelable("change_info", info);
	       Tools.openActivity(this, UserActivity.class,bundle);
	   }
   }

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		click_flag = true;
		// info and position are final so that the popup and dialog listeners below can use them
		// after this method returns.
		final PlantInfo info=adapter.getList().get(position-1);
		// Closes a popup left over from an earlier long press before building a new one.
		if (pw != null) {
			pw.dismiss();
		}
		View contentView = View.inflate(getApplicationContext(), R.layout.showinfo_pw,null);
		TextView tv_del = (TextView) contentView.findViewById(R.id.tv_del);
		TextView tv_change = (TextView) contentView.findViewById(R.id.tv_change);
		tv_del.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if (pw != null) 
				{
					pw.dismiss();
				}
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
				View del_view = View.inflate(MainActivity.this.getApplicationContext(), R.layout.del_dialog, null);
				mBuilder.setView(del_view);
				TextView bt_sure = (TextView) del_view.findViewById(R.id.bt_sure);
				bt_sure.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// dialog is the field assigned at the end of the outer onClick, which
						// always runs before this button can be pressed.
						dialog.dismiss();
						del(info.getId(), position);
					}
				});
				TextView bt_cancle = (TextView) del_view.findViewById(R.id.bt_cancle);
				bt_cancle.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						dialog.dismiss();
					}
				});
				dialog = mBuilder.create();
				dialog.show();
			}
		});
		tv_change.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				if (pw != null) 
				{
					pw.dismiss();
				}
				Bundle bundle=new Bundle();
			    bundle.putInt("flag", 1);
			    bundle.putParcelable("change_info", info);
			    Tools.openActivity(MainActivity.this, UserActivity.class,bundle);
			}
		});
		// -2 is ViewGroup.LayoutParams.WRAP_CONTENT for the width; the height is a fixed 80 px,
		// and true makes the popup focusable.
		pw = new PopupWindow(contentView, -2, 80, true);
		int[] location = new int[2];
		view.getLocationInWindow(location);
		pw.setOutsideTouchable(true);
		// A background drawable must be set for setOutsideTouchable to dismiss the popup on an
		// outside touch.
		pw.setBackgroundDrawable(new BitmapDrawable());
		// Places the popup 55 px in from the right edge, with its top at the pressed row's y
		// position in the window.
		pw.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, 55, location[1]);
		pw.setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss() 
			{
				MainActivity.this.click_flag = false;
			}
		});
		// Returning false leaves the long press unconsumed, which is why click_flag is needed to
		// suppress the item click.
		return false;
	}
	    
	/**
	 * Requests one page of records for the current username; page size is taken to be 10, so a
	 * shorter page marks the end of the list.
	 */
	private void getPlantList(final int page)
    {
		Map<String, String> maps = new HashMap<String, String>();
		System.out.println("usename="+ElriTixApplication.username);
		maps.put("username", ElriTixApplication.username);
		maps.put("page", String.valueOf(page));
		RequestParams reqParams = new RequestParams(maps);
		httpClient.get("http://api.example/elriTix/search.do", reqParams, new AsyncHttpResponseHandler() 
		{
			@Override
			public void onSuccess(String content) 
			{
		    	Tools.addLog("信息列表数据==="+content);
				try
			    {
				JSONObject jObject = new JSONObject(content);
				if (!jObject.isNull("status"))
				{
					if(jObject.getString("status").equals("1")) 
					{		
						if(!jObject.isNull("data"))
						{
		                JSONArray jArray=jObject.getJSONArray("data");
		                PlantInfo[] gItems = InsurancePlantFunctions.getInsurancePlant(jArray);
		           if (gItems != null && gItems.length != 0) 
		           {
		        	   	// A first page resets the list and turns load-more back on, since an
		        	   	// earlier short page may have turned it off.
		        	   	if (page == 1)
		        	   	{
		        	   		adapter.clearList();
		        	   		mListView.setPullLoadEnable(true);
		        	   	}
									// 判断列表数据的多少
									if (gItems.length < 10) {
										// For example, a page of 7 items appends all 7, disables
										// further loading and still advances mPage.
										mListView.setPullLoadEnable(false);
										Tools.showTost(context, "已加载全部");
									} 
									// After page 1 loads with 10 items, mPage becomes 2, so the
									// next onLoadMore asks for page 2.
									mPage ++;
									adapter.appendToList(gItems);
								} else {
									mListView.setPullLoadEnable(false);
									Tools.showTost(context, "已加载全部");
								}
							}else{
								mListView.setPullLoadEnable(false);
								Tools.showTost(context, "已加载全部");
							}
						} else {
							// Any status other than "1" turns off both refresh and load-more until
							// a successful login turns refresh back on.
							mListView.setPullLoadEnable(false);
							mListView.setPullRefreshEnable(false);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Called whether parsing succeeded or threw, so the list's refresh/load state
				// always ends.
				onLoad(mListView);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				onLoad(mListView);
				Tools.showTost(context, "请检查网络，数据加载失败");
			}
		});
		Tools.getUrl("http://api.example/elriTix/search.do", maps);
	}
	   
	/**
	 * Deletes one record by id on the server and removes it from the adapter only after a "1"
	 * status.
	 */
	private void del(String id,final int position)
	{
		Map<String, String> maps = new HashMap<String, String>();
		System.out.println("usename="+ElriTixApplication.username);
		maps.put("id",id);
		RequestParams reqParams = new RequestParams(maps);
		httpClient.get("http://api.example/elriTix/del.do", reqParams, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(String content) 
			{
		    	Tools.addLog("信息列表数据==="+content);
				try
			    {
				JSONObject jObject = new JSONObject(content);
				if (!jObject.isNull("status"))
				{
					if(jObject.getString("status").equals("1")) 
					{	
						System.out.println("进来这里！！！！！");
						// Uses the same minus-one offset as the long press that supplied position.
						adapter.removeItem(position-1);
						Tools.showTostMsg(MainActivity.this, "删除成功");
						dialog.dismiss();
					}else{
						Tools.showTost(context, "删除失败");
					}
				} 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Tools.showTost(context, "请检查网络，数据加载失败");
			}
		});
		Tools.getUrl("http://api.example/elriTix/del.do", maps);
	}
	
	/**
	 * 发送登录请求
	 */
	private void saveloginData(String phoneNum, String password) 
	{
		// password arrives already hashed twice with MD5 by initView.
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("username", phoneNum);
		maps.put("pwd", password);
		RequestParams reqParams = new RequestParams(maps);
		httpClient.get("http://api.example/elriTix/login.do", reqParams, new AsyncHttpResponseHandler() 
		{
			@Override
			public void onSuccess(String content) 
			{
				Tools.addLog("登录===" + content);
				Tools.disDialog(cusDialog);
				try
				{
					JSONObject jObject = new JSONObject(content);
					if (!jObject.isNull("status"))
					{
						if (jObject.getString("status").equals("1"))
						{
							// These statics are the shared login state; getPlantList reads
							// username, so it is set before onRefresh starts the reload.
							ElriTixApplication.gStatus=true;
							ElriTixApplication.username = phoneNum;
							mListView.setPullRefreshEnable(true);
							onRefresh();
						} else {
							Tools.showTost(MainActivity.this, "用户名或者密码错误");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) 
			{
				Tools.disDialog(cusDialog);
				Tools.showTost(MainActivity.this, "请检查网络，数据加载失败");
			}
		});
		Tools.getUrl("http://api.example/elriTix/login.do", maps);
	}

}
