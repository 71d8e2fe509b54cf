package com.elritix.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elritix.ElriTixApplication;
import com.elritix.R;
import com.elritix.util.Tools;
import com.elritix.utils.DensityUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 功能：调用相机来进行拍照
 * */
public class CaremaActivity extends BaseActivity implements View.OnClickListener {
	private Button btnUpload;
	/**
	 * Replaced by a timestamp name on each capture; every later step rebuilds the file path from
	 * this name.
	 */
	private String imgName = "20140214131414.jpg";
	private ImageView img;
	private TextView tvProgress, textview;
	private ProgressBar progressBar;
	private LinearLayout ll_carema, ll_progress;
	/**
	 * Appended to the external storage root to form the image directory.
	 */
	private static final String FILE_PATH = "/elritix/imgs";
	/**
	 * From the "from" extra: 0 gives a square 240 dip crop; 1, 2 or 3 give a 320 by 240 dip crop;
	 * any other value skips cropping.
	 */
	private int from = 0;
	/**
	 * Message what 1 carries an Integer percent for the progress bar; what 2 carries a result
	 * string that, if non-blank, is returned to the caller before finishing.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				int progress = (Integer) msg.obj;
				progressBar.setProgress(progress);
				tvProgress.setText(progress + "%");
				break;
			case 2:
				Tools.addLog("------" + msg.obj);
				if (msg.obj != null) {
					String str = msg.obj.toString().trim();
					// A blank result string is ignored and the screen stays open.
					if (!TextUtils.isEmpty(str)) {
						Tools.showTost(CaremaActivity.this, "上传成功");
						Intent mIntent = new Intent();
						mIntent.putExtra("resultData", str);
						CaremaActivity.this.setResult(RESULT_OK,
								mIntent);
                        finish();
					}
				}
				break;
			}
		}
	};
	private Socket socket = null;
	/**
	 * Set in onActivityResult on every successful return and read again when the crop result
	 * arrives.
	 */
	private Uri uri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		ElriTixApplication.getInstance().addActivity(this);
		if (savedInstanceState != null) {
			// Restores the name so a recreated instance looks for the file the camera actually
			// wrote, not the default name.
			imgName = savedInstanceState.getString("imgName", imgName);
		}
		initView();
		Bundle bundle = getIntent().getExtras();
		Tools.addLog("bundle===" + bundle);
		if (bundle != null) {
			from = bundle.getInt("from");
			Tools.addLog("from=====" + from);
		}

	}

	private void initView() {
		textview = (TextView) findViewById(R.id.tvtitle);
		textview.setText("拍照");
		findViewById(R.id.leftButton).setOnClickListener(this);
		findViewById(R.id.btn_bottom_right).setOnClickListener(this);
		findViewById(R.id.btn_bottom_left).setOnClickListener(this);
		btnUpload = (Button) findViewById(R.id.btn_upload);
		btnUpload.setOnClickListener(this);
		img = (ImageView) findViewById(R.id.camera_img);
		ll_carema = (LinearLayout) findViewById(R.id.ll_caremabottom);
		tvProgress = (TextView) findViewById(R.id.tv_progress);
		progressBar = (ProgressBar) findViewById(R.id.color_progressBar);
		ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_upload:
			// Shuts down both directions of any open socket, then switches the UI back to the
			// camera buttons.
			if (socket != null) {
				try {
					socket.shutdownOutput();
					socket.shutdownInput();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			btnUpload.setVisibility(View.GONE);
			ll_carema.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_bottom_left:
			// Capture is refused unless external storage is mounted, since the photo file lives
			// there.
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			if (!sdCardExist) {// 没有存储卡
				Tools.showTost(this, "照相请先插入sd卡");
				return;
			}
			// 开启照相机
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			Date date = new Date(System.currentTimeMillis());// 获取当前时间
			// The pattern yields 14 digits plus ".png", so two shots in the same second reuse one
			// name.
			imgName = format.format(date) + ".png";
			String dir = getDirectory();
			File dirFile = new File(dir);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			File file = new File(dir + "/" + imgName);
			try {
				// An existing file of the same name is replaced by a new empty one that the camera
				// then fills.
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();
				// 取得相片的URI
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// EXTRA_OUTPUT makes the camera write the full image into this file instead of
				// returning only a thumbnail.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				startActivityForResult(intent, 0);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_bottom_right:
			String filePath = getDirectory() + "/" + imgName;
			File f = new File(filePath);
			// Requires the preview as well as the file, and the preview is only set after a
			// successful crop.
			if (f.exists() && img.getDrawable() != null) {
				btnUpload.setVisibility(View.VISIBLE);
				ll_carema.setVisibility(View.GONE);
				// 拍照结束之后将图片传到上个界面
				Intent mIntent = new Intent();
				mIntent.putExtra("resultData", "file://"
						+ filePath);
				CaremaActivity.this.setResult(RESULT_OK, mIntent);
                finish();
			} else {
				Tools.showTost(this, "图片不存在");
			}
			break;
		case R.id.leftButton:
			finish();
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("imgName", imgName);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture or crop leaves everything as it was.
		if (resultCode != RESULT_OK) {
			return;
		}
		String sdDir = Environment.getExternalStorageDirectory().toString();
		// Builds the same path as getDirectory, but without the mount check.
		File file = new File(sdDir + FILE_PATH, imgName);
		uri = Uri.fromFile(file);
		if (requestCode == 0) {
			if (from == 0) {
				int width = DensityUtil.dip2px(this,
						240.0F);
				int height = DensityUtil.dip2px(this,
						240.0F);
				// Width and height come from 240 dip converted by DensityUtil.dip2px.
				startPhotoZoom(uri, 1, 1, width, height);
			} else if (from == 1
					|| from == 2
					|| from == 3) {
				int width = DensityUtil.dip2px(this,
						320.0F);
				int height = DensityUtil.dip2px(this,
						240.0F);
				// The crop box size comes from 320 by 240 dip converted the same way.
				startPhotoZoom(uri, 2, 1, width, height);
				Tools.addLog("图片宽高====" + width + "---" + height);
			}
		} else if (requestCode == 3) {
			Tools.addLog("进来了这里吗？？？？？？");
			// 图片裁剪完成
			if (uri != null) {
				System.out.println("uri=" + uri);
				// The crop wrote back to the same uri, so decoding it yields the cropped image.
				Bitmap bm = this.decodeUriAsBitmap(uri);
				if (bm != null) {
					img.setImageBitmap(bm);
				}
			}
		}
	}

	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			// Any exception while loading gives null, and the caller then leaves the preview
			// unchanged.
			bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(),
					uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			bitmap = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public void startPhotoZoom(Uri uri, int aspectX, int aspectY, int width,
			int height) {
		// Request code 3 links this crop to the second branch of onActivityResult.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// 宽高的比例
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", 1);
		// 期望裁剪图片的大小
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);

		intent.putExtra("scale", true);
		// Output goes to the input uri, overwriting the captured photo with the cropped one.
		intent.putExtra("output", uri);
		// false:不通过data返回图片，裁剪结果写入output
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, 3);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ElriTixApplication.getInstance().removeActivity(this);
	}

	/**
	 * 功能：得到文件的目录
	 * 
	 * @return String
	 */
	private String getDirectory() {
		// With storage unmounted, getSDPath returns "", so the result becomes just
		// "/elritix/imgs".
		return getSDPath() + FILE_PATH;
	}

	/**
	 * 获得sd卡路径
	 * 
	 * @return SDPath
	 */
	private String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取根目录
		}
		return sdDir != null ? sdDir.toString() : "";
	}
}
