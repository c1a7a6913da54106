/*
 * Implements an image tone editor state. A seek bar sets backlight strength (through
 * PhotoEnhance.Blc) and brightness, contrast, saturation, hue and temperature (through the Engine
 * filters). While a slider is dragged, the work runs on a private HandlerThread against a
 * downscaled copy of the preview, capped near 524288 pixels, so feedback stays quick. On release,
 * the full preview is reprocessed into the preview output buffer. doDone commits that output as
 * the new preview and records a history event. For uncropped images it also queues a job that
 * replays the same settings on the full-resolution original. init must run first, because it
 * creates the handler and every working buffer.
 */
package com.sec.android.mimage.gear360editor.states.tone;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.samsung.android.saiv.imageprocessing.PhotoEnhance;
import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.core.AppManager;
import com.sec.android.mimage.gear360editor.core.ImageData;
import com.sec.android.mimage.gear360editor.history.HistoryEvent;
import com.sec.android.mimage.gear360editor.states.AppState;
import com.sec.android.mimage.gear360editor.states.CustomSeekBar;
import com.sec.android.mimage.gear360editor.ui.SphericalView;
import com.sec.android.mimage.gear360editor.util.Constants;
import com.sec.android.mimage.gear360editor.util.Utils;
import com.sec.android.mimage.photoretouching.jni.Engine;

import java.util.Arrays;

public class Tone extends AppState implements CustomSeekBar.CustomSeekBarListener {
	private static final String TAG = "PE360_Tone";
	/**
	 * Pixel budget for the downscaled drag preview. A 2048x1024 preview (2,097,152 pixels) gives a
	 * scale of sqrt(0.25) = 0.5, which makes it 1024x512.
	 */
	private static final int INTERMEDIATE_RESOLUTION = 524288;
	private CustomSeekBar mSeekBar;
	private View mSeekBarParent;
	
	/**
	 * Non-HDR values are kept on a 0..100 scale where 50 is neutral. mHDR runs from 0 (off) to
	 * 100.
	 */
	private int mHDR, mBrightness, mContrast, mSaturation, mTemperature, mHue;
	/**
	 * mInterStart is the untouched downscaled preview and mInterOutput is the final downscaled
	 * result that is shown while dragging.
	 */
	private int[] mInterStart, mInterOutput;
	/**
	 * The downscaled preview after Blc, cached so that moving a tone slider does not rerun Blc.
	 */
	private int[] mInterHDR;
	/**
	 * The full-size preview after Blc at the strength recorded in prevHDR. It is the input for the
	 * release-time render.
	 */
	private int[] mPrevHDR;
	private int mInterWidth, mInterHeight;
	private Handler mPreviewHandler;
	private HandlerThread mPreviewHandlerThread;
	/**
	 * The substate whose button last received an accessibility description. onSubState resets that
	 * button when the substate changes.
	 */
	int mcurrentState = TONE_HDR;
	
	public Tone(AppManager appManager, SphericalView sphericalView,
			int main_state) {
		super(appManager, sphericalView, main_state);
	}

	/**
	 * Set once doDone starts, so that preview tasks still queued skip their work.
	 */
	private boolean mApplying = false;
	
