/*
 * Shows a list of PlantInfo rows, each with a name and a picture loaded from its URL through
 * Universal Image Loader, using the options built once in the constructor. getView reuses recycled
 * row views through a ViewHolder kept as the view's tag. Separately, download fetches raw image
 * bytes with AsyncHttp, decodes them through readBitmap(byte[]) downsampled against MainActivity's
 * window size, shows the result in the given ImageView and hands it to saveImg. saveImg writes a
 * PNG into the app's private image directory under the name held in photoName, so that field must
 * be set before each call, as the success callback does.
 */
package com.elritix.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elritix.R;
import com.elritix.activity.MainActivity;
import com.elritix.adapter.domain.PlantInfo;
import com.elritix.utils.http.AsyncHttp;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;

public class PlantListAdapter extends ArrayListAdapter<PlantInfo> {
	/**
	 * Built once per adapter and passed to every displayImage call made from getView.
	 */
	private DisplayImageOptions options;
	public PlantListAdapter(Activity context) {
		super(context);
	 	// Shows the plant drawable while loading, for an empty URI and on failure, caches in
	 	// memory and on disc, and draws the picture with corners rounded by 5 pixels.
	 	options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.plant)	
		.showImageForEmptyUri(R.drawable.plant)
		.showImageOnFail(R.drawable.plant)
		.cacheInMemory()
		.cacheOnDisc()
		.displayer(new RoundedBitmapDisplayer(5))
		.build();
 	}
     
	class ViewHolder {
		TextView nameTxt;		
		ImageView img;
	}

	/**
	 * Inflates a row only when no recycled view is supplied; otherwise the ViewHolder from the tag
	 * saves repeated findViewById lookups.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;
		if (view == null) {
			view = mContext.getLayoutInflater().inflate(
					R.layout.adapter_plantinfo_item, null);
			holder = new ViewHolder();
			holder.nameTxt = (TextView) view
					.findViewById(R.id.tv_project_name);
			holder.img = (ImageView) view.findViewById(R.id.iv_plant_pictrue);
			// Stored as the tag so the else branch can recover the holder from a recycled view.
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		PlantInfo info = mList.get(position);
		if (info != null) {
			String name = info.getName();
			String url = info.getUrl();
			holder.nameTxt.setText(name);
			// The default drawable is set on the empty-URL path because a recycled ImageView would
			// otherwise keep showing the previous row's picture.
			if (!TextUtils.isEmpty(url)) {
				 ImageLoader.getInstance().displayImage(url, holder.img,options);
 
			} else {
				holder.img.setImageResource(R.drawable.plant);
			}
		}

		return view;

	} 
 
 
	//只接受图片路径 
		public Bitmap readBitmap(String src) { 
		        // Decodes in two passes: first only the bounds to learn the size, then the pixels
		        // with a sample size chosen from that size.
		        BitmapFactory.Options options = new BitmapFactory.Options(); 
		        options.inJustDecodeBounds = true; 
		        BitmapFactory.decodeFile(src,options); 
		   
		        int imageWidth=options.outWidth; 
		        int imageHeight=options.outHeight; 
		   
		        System.out.println("图片宽 :"+imageWidth); 
		        System.out.println("图片高 :"+imageHeight); 
		   
		        // Integer division against the window size: a 2000x1000 image on a 720x1280 window
		        // gives scaleX 2 and scaleY 0, so scale 2; an image smaller than the window both
		        // ways gives 0 and 0 and keeps scale 1.
		        int scaleX=imageWidth/MainActivity.windowWidth; 
		        int scaleY=imageHeight/MainActivity.windowHeight; 
		        int scale=1; 
		   
		        if(scaleX>=scaleY&&scaleX>=1){ 
		            System.out.println("按宽比例缩放"); 
		            scale=scaleX; 
		   
		        }else if(scaleY>=scaleX&&scaleY>=1){ 
		            System.out.println("按高比例缩放"); 
		             scale=scaleY; 
		        } 
		        System.out.println("缩放比例："+scale); 
		   
		        options.inJustDecodeBounds = false; 
		        // The decoder rounds inSampleSize down to a power of two, so a scale of 3 decodes
		        // at half size.
		        options.inSampleSize = scale; 
		   
		        Bitmap img = BitmapFactory.decodeFile(src, options);
		   
		       return img; 
		    }  	



		/**
		 * The request is asynchronous. The catch covers only starting it; the callbacks run later,
		 * outside it. On success the image goes into im and is also written to disk under the url's
		 * file name.
		 */
		public void download(final String urlString, final ImageView im) {
			 try {
			 
		    	AsyncHttp.get(urlString, new BinaryHttpResponseHandler() {
						
		    		 @Override 
		    		 public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
		    		
		    			 Toast.makeText(mContext, "图片下载失败或图片不存在------statusCode=="+statusCode, Toast.LENGTH_SHORT).show();
		    		 }
		    		 
		    		 @Override
		    		 public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
		    			 Toast.makeText(mContext, "图片下载成功", Toast.LENGTH_SHORT).show();
		    		
		    			 // Decodes the received bytes downsampled to the window size; an empty
		    			 // body yields null.
		    			 Bitmap bt=readBitmap(binaryData);
		    			 Drawable drawable =new BitmapDrawable(bt);  
		    	        im.setImageDrawable(drawable);
		    	        // The file name is the text after the last slash, so a/b/c.png gives
		    	        // c.png, and a URL with no slash is used whole; it must be set before
		    	        // saveImg, which reads it.
		    	        photoName = urlString.substring(urlString.lastIndexOf("/") + 1);
		    	        saveImg(bt);
		    		 }
		    		 
		    		 @Override
		    		 public void onFinish() {
		    			 Toast.makeText(mContext, "图片下载结束", Toast.LENGTH_SHORT).show();
		    	 		// Runs after either onSuccess or onFailure.
		    	 		super.onFinish();
		    		 }
					});
				
				
	            
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
			
		}
		
		//只接受byte[] 
				public Bitmap readBitmap(byte[] b) { 
				        // Same two-pass, window-relative downsampling as readBitmap(String), but
				        // from bytes; an empty array skips decoding and returns null, and b must
				        // not be null because b.length is read first.
				        BitmapFactory.Options options = null;
						 Bitmap img =null;
						if(b.length!=0){
							        options = new BitmapFactory.Options(); 
							        options.inJustDecodeBounds = true; 
							       BitmapFactory.decodeByteArray(b, 0,b.length,options); 
							   
							        int imageWidth=options.outWidth; 
							        int imageHeight=options.outHeight; 
							   
							        System.out.println("图片宽 :"+imageWidth); 
							        System.out.println("图片高 :"+imageHeight); 
							   
							        int scaleX=imageWidth/MainActivity.windowWidth; 
							        int scaleY=imageHeight/MainActivity.windowHeight; 
							        int scale=1; 
							        
							   
							        if(scaleX>=scaleY&&scaleX>=1){ 
							            System.out.println("按宽比例缩放"); 
							            scale=scaleX; 
							   
							        }else if(scaleY>=scaleX&&scaleY>=1){ 
							            System.out.println("按高比例缩放"); 
							             scale=scaleY; 
							        } 
							        System.out.println("缩放比例："+scale); 
							   
							        options.inJustDecodeBounds = false; 
							        options.inSampleSize = scale; 
							   
							         
							        img = BitmapFactory.decodeByteArray(b, 0, b.length, options);
							   }
						
						return img;
				    }
		 /**
		  * Written by the download success callback just before saveImg; a direct saveImg call
		  * reuses whatever name was set last.
		  */
		 private String photoName;

		public void saveImg(Bitmap bitmap) {
			// getDir returns the app-private directory named image, creating it when needed.
			File file = mContext.getDir("image", Context.MODE_PRIVATE);
	        //如果文件夹不存在则创建文件夹
			if(!file.isDirectory()){
				file.mkdirs();
			}
			FileOutputStream os = null;
			try {
				String fileName=file.getCanonicalPath()+File.separator+photoName;
				os = new FileOutputStream(fileName);
				// PNG is lossless, so the quality 100 has no effect; an existing file of the same
				// name is overwritten.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			} catch (Exception e) {
				e.printStackTrace();
				 
			} finally {
				// Flushed and closed in finally so the stream is released even when opening the
				// file or compress throws.
				if (os != null) {
					try {
						os.flush();
						os.close();
					} catch (IOException e) {
						 e.printStackTrace();
					}
				}
			}
		}
}
