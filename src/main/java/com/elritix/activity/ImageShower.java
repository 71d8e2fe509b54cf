/*
 * Shows one image full screen from the url extra through the shared Universal Image Loader, and
 * closes on a tap.
 */
package com.elritix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.elritix.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 查看大图
 */
public class ImageShower extends BaseActivity {
	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageshower);

		// Stays empty when the extra is missing, so the loader is given an empty address.
		String url = "";
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("url")) {
			url = bundle.getString("url");
		}

		imageView = (ImageView) findViewById(R.id.imageview);
		// Tapping anywhere on the image returns to the previous screen.
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ImageLoader.getInstance().displayImage(url, imageView);
	}
}