	@Override
	public void init() {
		// The seek bar is looked up only on the first entry and then reused.
		if(mSeekBar == null )
			this.mSeekBar = (CustomSeekBar)((Activity)mContext).findViewById(R.id.seekbar);
		this.mSeekBarParent = ((Activity)mContext).findViewById(R.id.seek_layout);
		RelativeLayout.LayoutParams mSeekBarLayoutParams = (RelativeLayout.LayoutParams)mSeekBarParent.getLayoutParams();
		mSeekBarParent.setLayoutParams(mSeekBarLayoutParams);
		this.mSeekBar.setCustomSeekListener(this);
		this.mSeekBar.setDoubleSided(false);
		this.mSeekBar.setMax(100);
		this.mSeekBarParent.setVisibility(View.VISIBLE);
		updateSeekbar();
		// quitSafely lets messages that are already due finish, then stops the old thread, so
		// entering again does not leave an extra looper running.
		if (mPreviewHandlerThread != null) {
			mPreviewHandlerThread.quitSafely();
		}
		mPreviewHandlerThread = new HandlerThread("tone");
		mPreviewHandlerThread.start();
		mPreviewHandler = new Handler(mPreviewHandlerThread.getLooper());
		// Every adjustment starts at neutral on entry; nothing carries over from a previous visit.
		this.mBrightness = 50;
		this.mContrast = 50;
		this.mSaturation = 50;
		this.mTemperature = 50;
		this.mHue = 50;
		this.mHDR = 0;
		prevHDR = 0;
		this.mSeekBar.setStateProgress(0);
		((Activity) mContext).findViewById(R.id.hdr).setSelected(true);
		// Chooses the first substate after a short delay, and only if the app is still in plain
		// STATE_TONE. Backlight is chosen when Utils reports BLC support, otherwise brightness.
		this.mSeekBar.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(mAppManager.getState() == STATE_TONE) {
					if (Utils.isBLCSupport())
						mAppManager.setState(TONE_HDR);
					else {
						mAppManager.setState(TONE_BRIGHTNESS);
					}
				}
			}
		}, 200);
		mApplying = false;
		ImageData data = mAppManager.getImageData();
		// The output buffer starts as an exact copy, so applying or cancelling without changes
		// leaves the preview as it was.
		System.arraycopy(data.getPreviewBuffer(), 0,  data.getPreviewOutputBuffer(), 0, data.getPreviewBuffer().length);
		mPrevHDR = Arrays.copyOf(data.getPreviewBuffer(), data.getPreviewBuffer().length);
		
		// The scale keeps the aspect ratio: the area shrinks by the pixel ratio and each side by
		// its square root. Previews smaller than the budget give a value above 1, which is
		// clamped, so they are never enlarged.
		float resizeFactor = (float) Math.sqrt((float)INTERMEDIATE_RESOLUTION / (data.getPreviewWidth() * data.getPreviewHeight()));
		resizeFactor = Math.min(resizeFactor, 1.0f);
		mInterWidth = Math.round(data.getPreviewWidth() * resizeFactor);
		mInterHeight = Math.round(data.getPreviewHeight() * resizeFactor);
		Bitmap tempBitmap = Bitmap.createBitmap(mInterWidth, mInterHeight, Bitmap.Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(tempBitmap);
		tempCanvas.save();
		tempCanvas.scale(resizeFactor, resizeFactor, 0, 0);
		// Draws the raw preview pixel array into the scaled canvas. The bitmap is used only to
		// resample it down to mInterWidth x mInterHeight.
		tempCanvas.drawBitmap(data.getPreviewBuffer(), 0, data.getPreviewWidth(), 0, 0, data.getPreviewWidth(), data.getPreviewHeight(), true, null);
		tempCanvas.restore();
		
		mInterStart = new int[mInterWidth * mInterHeight];
		tempBitmap.getPixels(mInterStart, 0, mInterWidth, 0, 0, mInterWidth, mInterHeight);
		
		tempBitmap.recycle();
		
		// Backlight starts at 0, so the Blc cache starts as a plain copy of the downscaled image.
		mInterHDR = Arrays.copyOf(mInterStart, mInterStart.length);
		mInterOutput = new int[mInterStart.length];
	}
	
	/**
	 * Lifts the seek bar above the bottom buttons. In portrait it also clears the save/cancel bar,
	 * which is not added in landscape.
	 */
	private void updateSeekbar() {
		boolean isLandscape = false;
		if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLandscape = true;
		}
		RelativeLayout.LayoutParams mSeekBarLayoutParams = (RelativeLayout.LayoutParams)mSeekBarParent.getLayoutParams();
		int seekBarBottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.main_bottom_button_height);
		mSeekBarLayoutParams.bottomMargin = seekBarBottomMargin
				+ (isLandscape ? 0 : mContext.getResources().getDimensionPixelSize(R.dimen.savecancel_height));
		mSeekBarParent.setLayoutParams(mSeekBarLayoutParams);
	}

	@Override
	public void onExit() {
		// Detaches the listener first, so that no progress callback posts work after the buffers
		// below are dropped.
		this.mSeekBar.setCustomSeekListener(null);
		mSeekBar.setTitle(" ");
		// Dropping the scratch buffer makes applyTonePreview allocate a new one on the next visit.
		tmpBuffer2 = null;
		mPrevHDR = null;
		mInterHDR = null;
		mInterStart = null;
		this.mSeekBarParent.setVisibility(View.GONE);
		if (mPreviewHandlerThread != null) {
			mPreviewHandlerThread.quitSafely();
		}
	}

	@Override
	public void onDestroy() {
		
	}

	@Override
	public void onOrientationChanged() {
		updateSeekbar();
	}

	private int[] tmpBuffer2;
	private boolean mIsTracking = false;
	@Override
	public void doDone(boolean backKey) {
		// Apply is ignored while a finger is still on the slider.
		if(mIsTracking){
			return;
		}
		Utils.insertEventSALog("874", "8869", "Apply");
		
		mApplying = true;
		// All values at neutral means there is nothing to commit. The toast is skipped when apply
		// came from the back key, and the state is left through doCancel instead.
		if (mBrightness == 50 && mHue == 50 && mTemperature == 50 && mSaturation == 50 && mContrast == 50 && mHDR ==0) {
			if(!backKey) {
				Toast.makeText(mContext, R.string.no_content_to_save, Toast.LENGTH_SHORT).show();
			}
			doCancel();
			return;
		}
		
		boolean isNeedDivideImage = true;
		// When backlight is set, the original is processed in one full pass rather than in
		// quarters.
		if (mHDR != 0) {
			isNeedDivideImage = false;
			Utils.insertEventSALog(Constants.SCREEN_TONE, Constants.FEATURE_TONE_BLC, "Backlight");
			Utils.insertEventHaveValueSALog(Constants.SCREEN_TONE, Constants.FEATURE_TONE_ADJUST_VALUE, "Adjust value", mHDR);
			Utils.insertLog(mContext, "E200", "Hdr");
		}
		if (mBrightness != 50) {
			Utils.insertEventSALog("874", "8862", "Brightness");
			// Analytics log each changed value as an offset from neutral; for example, brightness
			// 70 is logged as 20.
			Utils.insertEventHaveValueSALog("874", "8867", "Adjust value", mBrightness - 50);
			
			Utils.insertLog(mContext, "E200", "Brightness");
		}
		if (mHue != 50) {
			Utils.insertEventSALog("874", "8865", "Hue");
			Utils.insertEventHaveValueSALog("874", "8867", "Adjust value", mHue - 50);
			
			Utils.insertLog(mContext, "E200", "Hue");
		}
		if (mSaturation != 50) {
			Utils.insertEventSALog("874", "8864", "Saturation");
			Utils.insertEventHaveValueSALog("874", "8867", "Adjust value", mSaturation - 50);
			
			Utils.insertLog(mContext, "E200", "Saturation");
		}
		if (mContrast != 50) {
			Utils.insertEventSALog("874", "8863", "Contrast");
			Utils.insertEventHaveValueSALog("874", "8867", "Adjust value", mContrast - 50);
			
			Utils.insertLog(mContext, "E200", "Contrast");
		}
		if (mTemperature != 50) {
			Utils.insertEventSALog("874", "8866", "Temperature");
			Utils.insertEventHaveValueSALog("874", "8867", "Adjust value", mTemperature - 50);
			Utils.insertLog(mContext, "E200", "Temperature");
		}
		
		final boolean isNeedDivideImageToApply = isNeedDivideImage;
		// Posted to the preview thread, so it runs after any preview renders already queued there.
		mPreviewHandler.post(new Runnable() {
			public void run() {
				final ImageData data = mAppManager.getImageData();
				data.resetOriginal();
				// Commits the release-time render: the preview output buffer becomes the new base
				// preview.
				System.arraycopy(data.getPreviewOutputBuffer(), 0, data.getPreviewBuffer(), 0, data.getPreviewBuffer().length);
				data.setPreviewBuffer(data.getPreviewBuffer(), data.getPreviewWidth(), data.getPreviewHeight(), data.isCroppedImage(), data.isPng());
				data.setEdited();
				
				// Taken before the new event is added, so it refers to the state the original
				// buffer must match before the tone is replayed.
				final HistoryEvent currEvent = mAppManager.getHistoryManager().getCurrentEvent(0);
				final HistoryEvent event = new HistoryEvent(mAppManager, data.isCroppedImage(), data.isPng());
				event.setPreviewDataInstant(data.getPreviewBuffer(), data.getPreviewWidth(), data.getPreviewHeight());
				mAppManager.getHistoryManager().addHistoryEvent(event);
				event.setLinkInfo(mAppManager.getLinkManager().getRootLink());
				mSeekBar.post(new Runnable() {
					public void run() {
						mAppManager.setState(STATE_MAIN);
					}
				});
		
				if(!data.isCroppedImage()) {
					// Copies the settings into locals so the background job uses the values at
					// apply time. hdr uses prevHDR, the strength last rendered at full size on
					// release, not the live mHDR.
					final int brightness = mBrightness, contrast = mContrast, saturation = mSaturation, hue = mHue, temperature = mTemperature, hdr = prevHDR;
					Runnable r = new Runnable() {
						@Override
						public void run() {
							final ImageData dataim = mAppManager.getImageData();
							final int[] originalBuffer = dataim.getOriginalBuffer();
							if(mAppManager.isExiting() || originalBuffer == null)
								return;
							if(isNeedDivideImageToApply) {
								// Process the original in four quarters to limit memory use
								int height = dataim.getOriginalHeight()/2;
								int[] inData = new int[dataim.getOriginalWidth() * height/2];
								int[] outData = new int[dataim.getOriginalWidth() * height/2];
								byte[] mask = new byte[dataim.getOriginalWidth() * height/2];
								Arrays.fill(mask, (byte)1);
								// Reloads the original that belongs to the pre-apply history event
								// if another one is currently loaded.
								if(dataim.getOriginalBufferId() != currEvent.getOriginalId()){
									dataim.loadOriginal(currEvent);
								}
								Log.i(TAG, "Original HDR " + hdr);
								Log.i(TAG, "Original Tone:: " + brightness + "," + contrast + "," + saturation + "," + hue + "," + temperature);
								for(int wp = 0; wp < 2; wp ++) {
									for(int hp = 0; hp < 2; hp ++) {
										if(mAppManager.isExiting() || originalBuffer == null)
											return;
										// The quarters are visited as (left,top), (left,bottom),
										// (right,top), (right,bottom). The exit check before each
										// quarter lets a closing app stop between them.
										int wStart = (wp == 0 ? 0 : dataim.getOriginalWidth()/2);
										int hStart = (hp == 0 ? 0 : dataim.getOriginalHeight()/2);
										for(int i = 0; i < dataim.getOriginalHeight()/2; i++) {
											// Gathers one row of the quarter. With a width of
											// 4000, row i takes 2000 ints from (hStart+i)*4000 +
											// wStart and packs them at i*2000.
											System.arraycopy(originalBuffer, (hStart + i) * dataim.getOriginalWidth() + wStart, inData, dataim.getOriginalWidth() * i/2, dataim.getOriginalWidth()/2);
										}
										applyToneOriginal(inData, outData, dataim.getOriginalWidth()/2, height, mask, brightness, contrast, saturation, hue, temperature, hdr);
										if(mAppManager.isExiting())
											return;
										for(int i = 0; i < dataim.getOriginalHeight()/2; i++) {
											// Scatters the processed rows back to the same places
											// in the original, so the buffer is edited in place
											// one quarter at a time.
											System.arraycopy(outData, dataim.getOriginalWidth() * i/2, originalBuffer, (hStart + i) * dataim.getOriginalWidth() + wStart, dataim.getOriginalWidth()/2);
										}
									}
								}
							}else {
								int originalSize = dataim.getOriginalWidth() * dataim.getOriginalHeight();
								byte[] mask = new byte[originalSize];
								Arrays.fill(mask, (byte) 1);
								if(dataim.getOriginalBufferId() != currEvent.getOriginalId()){
									dataim.loadOriginal(currEvent);
								}
								// The same array is passed as input and output. applyToneOriginal
								// copies the input before it writes, so this in-place call works.
								applyToneOriginal(originalBuffer, originalBuffer, dataim.getOriginalWidth(), dataim.getOriginalHeight(), mask,
										brightness, contrast, saturation, hue, temperature, hdr);
							}
							addOriginalToHistory(event, dataim, originalBuffer, dataim.getOriginalWidth(), dataim.getOriginalHeight());
						}
					};
					// Full-resolution processing is handed to the thread manager's original-job
					// queue rather than run on the preview thread.
					mAppManager.getThreadManager().addOriginalJob(r);
				}
				mAppManager.getThreadManager().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mAppManager.updateMenuUndoRedo();						
					}
					
				});
		
			}
		});
	}

	@Override
	public void doCancel() {
		mPreviewHandler.post(new Runnable() {

			@Override
			public void run() {
				// Masking off the low eight bits compares only the main state, so cancel still
				// runs from any tone substate. If the app has already left tone, nothing happens.
				if ((mAppManager.getState() & ~0xff) == STATE_TONE) {
					ImageData data = mAppManager.getImageData();
					// Restores the output from the unchanged base preview, which discards every
					// adjustment made in this visit.
					System.arraycopy(data.getPreviewBuffer(), 0, data.getPreviewOutputBuffer(), 0, data.getPreviewBuffer().length);
					mSphericalView.updateImage(data.getPreviewBuffer(), data.getPreviewWidth(), data.getPreviewHeight(), data.isCroppedImage());
					mSeekBar.post(new Runnable() {
						public void run() {
							if (mAppManager != null)
								mAppManager.setState(STATE_MAIN);
						}
					});
				}
			}

		});
	}

	@Override
	protected void onSubState(int substate) {
		// Backlight uses a one-sided 0..100 bar. The tone controls use a maximum of 50 on a
		// double-sided bar centred on neutral.
		mSeekBar.setMax(substate == TONE_HDR? 100 : 50);
		
		View mCurrentView = null;
		// Refreshes the accessibility description of the previously active button, then builds the
		// new button's description with the extra true argument, and finally records substate for
		// the next switch.
		mCurrentView = ((Activity)mContext).findViewById(Utils.getIdFromState(mcurrentState));
		if(mCurrentView != null) {
			mCurrentView.setContentDescription(Utils.getContenDescriptionButton(mContext
					, Utils.getStringFromId(mContext, mCurrentView.getId())));
		}
		mCurrentView = ((Activity)mContext).findViewById(Utils.getIdFromState(substate));
		if(mCurrentView != null) {
			mCurrentView.setContentDescription(Utils.getContenDescriptionButton(mContext
					, Utils.getStringFromId(mContext, mCurrentView.getId()), true));
		}
		mcurrentState = substate;
		
		
		switch (mCurrState) {
			case TONE_HDR:
				mSeekBar.setDoubleSided(false);
				mSeekBar.setTitle(R.string.backlight);
				mSeekBar.setStateProgress(mHDR);
			break;
			case TONE_BRIGHTNESS:
				mSeekBar.setDoubleSided(true);
				mSeekBar.setTitle(R.string.brightness);
				// Stored values are shifted back for the double-sided bar; for example, brightness
				// 30 is shown as -20.
				mSeekBar.setStateProgress(mBrightness - 50);
			break;
			case TONE_CONTRAST:
				mSeekBar.setDoubleSided(true);
				mSeekBar.setTitle(R.string.contrast);
				mSeekBar.setStateProgress(mContrast - 50);
			break;
			case TONE_SATURATION:
				mSeekBar.setDoubleSided(true);
				mSeekBar.setTitle(R.string.saturation);
				mSeekBar.setStateProgress(mSaturation - 50);
			break;
			case TONE_TEMPERATURE:
				mSeekBar.setDoubleSided(true);
				mSeekBar.setTitle(R.string.temperature);
				mSeekBar.setStateProgress(mTemperature - 50);
			break;
			case TONE_HUE:
				mSeekBar.setDoubleSided(true);
				mSeekBar.setTitle(R.string.hue);
				mSeekBar.setStateProgress(mHue - 50);
			break;
			
		}
	}

	/**
	 * Used for tone sliders: it reuses the cached Blc result in mInterHDR and reruns only the
	 * Engine filters on the downscaled image.
	 */
	private Runnable mToneRunnable = new Runnable() { 
		public void run() { 
			if(!mApplying) {
				final ImageData data = mAppManager.getImageData(); 
				// Holds the view's monitor while the shared buffers are written, so code that
				// locks the same view does not run in between.
				synchronized (mSphericalView) {
					applyTonePreview(mInterHDR, mInterOutput, mInterWidth, 
							mInterHeight, data.getPreviewMaskBuffer(), mBrightness, mContrast, mSaturation, mHue, mTemperature, mHDR);
				}
				// The view is updated only during a drag. After release, onStopTrackingTouch draws
				// the full-size result instead.
				if(mIsTracking)
					mSphericalView.updateImage(mInterOutput, mInterWidth, mInterHeight, data.isCroppedImage());
			}
		}
	};
	
	/**
	 * Used for the backlight slider. It first rebuilds mInterHDR from the untouched downscale, at
	 * a strength of mHDR/100 (for example, 40 gives 0.4), and then applies the tone filters on
	 * top.
	 */
	private Runnable mHDRRunnable = new Runnable() {
		public void run() {
			if (!mApplying) {
				final ImageData data = mAppManager.getImageData();
				synchronized (mSphericalView) {
						if(mHDR != 0) {
							PhotoEnhance.Blc(mInterStart, mInterHDR, mInterWidth, mInterHeight, mHDR /100f);
						} else {
							System.arraycopy(mInterStart, 0, mInterHDR, 0, mInterStart.length);
						}
					applyTonePreview(mInterHDR, mInterOutput, mInterWidth, 
							mInterHeight, data.getPreviewMaskBuffer(),  mBrightness, mContrast, mSaturation, mHue, mTemperature, mHDR);
				}
				if(mIsTracking)
					mSphericalView.updateImage(mInterOutput, mInterWidth, mInterHeight, data.isCroppedImage());
			}

		}
	};

	/**
	 * Runs the tone filters in a fixed order, passing data between output and tmpBuffer2 instead
	 * of allocating per step. All callers run on the preview thread, which is the only user of the
	 * tmpBuffer2 field.
	 */
	private void applyTonePreview(int[] input, int[] output, int width, int height,
			byte[] mask, int brightness, int contrast, int saturation, int hue, int temperature, int hdr) {
		// The scratch buffer is reallocated whenever the length changes, which happens when
		// switching between the downscaled and full-size previews.
		if(tmpBuffer2 == null || tmpBuffer2.length != input.length) {
			tmpBuffer2 = Arrays.copyOf(input, input.length);
		}
		boolean flag = false;// true when the latest result is in tmpBuffer2
		
		Rect r = new Rect(0,0,width-1, height-1);
		System.arraycopy(input, 0, output, 0, input.length);
		if(brightness != 50) {
			// The first filter always reads output, which already holds the copied input, and
			// writes into the scratch buffer.
			Engine.controlBrightnessRange100(output, mask, tmpBuffer2, width, height, brightness, r);
			flag = flag ? false : true;
		}
		if(contrast != 50) {
			// Each later filter reads whichever buffer holds the latest result and writes into the
			// other one. For example, brightness plus contrast goes output→tmp→output, so no final
			// copy is needed.
			Engine.controlContrastRange100(flag ? tmpBuffer2 : output, mask, flag ? output : tmpBuffer2, width, height, contrast, r);
			flag = flag ? false : true;
		}
		if(saturation != 50) {
			Engine.controlSaturationRange100(flag ? tmpBuffer2 : output, mask, flag ? output : tmpBuffer2, width, height, saturation, r);
			flag = flag ? false : true;
		}
		if(hue != 50) {
			Engine.controlHueRange100(flag ? tmpBuffer2 : output, mask, flag ? output : tmpBuffer2, width, height, hue, r);
			flag = flag ? false : true;
		}
		if(temperature != 50) {
			Log.i(TAG, "applying temperature: " + temperature);
			Engine.controlTemperatureRange100(flag ? tmpBuffer2 : output, mask, flag ? output : tmpBuffer2, width, height, temperature, r);
			flag = flag ? false : true;
		}
		
		// An odd number of applied filters leaves the result in the scratch buffer, so it is
		// copied back into output.
		if(flag){
			System.arraycopy(tmpBuffer2, 0, output, 0, tmpBuffer2.length);
		}
	}
	
	/**
	 * Full-resolution version of applyTonePreview, with Blc added as the first step. It uses its
	 * own local scratch buffer, so the background job never touches the preview thread's
	 * tmpBuffer2.
	 */
	private void applyToneOriginal(int[] input, int[] output, int width, int height,
			byte[] mask, int brightness, int contrast, int saturation, int hue, int temperature, int hdr) {
		// The scratch buffer is a copy taken before output is written. This lets the buffer passed
		// as both input and output by doDone be read safely.
		int[] tmpBuffer2 = Arrays.copyOf(input, input.length);
		boolean flag = false;// true when the latest result is in tmpBuffer2
		
		Rect r = new Rect(0,0,width-1, height-1);
		System.arraycopy(input, 0, output, 0, input.length);
		if(hdr != 0) {
			Log.i(TAG, "applying hdr original: " + hdr /100f);
			PhotoEnhance.Blc(flag ? tmpBuffer2 : output, flag ? output : tmpBuffer2, width, height, hdr /100f);
			flag = flag ? false : true;
		}
		if(brightness != 50) {
			Engine.controlBrightnessRange100(flag ? tmpBuffer2 : output, mask, flag ? output : tmpBuffer2, width, height, brightness, r);
			flag = flag ? false : true;
		}
		if(contrast != 50) {
			Engine.controlContrastRange100(flag ? tmpBuffer2 : output, mask, flag ? output : tmpBuffer2, width, height, contrast, r);
			flag = flag ? false : true;
		}
		if(saturation != 50) {
			Engine.controlSaturationRange100(flag ? tmpBuffer2 : output, mask, flag ? output : tmpBuffer2, width, height, saturation, r);
			flag = flag ? false : true;
		}
		if(hue != 50) {
			Engine.controlHueRange100(flag ? tmpBuffer2 : output, mask, flag ? output : tmpBuffer2, width, height, hue, r);
			flag = flag ? false : true;
		}
		if(temperature != 50) {
			Engine.controlTemperatureRange100(flag ? tmpBuffer2 : output, mask, flag ? output : tmpBuffer2, width, height, temperature, r);
			flag = flag ? false : true;
		}
		
		if(flag){
			System.arraycopy(tmpBuffer2, 0, output, 0, tmpBuffer2.length);
		}
		
	}

	@Override
	public void onSmoothProgressChange(float amount) {
	}

	@Override
	public void onProgressChange(int amount) {
		// Double-sided bars report offsets from neutral, so 50 is added back; for example, -20 is
		// stored as 30. Backlight progress is stored as it is.
		amount += (mCurrState == TONE_HDR ? 0 : 50);
		switch (mCurrState) {
		case TONE_BRIGHTNESS:
			mBrightness = amount;
			break;
		case TONE_HDR:
			mHDR = amount;
			break;
		case TONE_CONTRAST:
			mContrast = amount;
			break;
		case TONE_SATURATION:
			mSaturation = amount;
			break;
		case TONE_TEMPERATURE:
			mTemperature = amount;
			break;
		case TONE_HUE:
			mHue = amount;
			break;
		}
		if(mCurrState == TONE_HDR) {
			// A backlight change clears every task still waiting on the preview thread, so only
			// the newest Blc pass runs. A tone change drops only the previous tone render.
			mPreviewHandler.removeCallbacksAndMessages(null);
			mPreviewHandler.post(mHDRRunnable);
		} else {
			mPreviewHandler.removeCallbacks(mToneRunnable);
			mPreviewHandler.post(mToneRunnable);
		}
	}
	/**
	 * The backlight strength that was last rendered at full size on slider release, and the value
	 * doDone replays on the original.
	 */
	private int prevHDR = 0;

	@Override
	public void onStartTrackingTouch() {
		this.mIsTracking = true;
	}

	@Override
	public void onStopTrackingTouch() {
		// Clearing the flag first stops any drag renders still queued from updating the view after
		// this full-size render.
		this.mIsTracking = false;
		if(!mApplying) {
			mPreviewHandler.removeCallbacks(mToneRunnable);
			mPreviewHandler.post(new Runnable() {
				@Override
				public void run() {
					final ImageData data = mAppManager.getImageData();
					synchronized (mSphericalView) {
						if(mCurrState == TONE_HDR){
							// Only a release on the backlight slider reruns Blc on the full
							// preview. Other sliders reuse the mPrevHDR already cached.
							prevHDR = mHDR;
							if(mHDR != 0) {
								PhotoEnhance.Blc(data.getPreviewBuffer(), mPrevHDR, data.getPreviewWidth(), data.getPreviewHeight(), mHDR /100f);
							} else {
								System.arraycopy(data.getPreviewBuffer(), 0, mPrevHDR, 0, data.getPreviewBuffer().length);
							}
						}
						// Renders all current settings at full preview size into the output
						// buffer, which doDone later copies into the base preview.
						applyTonePreview(mPrevHDR, data.getPreviewOutputBuffer(), data.getPreviewWidth(), 
								data.getPreviewHeight(), data.getPreviewMaskBuffer(),  mBrightness, mContrast, mSaturation, mHue, mTemperature, mHDR);
					}
					mSphericalView.updateImage(data.getPreviewOutputBuffer(), data.getPreviewWidth(), 
							data.getPreviewHeight(), data.isCroppedImage());
				}
				
			});
		}
	}

	/**
	 * Reloads the seek bar title for the active substate so that it appears in the new language.
	 */
	public void onLanguageChanged() {
		switch (mCurrState) {
			case TONE_HDR:
				mSeekBar.setTitle(R.string.backlight);
			break;
			case TONE_BRIGHTNESS:
				mSeekBar.setTitle(R.string.brightness);
			break;
			case TONE_CONTRAST:
				mSeekBar.setTitle(R.string.contrast);
			break;
			case TONE_SATURATION:
				mSeekBar.setTitle(R.string.saturation);
			break;
			case TONE_TEMPERATURE:
				mSeekBar.setTitle(R.string.temperature);
			break;
			case TONE_HUE:
				mSeekBar.setTitle(R.string.hue);
			break;
		}
	}
}
