/*
 * Screen for adding, editing or viewing one project record: name, address, brief, plant name,
 * mark, auto-watering flag and photo. The "flag" extra and a parcelable record choose the mode.
 * onCreate reads the extras and initView fills or locks the fields, and onClick handles every tap,
 * including those inside the photo menu, condition popup and watering dialog, which share the
 * popupWindow and dialog fields. A picked or shot photo path goes through onActivityResult into
 * picPath, then a handler message triggers toUploadFile; saveData later sends only the file-name
 * part of picPath. Saving and watering send GET requests through BaseActivity's httpClient and
 * close the screen when the JSON status is "1".
 */
package com.elritix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elritix.ElriTixApplication;
import com.elritix.R;
import com.elritix.adapter.domain.PlantInfo;
import com.elritix.util.Tools;
import com.elritix.utils.http.AsyncHttp;
import com.elritix.utils.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.util.MyUoloadFile;
import com.util.UploadUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class UserActivity extends BaseActivity implements View.OnClickListener,UploadUtil.OnUploadProcessListener {
	/**
	 * Shows the project photo: the stored image loaded from url, or the local file after a
	 * successful upload.
	 */
	private ImageView headImg;// 图片
	private TextView textview;
	private RelativeLayout rl_detil;
	private Button btn_carema, btn_picture, btn_cancel, btn_water;// 菜单中的按钮
	private View water_popupWindowView;

	/**
	 * Remote photo address of the record being edited; it stays empty in add mode, so the enlarge
	 * button does nothing there.
	 */
	private String url = "";
	/**
	 * Owner of the shown project, falling back to the logged-in user when the extra is absent or
	 * empty; isUpdateUser compares it to decide whether photo actions are allowed.
	 */
	private String username = "";
	/**
	 * Record id, copied from change_Info when flag is nonzero and sent as "Id" by water().
	 */
	private String id;

	private EditText et_name, et_addr, et_intro, et_plant_name, et_mark;
	private CheckBox cb_auto_water;
	private EditText et_water_time;

	// 当前界面不能修改时，标志位
	private Boolean click_flag = true;

	/**
	 * Record passed in by the caller; when it is null, onCreate forces flag to 0, so edit and
	 * detail code never reads a null record.
	 */
	private PlantInfo change_Info;

	private Bitmap bmp;

	/**
	 * Holds whichever popup was built last, either the photo menu or the condition view; each open
	 * replaces it, so Tools.hidePopWindow acts on the most recent one.
	 */
	private PopupWindow popupWindow;// 菜单窗口
	/**
	 * Watering dialog, kept so rightButton can skip opening a second one and tv_cancle can dismiss
	 * it.
	 */
	private AlertDialog dialog;

	private ProgressDialog m_pDialog;

	private ImageLoader mImageLoader;

	private static final String IMAGE_FILE_NAME = "header.jpg";

	private ProgressDialog progressDialog;

	private boolean isAdd;

	/* 请求识别码 */
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int IMAGE_REQUEST_CODE = 0;
	/**
	 * resizeImage asks the crop activity for a 150x150 square under this code.
	 */
	private static final int RESIZE_REQUEST_CODE = 2;

	public static final int TO_SELECT_PHOTO = 3;

	public static final int CONSULT_DOC_PICTURE = 4;

	private static final String TAG = "uploadImage";

	/**
	 * Local file path of the chosen photo, set from a gallery pick or a camera shot; null until
	 * one is chosen, which makes saveData send an empty photo name.
	 */
	private String picPath = null; // 选择图片的路径

	/**
	 * Codes for handler messages, a separate channel from the activity request codes above, so
	 * equal values such as 1 and 4 do not clash.
	 */
	protected static final int TO_UPLOAD_FILE = 1;
	protected static final int UPLOAD_FILE_DONE = 2; // 上传文件完成
	private static final int UPLOAD_INIT_PROCESS = 4;
	private static final int UPLOAD_IN_PROCESS = 5;

	/**
	 * Target of upload(), which posts the Base64 photo here.
	 */
	private static String requestURL = "http://server.example/elriTix/send.do";
	/**
	 * Passed as the local file name from showResizeImage to upload(), which hands it to saveImg.
	 */
	private String photoPath;
	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper and
	 * toUploadFile runs there; the progress messages are received but nothing is shown for them.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case TO_UPLOAD_FILE:
				toUploadFile();
				break;
			case UPLOAD_IN_PROCESS:
				break;
			case UPLOAD_INIT_PROCESS:
				break;

			case UPLOAD_FILE_DONE:
				// Built from arg1 as the response code, obj as the message and UploadUtil's
				// request time in seconds, and only written to standard output.
				String result = "响应码：" + msg.arg1 + "\n响应信息：" + msg.obj + "\n耗时："
						+ UploadUtil.getRequestTime() + "秒";
				System.out.println("result=======" + result);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Mode of the screen: 0 adds a new project, 1 edits change_Info, and any other nonzero value
	 * shows it read-only.
	 */
	private int flag = 0;

	/**
	 * Registers with the application's activity list, which onDestroy undoes, then reads the
	 * extras before initView because initView branches on flag and change_Info.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		ElriTixApplication.getInstance().addActivity(this);

		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			username = bundle.getString("username");
			flag = bundle.getInt("flag");
			change_Info = bundle.getParcelable("change_info");
			// For example, extras with flag 2 but no "change_info" parcel open the screen in add
			// mode.
			if (null == change_Info) {
				flag = 0;
			}
		}
		Tools.addLog("------" + username);
		// 如果用户名为空，默认为登录用户
		if (TextUtils.isEmpty(username)) {
			username = ElriTixApplication.username;
		}
		Tools.addLog("----22--" + username);
		initView();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	private void initView() {

		textview = (TextView) findViewById(R.id.tvtitle);
		textview.setText("添加项目");

		findViewById(R.id.leftButton).setOnClickListener(this);

		headImg = (ImageView) findViewById(R.id.iv_userhead);
		headImg.setOnClickListener(this);

		et_name = (EditText) findViewById(R.id.et_name);
		et_addr = (EditText) findViewById(R.id.et_addr);
		et_intro = (EditText) findViewById(R.id.et_intro);
		et_plant_name = (EditText) findViewById(R.id.et_plant_name);
		et_mark = (EditText) findViewById(R.id.et_mark);
		TextView tv_humidity = (TextView) findViewById(R.id.tv_humidity);
		cb_auto_water = (CheckBox) findViewById(R.id.cbautowater);
		rl_detil = (RelativeLayout) findViewById(R.id.rl_detil);
		rl_detil.setOnClickListener(this);
		findViewById(R.id.ll_head).setOnClickListener(this);

		Button btn_sure = (Button) findViewById(R.id.btn_bottom);
		btn_water = (Button) findViewById(R.id.rightButton);

		btn_water.setOnClickListener(this);

		btn_sure.setText("保存");
		btn_sure.setOnClickListener(this);

		// Add mode is the default: the details row is not clickable and the title reads "添加项目".
		rl_detil.setClickable(false);
		// Any nonzero flag makes the details row open the condition popup and fills the fields
		// from the record.
		if (0 != flag) {

			rl_detil.setClickable(true);
			if (null != change_Info) {
				et_name.setText(change_Info.getName());
				et_addr.setText(change_Info.getAddr());
				et_intro.setText(change_Info.getBrife());
				et_plant_name.setText(change_Info.getplant_name());
				et_mark.setText(change_Info.getMark());
				tv_humidity.setText(change_Info.getHumidity());
				url = change_Info.getUrl();

				// The image loads asynchronously; on success it goes into headImg, and on failure
				// a toast appears while the fields stay filled.
				ImageLoader.getInstance().loadImage(change_Info.getUrl(),
						new SimpleImageLoadingListener() {
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								headImg.setImageBitmap(loadedImage);
							};

							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								Toast.makeText(UserActivity.this, "图片加载失败", Toast.LENGTH_LONG)
										.show();
							};
						});
			}
			String auto_water = change_Info.getFlag();
			id = change_Info.getId();

			// Only the exact string "1" ticks the auto-watering box; any other value leaves it
			// unticked.
			if (auto_water.equals("1")) {
				cb_auto_water.setChecked(true);
			}
			// flag为1时可修改，否则只能查看详情
			if (flag == 1) {
				textview.setText("修改项目");
			} else {

				textview.setText("项目详情");
				// Blocks the photo menu from a tap on the head image; the ll_head row still checks
				// only isUpdateUser.
				click_flag = false;

				TextView tv_name = (TextView) findViewById(R.id.tv_name);
				TextView tv_addr = (TextView) findViewById(R.id.tv_addr);
				TextView tv_intro = (TextView) findViewById(R.id.tv_intro);
				TextView tv_plant_name = (TextView) findViewById(R.id.tv_plant_name);
				TextView tv_mark = (TextView) findViewById(R.id.tv_mark);

				// Read-only mode swaps each EditText for a TextView with the same content.
				tv_name.setVisibility(View.VISIBLE);
				tv_addr.setVisibility(View.VISIBLE);
				tv_intro.setVisibility(View.VISIBLE);
				tv_plant_name.setVisibility(View.VISIBLE);
				tv_mark.setVisibility(View.VISIBLE);
				
				
				// In read-only mode the manual watering button appears only when auto-watering is
				// not "1".
				if(!auto_water.equals("1")){
					
					btn_water.setVisibility(View.VISIBLE);
					
				}
				
				
				
				et_name.setVisibility(View.GONE);
				et_addr.setVisibility(View.GONE);
				et_intro.setVisibility(View.GONE);
				et_plant_name.setVisibility(View.GONE);
				et_mark.setVisibility(View.GONE);

				tv_name.setText(change_Info.getName());
				tv_addr.setText(change_Info.getAddr());
				tv_intro.setText(change_Info.getBrife());
				tv_plant_name.setText(change_Info.getplant_name());
				tv_mark.setText(change_Info.getMark());

				cb_auto_water.setClickable(false);
				// Hiding the save bar keeps read-only mode from submitting.
				findViewById(R.id.ll_sure).setVisibility(View.GONE);

			}
		}

		progressDialog = new ProgressDialog(this);

	}

	/**
	 * One dispatcher for the screen and for the views inside the popups and dialog, since each of
	 * them registers this activity as its listener.
	 */
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.ll_head:

			// 必须是登录用户并且菜单未弹出
			if (isUpdateUser()) {
				// A new menu is built only when none is showing, so repeated taps do not stack
				// windows.
				if (null == popupWindow || !popupWindow.isShowing()) {
					initPopuptWindow();
					popupWindow.showAtLocation((View) findViewById(R.id.ll_head),
							Gravity.BOTTOM, 0, 0);
					popupWindow.update();
				}

			}

			break;

		case R.id.iv_userhead:

			// 必须是登录用户、当前界面可修改并且菜单未弹出
			if (isUpdateUser() && click_flag) {
				if (null == popupWindow || !popupWindow.isShowing()) {
					initPopuptWindow();
					popupWindow.showAtLocation((View) findViewById(R.id.ll_head),
							Gravity.BOTTOM, 0, 0);
					popupWindow.update();
				}

			}

			break;

		case R.id.rl_detil:

			// Rebuilt on every tap from change_Info; the row is clickable only when flag is
			// nonzero, and then onCreate has made sure the record is non-null.
			pointPopuptWindow();

			popupWindow.showAtLocation((View) findViewById(R.id.ll_head),
					Gravity.CENTER, 0, 0);

			popupWindow.update();
			break;
		case R.id.btn_bottom:
			String name = et_name.getText().toString();
			// TextUtils.isEmpty already covers both null and "", so any blank name stops the save
			// with a toast.
			if (TextUtils.isEmpty(name) || name == null) {

				Tools.showTost(this, "项目名称不能为空！！");
			} else {
				saveData();
			}
			break;

		case R.id.btn_bigger:
			Bundle urlBd = new Bundle();
			urlBd.putString("url", url);
			// The full-size viewer opens only when a remote url is known, so a photo picked in
			// this session is not enlarged here.
			if (!TextUtils.isEmpty(url)) {
				Tools.openActivity(this, ImageShower.class, urlBd);
			}
			break;
		case R.id.btn_carema:

			if (isUpdateUser()) {
				Tools.hidePopWindow(popupWindow);

				// The camera writes the full image to the fixed file from getImageUri, and
				// onActivityResult later reads the same path back.
				if (isSdcardExisting()) {
					Intent cameraIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							getImageUri());
					cameraIntent
							.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
					startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
				} else {
					Toast.makeText(v.getContext(), "请插入sd卡", Toast.LENGTH_LONG)
							.show();
				}
			}

			break;

		// 相册
		case R.id.btn_picture:

			if (isUpdateUser()) {
				Tools.hidePopWindow(popupWindow);

				// Gallery pick restricted to images; its result arrives under CONSULT_DOC_PICTURE.
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(intent, CONSULT_DOC_PICTURE);

			}

			break;

		case R.id.cancel_btn:
			Tools.hidePopWindow(popupWindow);
			break;

		case R.id.tv_back:
			Tools.hidePopWindow(popupWindow);
			break;

		case R.id.leftButton:
			finish();
			break;

		case R.id.rightButton:
			// 浇水时
			if (null != dialog && dialog.isShowing()) {

			} else {
				showPopuptWindow();
			}

			break;
		case R.id.tv_sure:

			// et_water_time exists here because tv_sure gets a listener only in showPopuptWindow;
			// an empty duration shows a toast and leaves the dialog open.
			String water_time = et_water_time.getText().toString();
			if (TextUtils.isEmpty(water_time)) {
				Tools.showTost(context, "请填写浇水持续时间");
				return;
			} else {

				water(water_time);

			}

			break;
		case R.id.tv_cancle:
			dialog.dismiss();
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ElriTixApplication.getInstance().removeActivity(this);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Gallery picks and camera shots are handled here. doPhoto returns null when the intent or
		// its Uri is missing, and in that case no upload is queued. A shot uploads the camera's file.
		if (requestCode == CONSULT_DOC_PICTURE) {
			// resultCode is not checked here; when a cancelled pick comes back with null data,
			// doPhoto and this branch each show a toast.
			picPath = doPhoto(data);
			if (picPath == null) {
				Toast.makeText(this, "上传的文件路径出错", Toast.LENGTH_LONG).show();
				return;
			}

			// The upload is queued as a handler message, so it runs on the main thread in a later
			// loop pass after this callback returns.
			handler.sendEmptyMessage(TO_UPLOAD_FILE);
		} else if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK) {
			// A camera result counts only with RESULT_OK, and its path is the fixed output file,
			// not anything carried in data.
			picPath = getImageUri().getPath();
			handler.sendEmptyMessage(TO_UPLOAD_FILE);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	public void resizeImage(Uri uri) {
		// Asks for a 1:1 crop scaled to 150x150 and returned inline as the "data" extra, which
		// showResizeImage reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, RESIZE_REQUEST_CODE);
	}

	/**
	 * 检查是否存在SDCard
	 * 
	 * @return
	 */
	private boolean isSdcardExisting() {
		// Only MEDIA_MOUNTED counts as present, so read-only or unmounted storage disables the
		// camera option.
		final String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/** 保存在本地 */
	private Uri getImageUri() {
		// Always the same file under the external storage root, so each new shot overwrites the
		// previous one.
		return Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
				IMAGE_FILE_NAME));
	}

	@SuppressWarnings("deprecation")
	private void showResizeImage(Intent data) {

		// Takes the cropped bitmap from the "data" extra and uploads it; without extras nothing
		// happens.
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			upload(photo, photoPath);
		}

	}

	@Override
	public void onUploadProcess(int uploadSize) {

		// Forwards the byte count through the handler so the report lands on the main thread
		// whatever thread UploadUtil calls from.
		Message msg = Message.obtain();
		msg.what = UPLOAD_IN_PROCESS;
		msg.arg1 = uploadSize;
		handler.sendMessage(msg);
	}

	@Override
	public void onUploadDone(int responseCode, String message) {

	}

	@Override
	public void initUpload(int fileSize) {

		Message msg = Message.obtain();
		msg.what = UPLOAD_INIT_PROCESS;
		msg.arg1 = fileSize;
		handler.sendMessage(msg);
	}

	/**
	 * Success depends only on MyUoloadFile.uploadFile returning "1"; then the local file is
	 * decoded and shown in headImg, and any other result shows "连接失败".
	 */
	private void toUploadFile() {
		progressDialog.setMessage("正在上传文件...");

		UploadUtil uploadUtil = UploadUtil.getInstance();
		uploadUtil.setOnUploadProcessListener(this); // 设置监听器监听上传状态
		Map<String, String> params = new HashMap<String, String>();
		params.put("orderId", "11111");

		// picPath has just been set non-null by onActivityResult before this message was sent.
		File file = new File(picPath);

		if (MyUoloadFile.uploadFile(file).equals("1")) {
			Tools.showTostMsg(context, "上传成功");
			Bitmap bm = BitmapFactory.decodeFile(picPath);
			headImg.setImageBitmap(bm);

		} else {
			Tools.showTostMsg(context, "连接失败");
		}
	}

	/**
	 * Turns a Uri into a file path: null for a null Uri, getPath for no scheme or a file scheme,
	 * the DATA column of the first row for a content scheme, and null for any other scheme.
	 */
	private String getRealFilePath(final Context context, final Uri uri) {

		if (null == uri) {
			return null;
		}

		final String scheme = uri.getScheme();
		String data = null;

		if (scheme == null) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {

			data = uri.getPath();

		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {

			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { ImageColumns.DATA }, null, null, null);
			if (null != cursor) {

				if (cursor.moveToFirst()) {

					int index = cursor.getColumnIndex(ImageColumns.DATA);
					// getColumnIndex gives -1 when the column is absent, and then the result stays
					// null.
					if (index > -1) {
						data = cursor.getString(index);

					}
				}

				cursor.close();
			}
		}

		return data;
	}

	public void saveImg(Bitmap bitmap, String name) {
		// getDir creates or returns the private app directory for "image", so the file is not
		// visible to other apps.
		File file = getDir("image", Activity.MODE_PRIVATE);

		file.mkdirs();// 创建文件夹

		FileOutputStream fos = null;

		try {
			// For example, a name "a.png" becomes the canonical directory path plus "/a.png"; a
			// null name ends up as the literal text "null".
			String fileName = file.getCanonicalPath() + File.separator + name;

			fos = new FileOutputStream(fileName);
			// PNG ignores the quality value but keeps the bitmap lossless; errors are only
			// printed, and the stream is still flushed and closed in finally.
			bitmap.compress(CompressFormat.PNG, 100, fos);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 弹出修改上传头像菜单弹出窗口
	 */
	protected void initPopuptWindow() {

		// Inflated fresh on each call; camera, gallery, cancel and enlarge buttons all route back
		// to onClick.
		View popupWindowView = getLayoutInflater().inflate(
				R.layout.invoice_pop_layout, null, false);

		// 相机
		btn_carema = (Button) popupWindowView.findViewById(R.id.btn_carema);
		btn_carema.setOnClickListener(this);
		// 取消按钮
		btn_cancel = (Button) popupWindowView.findViewById(R.id.cancel_btn);
		btn_cancel.setOnClickListener(this);
		// 相册
		btn_picture = (Button) popupWindowView.findViewById(R.id.btn_picture);
		btn_picture.setOnClickListener(this);
		Button btn_bigger = (Button) popupWindowView
				.findViewById(R.id.btn_bigger);
		btn_bigger.setOnClickListener(this);

		// 创建PopupWindow实例,MATCH_PARENT,WRAP_CONTENT分别是宽度和高度
		popupWindow = new PopupWindow(popupWindowView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// 动画效果
		popupWindow.setAnimationStyle(R.style.PopupAnimation);

		popupWindow.setOutsideTouchable(true);

	}

	/**
	 * 点击查看具体查看页面
	 */
	protected void pointPopuptWindow() {

		View popupWindowView = getLayoutInflater().inflate(
				R.layout.pw_plantcondition, null, false);

		TextView tv_A = (TextView) popupWindowView
				.findViewById(R.id.tv_monitoring_A);
		TextView tv_B = (TextView) popupWindowView
				.findViewById(R.id.tv_monitoring_B);
		TextView tv_C = (TextView) popupWindowView
				.findViewById(R.id.tv_monitoring_C);
		TextView tv_D = (TextView) popupWindowView
				.findViewById(R.id.tv_monitoring_D);

		// Each sensor condition "1" reads as dry (干燥) and any other value as moist (湿润); for
		// example A="1", B="0" shows A dry and B moist.
		if (change_Info.getCondition_A().equals("1")) {
			tv_A.setText("干燥");
		} else {
			tv_A.setText("湿润");
		}
		if (change_Info.getCondition_B().equals("1")) {
			tv_B.setText("干燥");
		} else {
			tv_B.setText("湿润");
		}

		if (change_Info.getCondition_C().equals("1")) {
			tv_C.setText("干燥");
		} else {
			tv_C.setText("湿润");
		}
		if (change_Info.getCondition_D().equals("1")) {
			tv_D.setText("干燥");
		} else {
			tv_D.setText("湿润");
		}

		// tv_back is the only control this popup wires, and it closes the popup through
		// hidePopWindow.
		popupWindowView.findViewById(R.id.tv_back).setOnClickListener(this);

		// 创建PopupWindow实例,宽度和高度均为WRAP_CONTENT
		popupWindow = new PopupWindow(popupWindowView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);

		popupWindow.setOutsideTouchable(true);

	}

	/**
	 * 弹出浇水时间对话框
	 */
	protected void showPopuptWindow() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// A new view and a new et_water_time are made on every open, so onClick always reads the
		// field of the dialog currently shown.
		water_popupWindowView = getLayoutInflater().inflate(
				R.layout.water_pop_layout, null, false);
		builder.setView(water_popupWindowView);

		et_water_time = (EditText) water_popupWindowView
				.findViewById(R.id.et_water_time);

		TextView tv_sure = (TextView) water_popupWindowView
				.findViewById(R.id.tv_sure);
		TextView tv_cancle = (TextView) water_popupWindowView
				.findViewById(R.id.tv_cancle);
		tv_cancle.setOnClickListener(this);
		tv_sure.setOnClickListener(this);

		dialog = builder.create();

		dialog.show();

	}

	/**
	 * Compresses the bitmap to JPEG at quality 100 in memory, Base64-encodes it (DEFAULT mode
	 * wraps lines) and posts it as the "photo" form field.
	 */
	public void upload(final Bitmap bitmap, final String name) {
		m_pDialog = new ProgressDialog(this);

		m_pDialog.setMessage("图片上传中...");
		m_pDialog.setIndeterminate(false);
		m_pDialog.setCancelable(true);
		m_pDialog.show();
		try {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			byte[] byteArray = out.toByteArray();
			byteArray = Base64.encode(byteArray, Base64.DEFAULT);
			// Base64 output is plain ASCII, so the default charset decodes it unchanged.
			String picture = new String(byteArray);
			RequestParams params = new RequestParams();
			params.put("photo", picture);

			AsyncHttp.post(context, requestURL, params,
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String responseBody) {
							System.out.println("成功statusCode------"
									+ statusCode);
							// On success the bitmap becomes the view's background and is also
							// saved locally under name.
							Drawable drawable = new BitmapDrawable(bitmap);
							headImg.setBackgroundDrawable(drawable);
							saveImg(bitmap, name);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseBody, Throwable e) {
							System.out.println("失败statusCode------"
									+ statusCode);
							Toast.makeText(UserActivity.this, "连接失败", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFinish() {
							// onFinish dismisses the progress dialog after both success and
							// failure.
							m_pDialog.dismiss();
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 保存数据至网络服务器
	 */
	private void saveData() {

		// Collects the form into query parameters; the owner sent is always the logged-in user,
		// not the username field.
		String name = et_name.getText().toString();
		String Water_flag = "0";
		String photoName = "";

		// 图片
		if (null != picPath) {

			// The substring keeps the slash, so "/sdcard/DCIM/a.jpg" becomes "/a.jpg"; editing
			// without choosing a new photo sends "".
			int i = picPath.lastIndexOf("/");
			photoName = picPath.substring(i);
		}

		// dealStatus is "1" when auto-watering is ticked and "0" otherwise.
		if (cb_auto_water.isChecked()) {
			Water_flag = "1";
		}
		String addr = et_addr.getText().toString();
		String intro = et_intro.getText().toString();
		String plant_name = et_plant_name.getText().toString();
		String mark = et_mark.getText().toString();

		Map<String, String> maps = new HashMap<String, String>();
		maps.put("username", ElriTixApplication.username);
		maps.put("projectName", name);
		maps.put("address", addr);
		maps.put("brief", intro);
		maps.put("plantName", plant_name);
		maps.put("photo", photoName);
		maps.put("mark", mark);
		maps.put("dealStatus", Water_flag);

		String http = "add.do";
		// 修改项目

		if (flag == 1) {

			http = "modifyproject.do";

			maps.put("id", change_Info.getId());
		}

		com.elritix.utils.http.RequestParams reqParams = new com.elritix.utils.http.RequestParams(
				maps);

		// 保存项目
		httpClient.get("http://server.example/elriTix/" + http, reqParams,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						Tools.disDialog(cusDialog);
						Tools.addLog("智能匹配===" + content);
						try {
							JSONObject jObject = new JSONObject(content);
							// The screen closes only when the response status is "1". Other
							// statuses and parse errors leave it open with no message; a network
							// failure shows one.
							if (!jObject.isNull("status")) {
								if (jObject.getString("status").equals("1")) {
									Tools.showTost(context, "保存成功");
									finish();
								}

							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(Throwable error, String content) {
						Tools.disDialog(cusDialog);
						Tools.showTost(context, "请检查网络，数据加载失败");
					}
				});

		Tools.getUrl("http://server.example/elriTix/" + http, maps);

	}

	/**
	 * 浇水操作
	 * 
	 * @param waterTime
	 */
	private void water(String waterTime) {

		// The duration is sent as typed, checked only for non-emptiness; the id key here is "Id",
		// unlike "id" in saveData.
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("username", ElriTixApplication.username);
		maps.put("waterTime", waterTime);
		maps.put("Id", id);

		com.elritix.utils.http.RequestParams reqParams = new com.elritix.utils.http.RequestParams(
				maps);

		// 浇水操作
		httpClient.get("http://server.example/elriTix/watering.do", reqParams,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						Tools.disDialog(cusDialog);
						Tools.addLog("智能匹配===" + content);
						try {
							JSONObject jObject = new JSONObject(content);
							if (!jObject.isNull("status")) {
								// A status of "1" shows a toast and finishes the whole activity,
								// which closes the dialog with it.
								if (jObject.getString("status").equals("1")) {
									Tools.showTost(context, "正在浇水中。。。");
									finish();
								}

							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(Throwable error, String content) {
						Tools.disDialog(cusDialog);
						Tools.showTost(context, "请检查网络，数据加载失败");
					}
				});

		Tools.getUrl("http://server.example/elriTix/watering.do", maps);

	}

	/**
	 * 判断是否可以修改上传头像
	 * 
	 * @return
	 */
	private boolean isUpdateUser() {

		// Gates every photo action: it is true only when the shown project belongs to the
		// logged-in user.
		return username.equals(ElriTixApplication.username);

	}

	/**
	 * Reads the MediaStore DATA column for the picked Uri, stores it in picPath and returns it; a
	 * null intent or Uri shows a toast and returns null.
	 */
	private String doPhoto(Intent data) {

		String imagePath = null;
		if (data == null) {
			Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();

		} else {
			Uri photoUri = data.getData();
			if (photoUri == null) {

				Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
			} else {

				String[] projection = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(photoUri, projection, null, null, null);
				if (cursor != null) {
					int columnIndex = cursor
							.getColumnIndexOrThrow(projection[0]);
					cursor.moveToFirst();
					picPath = cursor.getString(columnIndex);

					cursor.close();

				}
				Log.i(TAG, "imagePath = " + picPath);

				// Only .png, .PNG, .jpg and .JPG pass quietly; for example "a.jpeg" shows a
				// warning toast but its path is still returned and uploaded.
				if (picPath == null
						|| !picPath.endsWith(".png") && !picPath.endsWith(".PNG")
								&& !picPath.endsWith(".jpg") && !picPath
								.endsWith(".JPG")) {
					Toast.makeText(this, "选择图片文件不正确", Toast.LENGTH_LONG).show();
				}
				imagePath = picPath;
			}
		}

		return imagePath;
	}
}
