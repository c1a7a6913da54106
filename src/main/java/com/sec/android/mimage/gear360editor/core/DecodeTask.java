/*
 * Decodes an image from a file path or content Uri in two rounds. The thread's run first decodes a
 * preview capped at a pixel budget and crops a square thumbnail from it. It hands that bitmap to
 * the listener, then stores the pixels and thumbnail in ImageData. It then queues a job on
 * BGThreadManager's original worker that decodes again at a larger budget and passes only the ARGB
 * pixels to ImageData. The listener's isExited is checked between steps so later work is skipped
 * once it reports true. The static decode repeats the same bounds, scale and decode steps for a
 * byte array or path.
 */
package com.sec.android.mimage.gear360editor.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class DecodeTask extends Thread {
	public interface OnDecodeListener {
		boolean isExited();

		void onDecodeFailed();

		void onDecodeFinished(Bitmap bmp);
	}

	private String mFilePath;
	private Context mContext;
	private Uri mUri;
	private ImageData mImageData;
	private OnDecodeListener mDecodeListener;
	private BGThreadManager mThreadManager;
	private int mThumbnailSize;
	private Bitmap mThumbnail;

	public DecodeTask(String path, Context context, ImageData imageData,
			OnDecodeListener listener, BGThreadManager threadManager) {
		this.mFilePath = path;
		this.mImageData = imageData;
		this.mDecodeListener = listener;
		this.mContext = context;
		this.mThreadManager = threadManager;
	}

	public DecodeTask(Uri uri, Context context, ImageData imageData,
			OnDecodeListener listener, BGThreadManager threadManager) {
		this.mUri = uri;
		this.mImageData = imageData;
		this.mDecodeListener = listener;
		this.mContext = context;
		this.mThreadManager = threadManager;
	}

	@Override
	public void run() {
		// Without a path or Uri, or without ImageData, the task ends silently and the listener
		// hears nothing.
		if ((mFilePath != null) || (mUri != null)) {
			if (this.mImageData == null) {
				return;
			}
		} else {
			return;
		}

		long time = System.currentTimeMillis();
		// Preview pass: readBitmap true keeps the scaled bitmap in the result and builds
		// mThumbnail as a side effect.
		DecodeObject obj = decode(4194304, true);
		// A preview under 100 pixels on either side counts as a failure, just like a failed
		// decode.
		if (obj == null || obj.argb == null || obj.width < 100 || obj.height < 100) {
			if (mDecodeListener != null) {
				mDecodeListener.onDecodeFailed();
			}
			return;
		}

		int preWidth = obj.width;
		int preHeight = obj.height;
		final int[] preData = obj.argb;		
		if (mDecodeListener != null) {
			mDecodeListener.onDecodeFinished(obj.bmp);
		}

		if (mDecodeListener != null && mDecodeListener.isExited()) {
			return;
		}

		// mThumbnail was filled by the preview decode above.
		this.mImageData.setBuffers(preData, preWidth, preHeight, mThumbnail);
		Log.i("oomdebug", "preview decode finished..");

		Utils.log("DecodeTask end: " + this.mFilePath + ": "
				+ System.currentTimeMillis());
		Utils.log("DecodeTask::setBuffers time: "
				+ (System.currentTimeMillis() - time) + " ms");

		Runnable r = new Runnable() {
			@Override
			public void run() {
				DecodeObject obj;
				// Locking on the class makes concurrent tasks take turns: the one-second pause and
				// the large decode of one task finish before another task's begin.
				synchronized (DecodeTask.class) {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (mDecodeListener == null || mDecodeListener.isExited()) {
						Log.i("oomdebug", "DecodeTask:: app exiting.. returning at 000");
						return;
					}

					// readBitmap false makes decode recycle the bitmap, so the result carries only
					// argb, width and height.
					obj = decode(31457280, false);
				}
				
				// mDecodeListener is known to be non-null here because the check inside the lock
				// returned on null.
				if (mDecodeListener.isExited()) {
					Log.i("oomdebug", "DecodeTask:: app exiting.. returning at 111");
					return;
				} else if(obj != null){
					mImageData.onOriginalDecode(obj.argb, obj.width, obj.height);
					mImageData.updatePrivateFolderDetails();
				}
			}
		};

		// The job runs on the original worker, so it waits there until that worker is released.
		this.mThreadManager.addOriginalJob(r);
	}
	
	/**
	 * Reads only the bounds first, derives a target size from them and the pixel budget, decodes
	 * with a sample size, and then scales to that exact size.
	 */
	private DecodeObject decode(int size, boolean readBitmap) {
		if ((mFilePath == null) && (mUri == null)) {
			return null;
		} else if (this.mImageData == null) {
			return null;
		}

		int width;
		int height, tmpHeight, tmpWidth;
		float scale;
		Utils.log("DecodeTask start: " + this.mFilePath + ": " + System.currentTimeMillis());

		long time = System.currentTimeMillis();

		InputStream instream = null;
		if (this.mFilePath != null) {
			try {
				instream = new FileInputStream(this.mFilePath);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		} else {
			try {
				instream = mContext.getContentResolver().openInputStream(mUri);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}

		// A path or Uri that cannot be opened reports failure to the listener before returning
		// null.
		if (instream == null) {
			if (mDecodeListener != null) {
				mDecodeListener.onDecodeFailed();
			}
			return null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds only outWidth, outHeight and outMimeType are filled and no
		// pixels are allocated; the stream is closed right after.
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeStream(instream, null, options);
		String mimeType = options.outMimeType;
		try {
			instream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// Odd sides are trimmed by one to make them even, e.g. 3001 becomes 3000.
		tmpWidth = (options.outWidth % 2 == 0 ? options.outWidth : options.outWidth - 1);
		tmpHeight = (options.outHeight % 2 == 0 ? options.outHeight : options.outHeight - 1);

		scale = Utils.getResizeRatio(tmpWidth * tmpHeight, size);
		width = Math.round(tmpWidth / scale);
		height = Math.round(tmpHeight / scale);
				
		if (readBitmap) {
			Utils.log("DecodeTask:: preview resolution : width: " + width + ", height: " + height + ", w*h: " + (width*height));
		} else {
			Utils.log("DecodeTask:: original resolution : width: " + width + ", height: " + height + ", w*h: " + (width*height));
		}
        
        options.inJustDecodeBounds = false;
		// The sample size lets the decoder shrink while reading; createScaledBitmap below then
		// brings the result to the exact width and height.
		options.inSampleSize = Utils.getSampleSize(tmpWidth * tmpHeight, size);
    	Bitmap tmp = null;
		if (this.mFilePath != null) {
			tmp = BitmapFactory.decodeFile(mFilePath, options);
		} else {
			// A Uri has no file path, so its stream is opened again for the pixels.
			try {
				instream = mContext.getContentResolver().openInputStream(mUri);
				tmp = BitmapFactory.decodeStream(instream, null, options);
				instream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
    	// A decode that yields no bitmap or an empty one returns null without telling the
    	// listener; callers check for null.
    	if (tmp == null || tmp.getWidth() <= 0 || tmp.getHeight() <= 0) {
			tmp = null;
			return null;
		}

    	// createScaledBitmap can hand back its input when the size already matches, so tmp is
    	// recycled only when it is a different object.
    	Bitmap bmp = Bitmap.createScaledBitmap(tmp, width, height, true);
    	if (tmp != bmp) {
			tmp.recycle();
		}
    	tmp = null;

		if (readBitmap) {
			Utils.log("DecodeTask:: preview resolution : width: " + bmp.getWidth() + ", height: " + bmp.getHeight() + ", w*h: " + (bmp.getWidth()*bmp.getHeight()));
		}
		
		if (bmp != null) {
			width = bmp.getWidth();
			height = bmp.getHeight();

			// The buffer holds one int per pixel, in rows of bmp.getWidth().
			int[] rgbBuffer = new int[bmp.getWidth() * bmp.getHeight()];
			bmp.getPixels(rgbBuffer, 0, bmp.getWidth(), 0, 0, bmp.getWidth(),
					bmp.getHeight());
			if (readBitmap) {
				mThumbnailSize = this.mContext.getResources()
						.getDimensionPixelSize(R.dimen.layer_icon_thumb_size);
				mThumbnail = Bitmap.createBitmap(mThumbnailSize,
						mThumbnailSize, Bitmap.Config.ARGB_8888);
				Canvas can = new Canvas(mThumbnail);
				// The thumbnail is a centered square crop: for 1600x1200 the side is 1200 and the
				// source rect is (200, 0, 1400, 1200), scaled to the thumbnail size.
				int rectSize = Math.min(bmp.getWidth(), bmp.getHeight());
				Rect srcRect = new Rect((bmp.getWidth() - rectSize) / 2,
						(bmp.getHeight() - rectSize) / 2,
						(bmp.getWidth() + rectSize) / 2,
						(bmp.getHeight() + rectSize) / 2);
				can.drawBitmap(bmp, srcRect, new Rect(0, 0, mThumbnailSize, mThumbnailSize), null);
			}
			// In the full-size pass the bitmap is freed here, so the DecodeObject carries a null
			// bmp.
			if (!readBitmap) {
				bmp.recycle();
				bmp = null;
			}
			Utils.log("DecodeTask:: DecodeTask end: " + this.mFilePath + ": "
					+ System.currentTimeMillis());
			Utils.log("DecodeTask::Decode time: "
					+ (System.currentTimeMillis() - time));
			return new DecodeObject(rgbBuffer, width, height, bmp);
		}
		return null;
	}

	/**
	 * Result of a decode: ARGB pixels and their size, plus the bitmap when it was kept; argb is
	 * null for an onlyBmp decode.
	 */
	public static class DecodeObject {
		public int[] argb;
		public int width, height;
		public Bitmap bmp;

		public DecodeObject(int[] argb, int width, int height, Bitmap bmp) {
			this.argb = argb;
			this.width = width;
			this.height = height;
			this.bmp = bmp;
		}
	}

	/**
	 * src must be a byte[]; any other value is cast to a String path, so other types throw
	 * ClassCastException. Bytes are decoded straight from the array, so no stream needs reopening.
	 */
	public static DecodeObject decode(int size, Object src, boolean onlyBmp) {
		InputStream instream = null;
		if (src instanceof byte[]) {
			instream = new ByteArrayInputStream((byte[])src);
		} else {
			try {
				instream = new FileInputStream((String) src);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		if (instream == null) {
			return null;
		}

		int width;
		int height, tmpHeight, tmpWidth;
		float scale;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeStream(instream, null, options);
		String mimeType = options.outMimeType;
		
		try {
			instream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		tmpWidth = (options.outWidth % 2 == 0 ? options.outWidth : options.outWidth - 1);
		tmpHeight = (options.outHeight % 2 == 0 ? options.outHeight : options.outHeight - 1);

		scale = getResizeRatio(tmpWidth * tmpHeight, size);
		width = Math.round(tmpWidth / scale);
		height = Math.round(tmpHeight / scale);
		
        options.inJustDecodeBounds = false;
    	options.inSampleSize = DecodeTask.getSampleSize(tmpWidth * tmpHeight, size);
    	
        Bitmap tmp;
        if (src instanceof byte[]) {
            tmp = BitmapFactory.decodeByteArray((byte[]) src, 0, ((byte[])src).length, options);
		} else {
	    	tmp = BitmapFactory.decodeFile((String) src, options);
		}
    	if (tmp == null || tmp.getWidth() <= 0 || tmp.getHeight() <= 0) {
			tmp = null;
			return null;
		}

    	Bitmap bmp = Bitmap.createScaledBitmap(tmp, width, height, true);
    	if (tmp != bmp) {
			tmp.recycle();
		}
    	tmp = null;
		if (bmp != null) {
			width = bmp.getWidth();
			height = bmp.getHeight();
			
			// onlyBmp skips building the pixel array and returns just the bitmap and its size.
			if (onlyBmp) {
				return new DecodeObject(null, width, height, bmp);
			} else {
				int[] rgbBuffer = new int[bmp.getWidth() * bmp.getHeight()];
				bmp.getPixels(rgbBuffer, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
				return new DecodeObject(rgbBuffer, width, height, bmp);
			}
		}
		return null;
	}
	
	/**
	 * Returns the factor by which each side shrinks: 16,000,000 pixels against a budget of
	 * 4,000,000 gives sqrt(4) = 2, so 4000x4000 becomes 2000x2000. An image within the budget
	 * gives 1, so images are never enlarged.
	 */
	public static float getResizeRatio(float size, float maxSize) {
		float resize = size / maxSize;
		if (resize < 1) {
			resize = 1;
		}
		return (float) Math.sqrt(resize);
	}

	/**
	 * Returns the largest power of two that leaves the image at or above maxSize pixels. For
	 * example, 16M against 4M gives 2, and 5M against 4M gives 1. The rule is Utils.getSampleSize's.
	 */
	public static int getSampleSize(int imageSize, int maxSize) {
		return Utils.getSampleSize(imageSize, maxSize);
	}	
}
