/*
 * Provides static Android UI helpers: one shared progress dialog, header text setters,
 * asynchronous image loading into ImageViews, and a view-tree logger. Every showLoading variant
 * goes through the one-argument form, which keeps the dialog in the static waitDialog; hideLoading
 * dismisses and clears it, and disableLoading holds it back or shows it later. downloadImage
 * serves ImageCache hits at once; on a miss it submits a DownloadTaskSmall to a lazily built pool.
 * That task fetches and downscales off the main thread, then posts the result to the main looper
 * through UiHandler, which drops it if the view's tag has changed.
 */
package com.talnotix.nissan.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnotix.nissan.R;
import com.talnotix.nissan.api.APIRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ViewHelper {
	private static ExecutorService downloadExecutor;
    /**
     * While true, showLoading still builds the dialog but never shows it; calling
     * disableLoading(false) later shows whatever dialog is pending.
     */
    private static Boolean disableLoading = false;    
    /**
     * Shared by all callers, so only one loading dialog exists at a time.
     */
    private static ProgressDialog waitDialog;
    /**
     * Pixel limit for the longer side of cached bitmaps, also used as the sample-size target when
     * decoding.
     */
    private static int MAX_BITMAP_SIZE = 500;
    
    public static ProgressDialog showLoading(Context context) {
    	// A dialog that is already on screen is reused so nested calls don't stack spinners; one
    	// built but not yet shown is replaced.
    	if (ViewHelper.waitDialog != null && ViewHelper.waitDialog.isShowing()) {
    		return ViewHelper.waitDialog;
    	}
    	
    	ViewHelper.waitDialog = new ProgressDialog(context);
		ViewHelper.waitDialog.setCancelable(false);
		ViewHelper.waitDialog.setIndeterminate(true);
		ViewHelper.waitDialog.setMessage(context.getString(R.string.loading));
		ViewHelper.waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		if (!ViewHelper.disableLoading) {
			(new Handler()).post(new Runnable() {
				public void run() {
					if (ViewHelper.waitDialog != null) ViewHelper.waitDialog.show();
				}
			});
		}
		return ViewHelper.waitDialog;
    }
    
    public static ProgressDialog showLoading(Context context, DialogInterface.OnCancelListener listener) {
    	waitDialog = ViewHelper.showLoading(context);
    	// Overrides the non-cancelable setting from the base overload so back can dismiss the
    	// dialog.
    	waitDialog.setCancelable(true);
		waitDialog.setOnCancelListener(listener);
    	return waitDialog;
    }
    
    public static ProgressDialog showLoading(Context context, final APIRequest request) {
    	waitDialog = ViewHelper.showLoading(context);
    	waitDialog.setCancelable(true);
		waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling aborts the request and clears the shared reference, so the next
				// showLoading builds a new dialog.
				request.cancel();
				hideLoading();
			}
		});
    	return waitDialog;
    }
    
    public static void hideLoading() {
        if (waitDialog != null) {
            try {
                waitDialog.dismiss();
            } catch (Exception e) {}
        }
        // Cleared even if dismiss threw, so a broken dialog is never reused.
        waitDialog = null;
    }
    
    public static void downloadImage(ImageView imageView, String url) {
    	Bitmap bitmap = ImageCache.get(url);
    	if (bitmap != null) {
    		imageView.setImageBitmap(bitmap);
			imageView.setVisibility(View.VISIBLE);
    	} else {    		 
    		boolean use_download_manager = true;
    		
    		// Clears the previous image so a reused view shows nothing stale while the download is
    		// pending.
    		imageView.setImageBitmap(null);
    		
    		if (use_download_manager) {
    			if (downloadExecutor == null) {
    				// Built on the first cache miss and kept for the life of the process: five
    				// threads at maximum priority.
    				downloadExecutor = Executors.newFixedThreadPool(5, makeThreadFactory(Thread.MAX_PRIORITY));
    			}
    			// The returned Future is ignored; the bitmap reaches the view only through the
    			// UiHandler post inside the task.
    			downloadExecutor.submit(new DownloadTaskSmall(imageView, url));
    		} else {
    			try {
    				DownloadTask task = new DownloadTask(imageView);
    				task.execute(url);
    			} catch (RejectedExecutionException ex) {
    				ex.printStackTrace();
    			} catch (Exception ex) {
    				ex.printStackTrace();
    			}
    		}
		}
    }    
    
    public static void disableLoading() {
        ViewHelper.disableLoading(true);
    }

    public static void disableLoading(Boolean type) {
        disableLoading = type;
        // Re-enabling shows a dialog that was built while loading was disabled.
        if (!type && waitDialog != null) {
            waitDialog.show();
        }
    }

    public static void setTitle(Activity activity, int resourceId) {
        TextView label = (TextView) activity.findViewById(R.id.headerText);
        if (label != null) {
        	label.setText(activity.getString(resourceId));
        }
    }
    
    public static void setTitle(Activity activity, String text) {
        TextView label = (TextView) activity.findViewById(R.id.headerText);
        if (label != null) {
        	label.setText(text);
        }
    }
    
    public static void setRightButtonText(Activity activity, int resourceId) {
        TextView label = (TextView) activity.findViewById(R.id.headerRightButtonTextView);
        if (label != null) {
            label.setText(activity.getString(resourceId));
        }
    }
	
	/**
	 * AsyncTask loader that saves the body to a temporary file, then decodes it with a sample size
	 * before scaling and caching.
	 */
	static class DownloadTask extends AsyncTask<String, Void, Bitmap> {
		private ImageView imageView;
		private String tag;
		
		public DownloadTask(ImageView imageView) {
			this.imageView = imageView;
			
			// The tag is captured now so onPostExecute can tell whether the view was given another
			// image meanwhile.
			Object tagObj = imageView.getTag();
			if (tagObj != null) this.tag = tagObj.toString();
		}
		
		protected Bitmap doInBackground(String... tags) {
			// Locking on the view's context serialises these tasks for views that share a context.
			synchronized (imageView.getContext()) {
				try {
					Bitmap bitmap = ImageCache.get(tags[0]);
					if (bitmap == null) {
						if ((bitmap = downloadImage(tags[0])) == null) return null;
						
						if (bitmap.getWidth() > MAX_BITMAP_SIZE || bitmap.getHeight() > MAX_BITMAP_SIZE) {
							float s_x = (float) bitmap.getWidth() / MAX_BITMAP_SIZE;
							float s_y = (float) bitmap.getHeight() / MAX_BITMAP_SIZE;
							// The larger ratio sets the scale, keeping the aspect ratio: 1000x750
							// gives ratios 2 and 1.5, scale 2, and a 500x375 result.
							float scale = Math.max(s_x, s_y);
							if (scale > 1) {
								int new_x = (int) ((float)bitmap.getWidth() / scale);
								int new_y = (int) ((float)bitmap.getHeight() / scale);
								bitmap = Bitmap.createScaledBitmap(bitmap, new_x, new_y, false);
							}
						}
						
						ImageCache.set(tags[0], bitmap);
					}
					return bitmap;
				} catch (OutOfMemoryError ex) { ex.printStackTrace();
				} catch (Exception ex) { ex.printStackTrace(); }
				return null;
			}
		  }
		  
		protected void onPostExecute(Bitmap result) {
			// A view with no tag at creation always receives the result; a changed tag means the
			// view was reused, so it is cleared instead.
			if (tag == null || tag.equals(imageView.getTag())) {
				if (result != null) {
					imageView.setImageBitmap(result);
					imageView.setVisibility(View.VISIBLE);
				}
			} else {
				imageView.setImageDrawable(null);
			}
		  }
		
		private Bitmap downloadImage(String tag) {
		    try {
		    	DefaultHttpClient http_client = new DefaultHttpClient();
		        HttpUriRequest req = new HttpGet(tag);
		        HttpResponse res = http_client.execute(req);
		        
		        HttpEntity entity = res.getEntity();        
		        InputStream is = entity.getContent ();
		
		        String file_name = ImageCache.getTemporaryFileName(tag); 
		        
		        File file = new File(file_name);
		        // The cache's temporary path may sit in a directory that doesn't exist yet.
		        if (!file.getParentFile().exists()) {
		        	File parent = file.getParentFile();
		        	parent.mkdirs();
		        }
                FileOutputStream fos = new FileOutputStream(file);

                int inByte;
                while(true){
                    inByte = is.read();
                    if(inByte == -1)
                        break;
                    fos.write(inByte);
                }    
                is.close();
                fos.close();                        
                
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels,
                // feeding calculateInSampleSize.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file_name, options);
                options.inSampleSize = calculateInSampleSize(options, MAX_BITMAP_SIZE, MAX_BITMAP_SIZE);
                options.inJustDecodeBounds = false;
                
                Bitmap result = BitmapFactory.decodeFile(file_name, options);
                return result;        
		
		    } catch (final Exception ex) {
		    	ex.printStackTrace();
		    }
			return null;
		}  
	}
	
	/**
	 * Callable used by the download pool; call always returns null and hands the bitmap, possibly
	 * null, to the UI thread.
	 */
	static class DownloadTaskSmall implements Callable<Bitmap> {
		@Override
		public Bitmap call() throws Exception {
			final Bitmap bitmap = downloadImage();
			// The ImageView may only be touched on the main thread, so the update is posted to the
			// main looper.
			new UiHandler() {
				@Override
				public void run() {
					updateBitmap(bitmap);
				}
			}.post();
			return null;
		}
		
		private ImageView imageView;
		private String tag;
		private String url;
		
		public DownloadTaskSmall(ImageView imageView, String url) {
			this.imageView = imageView;
			
			Object tagObj = imageView.getTag();
			if (tagObj != null) this.tag = tagObj.toString();

			this.url = url;
		}
		
		private Bitmap downloadImage() {
			try {
				// Checked again because another task may have cached the same URL since
				// downloadImage looked.
				Bitmap bitmap = ImageCache.get(this.url);
				if (bitmap == null) {
					URL aURL = new URL(this.url);
					HttpGet httpRequest = new HttpGet(aURL.toURI());
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response = httpclient.execute(httpRequest);
					HttpEntity entity = response.getEntity();
					// The whole body is buffered in memory before decoding.
					BufferedHttpEntity b_entity = new BufferedHttpEntity(entity);
					InputStream input = b_entity.getContent();
			        bitmap = BitmapFactory.decodeStream(input);
			        
			        // Same proportional downscale as DownloadTask: 800x1200 gives scale 2.4 and a
			        // 333x500 bitmap.
			        if (bitmap.getWidth() > MAX_BITMAP_SIZE || bitmap.getHeight() > MAX_BITMAP_SIZE) {
			        	float s_x = (float) bitmap.getWidth() / MAX_BITMAP_SIZE;
			        	float s_y = (float) bitmap.getHeight() / MAX_BITMAP_SIZE;
			        	float scale = Math.max(s_x,s_y);
						if (scale > 1) {
							int new_x = (int) ((float)bitmap.getWidth() / scale);
							int new_y = (int) ((float)bitmap.getHeight() / scale);
							bitmap = Bitmap.createScaledBitmap(bitmap, new_x, new_y, false);
						}
			        }
			        
			        ImageCache.set(this.url, bitmap);
				}
				return bitmap;
				
			} catch (OutOfMemoryError ex) { ex.printStackTrace();				  
			} catch (MalformedURLException ex) { ex.printStackTrace();
			} catch (IOException ex) { ex.printStackTrace();
			} catch (Exception ex) { ex.printStackTrace(); }
			return null;
		}  
		
		final void updateBitmap(Bitmap result) {
			// Same tag rule as DownloadTask.onPostExecute: a mismatch clears the view rather than
			// showing an image for an old binding.
			if (this.tag == null || this.tag.equals(this.imageView.getTag())) {
				if (result != null) {
					imageView.setImageBitmap(result);
					imageView.setVisibility(View.VISIBLE);
				}
			} else {
				imageView.setImageDrawable(null);
			}
		  }
	}
	
	/**
	 * Main-looper Handler that is its own Runnable: subclasses override run and call post to run
	 * it on the UI thread.
	 */
	public static class UiHandler extends Handler implements Runnable {
		public UiHandler() {
			super(Looper.getMainLooper());
		}
		
		public UiHandler(Callback callback) {
			super(Looper.getMainLooper(), callback);
		}		
		
		@Override
		public void run() {
		}
		
		public boolean post() {
			return this.post(this);

		}
		
		public boolean postAtFrontOfQueue() {
			return this.postAtFrontOfQueue(this);
		}
		
		public boolean postAtTime(Object token, long uptimeMillis) {
			return this.postAtTime(this, token, uptimeMillis);
		}
		
		public boolean postAtTime(long uptimeMillis) {
			return this.postAtTime(this, uptimeMillis);
		}
		
		public boolean postDelayed(long delayMillis) {
			return this.postDelayed(this, delayMillis);
		}
	}
	
    /**
     * Sizes by the shorter side only: 2000x1500 against 500x500 gives round(1500/500) = 3; 600x400
     * gives round(400/500) = 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
            	inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
            	inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }    
    
	/**
	 * Applies one fixed priority to every thread the pool creates.
	 */
	static private ThreadFactory makeThreadFactory(final int priority) {
		return new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r);
				thread.setPriority(priority);
				return thread;
			}
		};
	}    
    
	/**
	 * Logs the view tree depth-first, one line per view, indented two spaces per level, with size
	 * and any invisible or gone state.
	 */
	public static void dumpView(View view, int level) {
		StringBuffer buffer = new StringBuffer();
		
		for (int i = 0; i < level; i++)
			buffer.append("  ");
		
		buffer.append(view.getClass().getName());
		buffer.append(" (");
		buffer.append(view.getWidth());
		buffer.append(",");
		buffer.append(view.getHeight());
		buffer.append(")");
		if (view.getVisibility() == View.INVISIBLE)
			buffer.append(" (invisible)");
		if (view.getVisibility() == View.GONE)
			buffer.append(" (gone)");
		Log.d("dumpView", buffer.toString());
		
		if (view instanceof ViewGroup) {
			int count = ((ViewGroup) view).getChildCount();
			int new_level = level + 1;
			for (int i = 0; i < count; i++) {
				dumpView(((ViewGroup) view).getChildAt(i), new_level);
			}
		}    	
	}    
}
