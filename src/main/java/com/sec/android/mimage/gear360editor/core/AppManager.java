/*
 * Runs one spherical photo editing screen. It builds the image data, the GL sphere view, the edit
 * overlay, the action bar, the bottom UI and one object per editing mode, then sends clicks, keys,
 * menu and lifecycle callbacks to whichever mode is current. An int state (mState) and a
 * current-mode object (mCurrState) together decide that routing, and setState tells the registered
 * listeners about each real change. Saving writes a timestamped copy, carries XMP, EXIF and
 * extended data over, and updates the media store. Executor requests open modes and sub-modes once
 * the image has decoded.
 */
package com.sec.android.mimage.gear360editor.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.impl.XMPMetaImpl;
import com.samsung.android.media.SemExtendedFormat;
import com.samsung.android.sdk.bixby.BixbyApi;
import com.sec.android.mimage.gear360editor.PE360;
import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.history.FileHandler;
import com.sec.android.mimage.gear360editor.history.HistoryManager;
import com.sec.android.mimage.gear360editor.link.LinkManager;
import com.sec.android.mimage.gear360editor.states.AppState;
import com.sec.android.mimage.gear360editor.states.adjustment.Adjustment;
import com.sec.android.mimage.gear360editor.states.bottomsticker.BottomSticker;
import com.sec.android.mimage.gear360editor.states.decoration.Decoration;
import com.sec.android.mimage.gear360editor.states.effects.Effects;
import com.sec.android.mimage.gear360editor.states.portrait.Portrait;
import com.sec.android.mimage.gear360editor.states.tone.Tone;
import com.sec.android.mimage.gear360editor.ui.ActionBarManager;
import com.sec.android.mimage.gear360editor.ui.BottomUIManager;
import com.sec.android.mimage.gear360editor.ui.CollageColorPicker;
import com.sec.android.mimage.gear360editor.ui.DialogManager;
import com.sec.android.mimage.gear360editor.ui.EditView;
import com.sec.android.mimage.gear360editor.ui.SphericalView;
import com.sec.android.mimage.gear360editor.util.BixByUtils;
import com.sec.android.mimage.gear360editor.util.Constants;
import com.sec.android.mimage.gear360editor.util.Utils;
import com.sec.android.mimage.gear360editor.util.XmpUtil;
import com.sec.android.mimage.photoretouching.Decoration.StickerInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppManager  {
	/**
	 * Free external storage, in bytes, below which checkLowExternalMemory refuses to save:
	 * 115625984 bytes, a little over 110 MiB.
	 */
	public final static int MIN_AVAILABLE_MEM_SIZE = 115625984;
	public final static int MIN_SAVE_AVAILABLE_MEM_SIZE = 10 * 1024 * 1024;
	/**
	 * Set at the start of onDestroy and never cleared, so isExiting reports that teardown has
	 * begun.
	 */
	private boolean mExiting = false;
	/**
	 * Media-store orientation of the image last looked up by getDateTaken. Because it is static,
	 * saveImageInfo writes back whatever the latest lookup by any instance stored.
	 */
	private static long orientation;
	private static final String TAG = "PE360_AppManager";

	
	/**
	 * Display name read by getDateTaken. When non-null, saveImageInfo writes it over the default
	 * display name.
	 */
	static String displayName = null;
	
	/**
	 * Column list last built by getDateTaken, and saveImageInfo reads its second entry.
	 * getDateTaken must therefore run first; otherwise the update is skipped by the catch-all and
	 * only a stack trace is printed.
	 */
	private static String[] projection;
	/**
	 * Current state id. The low 8 bits select a sub-mode, so masking with ~0xff recovers the mode,
	 * e.g. 0x2A5 & ~0xff = 0x200.
	 */
	private int mState = AppState.STATE_MAIN;
	/**
	 * State before the latest change, handed to listeners; it stays -1 until the first change.
	 */
	private int mPrevState = -1;
	/**
	 * Listeners notified in registration order on each state change; the constructor registers the
	 * action bar manager first.
	 */
	private ArrayList<StateListener> mStateListeners;
	private BottomUIManager mButtonManager;
	private BGThreadManager mThreadManager;
	private ActionBarManager mActionBarManager;
	/**
	 * True from launching the decoration activity until its result returns. While it is set, back
	 * is swallowed, mode buttons are ignored and onStop keeps the sphere view running.
	 */
	private boolean mIsInDecoration = false;
	/**
	 * Blocks mode buttons while portrait is starting or open. onStateClick sets it, and only
	 * setIsInPortraitState clears it.
	 */
	private boolean mIsInPortraitState = false;
	/**
	 * Shared wait dialog, created lazily by getProgressDialog. doSave builds its own separate
	 * dialog instead.
	 */
	private ProgressDialog mProgressDialog;
	private FileHandler mFileHandler;
	private HistoryManager mHistoryManager;
	private Context mContext;
	private Effects mEffects;
	private DialogManager mDialogManager;
	private Portrait mPortrait;
	private ExifInformation mExifInformation;
	/**
	 * Folder to save into when non-null; otherwise doSave writes the new file beside the source
	 * image.
	 */
	private String saveAsPath4CloudOnlyFile;
	private Adjustment mAdjustment;
	private Tone mTone;
    private BottomSticker mBottom;
	private EditView mEditView;
	/**
	 * Mode object that receives touches, overlay drawing and done/cancel. It is null in the main
	 * state.
	 */
	private AppState mCurrState;
	private Decoration mDecoration;
	/**
	 * Sentinel meaning no executor mode is pending in mExecutorMode; getServiceId also returns it.
	 */
	static final int ERROR = -1;
	public final static int REQ_CODE_DECORATION = 0x01;
	public final static int REQ_CODE_EFFECTS_DOWNLOAD = 0x02;
	public final static int REQ_CODE_EFFECTS_MANAGER = 0x03;
	private LinkManager mLinkManager;

		/**
		 * Action-bar callbacks. Plain clicks go to onMenuClicked, and long presses on undo or redo
		 * ask for confirmation before undoing or redoing everything.
		 */
		private ActionBarManager.ActionBarListener mActionBarListener = new ActionBarManager.ActionBarListener(){
		@Override
		public void onMenuClicked(final int id) {
			AppManager.this.onMenuClicked(id);
		}

		@Override
		public boolean isMenuShown() {
			 return AppManager.this.isMenuShown();
		}

		@Override
		public void onMenuLongClicked(final int id) {
			if (id == R.id.action_bar_undo_bg) {
				mDialogManager.show(DialogManager.DIALOG_ID_UNDO_ALL, new DialogManager.DialogListener() {
					@Override
					public void onOther(Object value) {
					}

					@Override
					public void onOk() {
						AppManager.this.doUndoAll();
					}

					@Override
					public void onCancel() {
					}
				});
			} else if (id == R.id.action_bar_redo_bg) {
				mDialogManager.show(DialogManager.DIALOG_ID_REDO_ALL, new DialogManager.DialogListener() {
					@Override
					public void onOther(Object value) {
					}

					@Override
					public void onOk() {
						AppManager.this.doRedoAll();
					}

					@Override
					public void onCancel() {
					}
				});
			}
		}
	};
	
	/**
	 * Taps on the sphere view are handed to the bottom UI's preview handler.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mButtonManager.onPreviewClick();
		}
	};
	/**
	 * Held while either Ctrl key is down. It enables Ctrl+D delete and Ctrl-scroll on the sphere.
	 */
	private boolean isPressCtrl = false;
	
	private String mInputPath;
	
	/**
	 * Path of the latest save, assigned before the file is written. It is null until the first
	 * save, so doShare does nothing before then.
	 */
	String mOutputPath = null;
	
	private ImageData mImageData;
	private boolean mIsUltraPowerSavingMode =false;
	private SphericalView mSphericalView;
	/**
	 * Media scanner connection of the latest full-resolution save. Its callbacks read this field,
	 * so a newer save replaces the connection they see.
	 */
	private MediaScannerConnection conn;
	/**
	 * Construction order matters. The image data must exist before the sphere view takes it, and
	 * the sphere view must exist before the link manager and the mode objects receive it.
	 * originpath becomes the save-as folder, and inputPath is URL-decoded first.
	 */
	public  AppManager(Context context, String inputPath, String originpath) {
		mContext = context;
		mStateListeners = new ArrayList<StateListener>();
		mButtonManager = new BottomUIManager(mContext, this);
		mActionBarManager = new ActionBarManager(mContext);
		mActionBarManager.setActionBarListener(mActionBarListener);
		addStateListener(mActionBarManager);
		mThreadManager = new BGThreadManager(this);
		mFileHandler = new FileHandler(SystemClock.uptimeMillis());
		mHistoryManager = new HistoryManager(this, mContext);
		mDialogManager = new DialogManager(mContext);
		
		saveAsPath4CloudOnlyFile = originpath;
		mInputPath = inputPath;
		// Decode a URL-encoded input path.
		try {
			// Decodes percent escapes and turns '+' into a space, e.g. a%20b.jpg becomes a b.jpg.
			// On a malformed escape the raw path is kept and the error is only printed.
			mInputPath = URLDecoder.decode(mInputPath, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e1) {
			e1.printStackTrace();
		}
		mImageData = new ImageData(mInputPath, mContext, this, mThreadManager);
		initSphericalView();
		
		mLinkManager = new LinkManager(mContext, this, mSphericalView, mInputPath, mImageData);
		
		initStates();
		initEditView();
		
		// DeX mode
		if(Utils.isDesktopMode(mContext)){
			// In desktop mode the bottom UI also gets zoom buttons.
			mButtonManager.initZoomButton();
		}
	}

	/**
	 * Creates the GL sphere view, connects it to this manager, the image data and the tap
	 * listener, and adds it to the gl_layout container. This needs the context to be an Activity.
	 */
	private void initSphericalView() {
		mSphericalView = new SphericalView(mContext);
		mSphericalView.setAppManager(this);
		mSphericalView.setData(mImageData);
		mSphericalView.setOnClickListener(mOnClickListener);
		mSphericalView.updateEnableZoomButtons();
		((FrameLayout)((Activity) mContext).findViewById(R.id.gl_layout)).addView(mSphericalView);
	}

	/**
	 * The overlay starts hidden. Adjustment and bottom sticker show it when entered, and portrait
	 * shows it when a long press is released.
	 */
	private void initEditView() {
		mEditView = (EditView) ((Activity) mContext).findViewById(R.id.editView);
		mEditView.setVisibility(View.GONE);
		mEditView.setOnTouchListener(mEditTouchListener);
		mEditView.setAppManager(this);
	}

	/**
	 * Builds one object per editing mode, each with its own state id. Code throughout this class
	 * compares mCurrState against these exact instances.
	 */
	private void initStates() {
		mAdjustment = new Adjustment(this, mSphericalView, AppState.STATE_ADJUSTMENT);
		mTone = new Tone(this, mSphericalView, AppState.STATE_TONE);
		mEffects = new Effects(this, mSphericalView, AppState.STATE_EFFECTS);
		mPortrait = new Portrait(this, mSphericalView, AppState.STATE_PORTRAIT);
		mBottom = new BottomSticker(this, mSphericalView, AppState.STATE_BOTTOM_LAYOUT);
		mDecoration = new Decoration(this);
	}

	/**
	 * Ctrl is latched on key down and cleared in onKeyUp. Forward-Delete, or D while Ctrl is held,
	 * calls onKeyDelete.
	 */
	public void onKeyDown(KeyEvent event, int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
			isPressCtrl = true;
		}

		if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL || isPressCtrl && keyCode == KeyEvent.KEYCODE_D) {
			onKeyDelete();
		}
	}

	public void onKeyUp(KeyEvent event, int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
			isPressCtrl = false;
		}
	}

	/**
	 * Sets mExiting before releasing anything, and clears the listeners so that no state change
	 * during teardown reaches them.
	 */
	public void onDestroy() {
		mExiting = true;
		mStateListeners.clear();
		mImageData.onDestroy();
		mSphericalView.onDestroy();
		mThreadManager.onDestroy();
		mFileHandler.close();
		mHistoryManager.cleanUp();
		mEffects.onDestroy();
		mPortrait.onDestroy();
		mAdjustment.onDestroy();
        mBottom.onDestroy();
		mLinkManager.onDestroy();
	}

	/**
	 * A repeat of the current state is ignored, so listeners only hear real changes. Entering the
	 * main state drops the current mode object and hides the overlay before listeners run.
	 * onStateClick assigns mCurrState after this call, so listeners still see the earlier value.
	 */
	public void setState(int mode) {
		if (mState != mode) {
			mPrevState = mState;
			mState = mode;

			if (mode == AppState.STATE_MAIN) {
				mCurrState = null;
				mEditView.setVisibility(View.GONE);
			}
			for (StateListener listener : mStateListeners) {
				listener.onStateChange(mState, mPrevState);
			}
		}
	}

	/**
	 * Returns false only when the image is loaded, no decoration is open, the main state is shown,
	 * the link manager declines the press and there is nothing unsaved. Every other path reports
	 * the press as consumed.
	 */
	public boolean onBackPressed() {
		boolean isConsumed = true;

		// Until the image decodes, back is swallowed.
		if (isLoaded()) {
			if (!mIsInDecoration){
				if (mState != AppState.STATE_MAIN && mCurrState != null) {
					// Back finishes the current mode with doDone(true), whereas the Done button
					// passes false.
					mCurrState.doDone(true);
				} else if (mLinkManager.onBackPressed()) {
				} else if (mState == AppState.STATE_MAIN && mHistoryManager.hasUndoHistory(0) && !mHistoryManager.isSaved(0)) {
					mDialogManager.show(DialogManager.DIALOG_ID_SAVE_DISCARD_EXIT, new DialogManager.DialogListener() {
						@Override
						public void onOk() {
							// On low storage the dialog closes without saving or exiting; the
							// toast from checkLowExternalMemory is the only feedback.
							if (checkLowExternalMemory()) {
								return;
							}
							AppManager.this.doSave();
							Runnable r = new Runnable() {

								@Override
								public void run() {
									mThreadManager.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											((Activity) mContext).finish();
											((Activity) mContext).overridePendingTransition(0, 0);
										}
									});
								}
							};
							// Finishing is queued as an original job right after doSave, so for a
							// full-resolution save it goes in after the save job. The finish
							// itself is posted to the UI thread.
							mThreadManager.addOriginalJob(r);
						}
						@Override
						public void onCancel() {
						}
						// The discard choice closes the screen without saving.
						@Override
						public void onOther(Object value) {
							((Activity) mContext).finish();
							((Activity) mContext).overridePendingTransition(0, 0);
						}
					});
				} else {
					// This is the only case that lets the activity handle back itself.
					isConsumed = false;
				}
			}
		}
		return isConsumed;
	}
	/**
	 * Returns true and shows a toast when free space is under MIN_AVAILABLE_MEM_SIZE. An unmounted
	 * volume reports -1, so it also counts as low.
	 */
	public boolean checkLowExternalMemory() {
		boolean lowmem = false;
		if (getAvailExtMemorySize() < MIN_AVAILABLE_MEM_SIZE) {
			Toast.makeText(mContext, R.string.alert_dialog_not_enough_mem_unable_save_file, Toast.LENGTH_SHORT).show();
			lowmem = true;
		}
		return lowmem;
	}
	public static boolean isExtMemAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	/**
	 * Free bytes on primary external storage, or -1 when it is not mounted. The int block count is
	 * widened to long by the multiply, e.g. 100000 blocks × 4096 = 409600000 bytes.
	 */
	public static long getAvailExtMemorySize() {
		long availableBlocks = -1;
		if (isExtMemAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			
			StatFs stat = new StatFs(path.getPath());
			long blockSize;
			blockSize = stat.getBlockSize();
			availableBlocks = stat.getAvailableBlocks() * blockSize;
		}
		return availableBlocks;
	}

	/**
	 * Routes action-bar and options-menu ids. Up acts like back. Save needs the activity's
	 * permission check and enough storage, and then shows the share button. Undo, redo and share
	 * forward to their handlers.
	 */
	public void onMenuClicked(int id) {
		if (id == R.id.action_bar_return) {
			Utils.insertEventSALog(Constants.SCREEN_MAIN, Constants.FEATURE_BACK, "Up button");
			((Activity) mContext).onBackPressed();
			((Activity) mContext).overridePendingTransition(0, 0);
		}else if (id == R.id.action_bar_save_bg || id == R.id.photoeditor_menu_save) {
       
       boolean result = false;
       // Saving goes on only when the activity's permission check returns true.
       result = ((PE360)mContext).launchPermissionForSaveShare();
       
       if(result) 
       { 
		       if(checkLowExternalMemory())
					return;
				
				doSave();
		// Share is enabled as soon as doSave returns, even though a full-resolution save is then
		// still running on the job queue.
		mActionBarManager.setShareViaVisibility(View.VISIBLE);
		mActionBarManager.enableShareVia(true);
       }
		} else if (id == R.id.action_bar_undo_bg || id == R.id.photoeditor_menu_undo) {
			Utils.insertEventSALog(Constants.SCREEN_MAIN, Constants.FEATURE_UNDO, "Undo");
			doUndo();
		} else if (id == R.id.action_bar_redo_bg || id == R.id.photoeditor_menu_redo) {
			Utils.insertEventSALog(Constants.SCREEN_MAIN, Constants.FEATURE_REDO, "Redo");
			doRedo();
		} else if (id == R.id.action_bar_share_bg ||id == R.id.action_bar_share || id == R.id.photoeditor_menu_share) {
			
			
			doShare();
		}
	}

	/**
	 * Shares only once a save has set mOutputPath.
	 */
	private void doShare() {
			
		if (mOutputPath != null) {
			shareVia(mOutputPath);
		
		}
		
	}

	/**
	 * Turns the saved file into a content URI, tags it with the current user and opens a chooser
	 * for ACTION_SEND with read permission granted. Nothing happens when permission is refused or
	 * the file has no content URI.
	 */
	public void shareVia(String currentFilePath) {
    
     boolean permissionResult;
     permissionResult = ((PE360)mContext).launchPermissionForSaveShare();
       if(permissionResult)
      {
		        Uri uri = Utils.getImageContentUri(mContext, new File(currentFilePath));
				if (uri != null) {
					// Prefix the authority with the current user id if it has no user info
					if(uri.getUserInfo() == null || uri.getUserInfo().length() == 0) {
						// Adds the user id to an authority that has no user info, e.g. authority
						// media becomes 10@media for user 10.
						uri = uri.buildUpon().encodedAuthority(
								new StringBuilder().append(UserHandle.myUserId()).append("@").
								append(uri.getEncodedAuthority()).toString()).build();
					}
					final Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					// Extras ask the share sheet for screen-sharing and print actions, plus a
					// quick-connect action when Utils reports a connect app installed.
					shareIntent.putExtra("more_actions_screen_sharing", 1);
					if (Utils.isInstalledQuickConnect(mContext) || Utils.isInstalledOneConnect(mContext)) {
						shareIntent.putExtra("more_actions_quick_connect", 1);
					}
					shareIntent.putExtra("more_actions_print", 1);
					shareIntent.setType("image/*");
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

					// Looks up the activities that accept the send intent and removes this app's
					// own entry from that local list.
					final PackageManager pm = mContext.getApplicationContext().getPackageManager();
					if (pm != null) {
						List<ResolveInfo> info = pm.queryIntentActivities(shareIntent, 0);

						int loc = -1;
						String my_name = mContext.getApplicationContext().getPackageName();

						for (int i = 0; i < info.size(); i++) {
							ResolveInfo ri = info.get(i);
							if (ri.activityInfo.packageName.equals(my_name)) {
								loc = i;
								break;
							}
						}

						if (loc >= 0) {
							info.remove(loc);
						}
					}

					List<LabeledIntent> targetedShareIntents = new ArrayList<LabeledIntent>();

					// The chooser receives an empty labeled-intent array as its initial intents,
					// so it lists what the send intent itself resolves to.
					Intent chooserIntent = Intent.createChooser(shareIntent, mContext.getResources().getString(R.string.share_via));
					LabeledIntent[] extraIntents = targetedShareIntents.toArray(new LabeledIntent[targetedShareIntents.size()]);
					chooserIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					((Activity) mContext).startActivity(chooserIntent);
				}
      }
	}

	/**
	 * Always false, so the action bar never treats the menu as shown.
	 */
	public boolean isMenuShown() {
		return false;
	}

	/**
	 * Same confirmation flow as the action-bar listener's long press: only the undo and redo ids
	 * react, and every other id is ignored.
	 */
	public void onMenuLongClicked(final int id) {
		if (id == R.id.action_bar_undo_bg) {
			mDialogManager.show(DialogManager.DIALOG_ID_UNDO_ALL, new DialogManager.DialogListener() {
				@Override
				public void onOther(Object value) {
				}

				@Override
				public void onOk() {
					AppManager.this.doUndoAll();
				}

				@Override
				public void onCancel() {
				}
			});
		} else if (id == R.id.action_bar_redo_bg) {
			mDialogManager.show(DialogManager.DIALOG_ID_REDO_ALL, new DialogManager.DialogListener() {
				@Override
				public void onOther(Object value) {
				}

				@Override
				public void onOk() {
					AppManager.this.doRedoAll();
				}

				@Override
				public void onCancel() {
				}
			});
		}
	}

	public int getState() {
		return mState;
	}

	/**
	 * Forwards overlay drawing to the current mode. Portrait draws only while the masked state is
	 * still portrait, so a portrait object left current after that state has ended draws nothing.
	 */
	public void drawEdit(Canvas c) {
		if (mCurrState == mAdjustment) {
			mAdjustment.drawEdit(c);
		} else if (mCurrState == mBottom) {
			mBottom.drawEdit(c);
		} else if (mCurrState == mPortrait && (mState & ~0xff) == AppState.STATE_PORTRAIT) {
			mPortrait.drawEdit(c);
		}
	}

	/**
	 * Only adjustment and its sub-states receive radius changes; they are found by masking off the
	 * low 8 bits.
	 */
	public void onRadiusUpdated(float radius) {
		if ((mState & ~0xff) == AppState.STATE_ADJUSTMENT) {
			mAdjustment.onRadiusUpdated(radius);
		}
	}

	/**
	 * Sets undo, redo and save from history slot 0. With no history either way, save is shown but
	 * disabled. When edits are already saved, save is hidden and share is shown. Otherwise save is
	 * shown and share is hidden.
	 */
	public void updateMenuUndoRedo() {
		mActionBarManager.enableUndo(mHistoryManager.hasUndoHistory(0));
		mActionBarManager.enableRedo(mHistoryManager.hasRedoHistory(0));
		mActionBarManager.enableSave(mHistoryManager.hasUndoHistory(0));
		if((!mHistoryManager.hasUndoHistory(0) &&!mHistoryManager.hasRedoHistory(0))){
			mActionBarManager.setSaveVisibility(View.VISIBLE);
			mActionBarManager.enableSave(false);
		}
		else if(mHistoryManager.isSaved(0))
		{
			mActionBarManager.setShareViaVisibility(View.VISIBLE);
			mActionBarManager.enableShareVia(true);
			mActionBarManager.setSaveVisibility(View.GONE);
		}else{
			mActionBarManager.setSaveVisibility(View.VISIBLE);
			mActionBarManager.setShareViaVisibility(View.GONE);
			
		}
	}

	public void showAnimation() {
		if(mSphericalView != null) {
			mSphericalView.showAnimation();
		}
	}

	public void hideAnimation() {
		if(mSphericalView != null ) {
			mSphericalView.hideAnimation(); 
		}
	}
	
	/**
	 * A decoration result always clears mIsInDecoration, hides the progress dialog and resets
	 * sphere velocities. Only RESULT_OK applies the returned rotation and, if at least one sticker
	 * came back, saves the stickers. An OK from the effects manager refreshes effects; other
	 * request codes are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQ_CODE_DECORATION:
				mIsInDecoration = false;
				if(resultCode == Activity.RESULT_OK) {
					Bundle bundle = data.getExtras();
					if (data.getFloatArrayExtra("sphere_geometry") != null) {
						float[] sphere_geometry = data.getFloatArrayExtra("sphere_geometry");
						mSphericalView.updateRotation(sphere_geometry);
					}
					
					ArrayList<StickerInfo> stickersInfo = bundle.getParcelableArrayList("stickersInfo");
					ArrayList<Integer> stickerFilesInfo = bundle.getIntegerArrayList("stickerFilesInfo");
					RectF previewRect = bundle.getParcelable("previewRect");
					
					if (stickersInfo != null && stickersInfo.size() > 0) {
						mDecoration.saveDecoration(stickersInfo, stickerFilesInfo, previewRect);
					}

				}
				
				hideProgress();
				mSphericalView.resetVelocities();
				break;
			case REQ_CODE_EFFECTS_MANAGER:
				if (resultCode == Activity.RESULT_OK) {
					mEffects.onDBUpdate(false);
				}	
				break;
		}
	}

	public void onStickerExit() {
		mBottom.onStickerExit();
	}

	/**
	 * Shared UI is always refreshed. Among the modes, only tone, portrait or effects receive the
	 * new language, and only when current.
	 */
	public void onLanguageChanged() {
		mDialogManager.onLanguageChanged();
		mButtonManager.onLanguageChanged();
		mActionBarManager.onLanguageChanged();
		if(mCurrState == mTone){
			mTone.onLanguageChanged();
		}else if(mCurrState == mPortrait){
			mPortrait.onLanguageChanged();
		}else if(mCurrState == mEffects){
			mEffects.onLanguageChanged();
		}
	}

	public void onOrientationChanged() {
		mButtonManager.onOrientationChanged();
	}

	/**
	 * Stores the power-saving flag for isUltraPowerSavingMode and relays it to the bottom bar.
	 */
	public void updateBottomUI(boolean isUltraPowerSavingMode) {
		mIsUltraPowerSavingMode = isUltraPowerSavingMode;
		mButtonManager.updateBottomUI(isUltraPowerSavingMode);
		
	}
	public boolean isUltraPowerSavingMode() {
		return mIsUltraPowerSavingMode ;
	}

	public void showPreviousText(boolean visible) {
		mButtonManager.showPrevious(visible);
	}

	/**
	 * True only in the effects mode when no effect is chosen.
	 */
	public boolean isNoeffectState() {
		if (getCurrentState() == mEffects && mEffects.isNoeffect()) {
			return true;
		}
		return false;
	}

	public void onLongClick() {
		if (mCurrState == mPortrait) {
		}
	}
	public void desktopLongClick(){
		mSphericalView.onLongClick();
	}
	/**
	 * Releasing a long press in portrait shows the overlay again.
	 */
	public void onLongClickUp() {
		if (mCurrState == mPortrait) {
			mEditView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only portrait handles taps; every other mode reports the tap unhandled.
	 */
	public boolean onSingleTapUP(MotionEvent e) {
		if (mCurrState == mPortrait) {
			return mPortrait.onSingleTap(e);
		}
		return false;
	}
	/**
	 * The bottom bar and bottom sticker always resize. Effects, portrait and adjustment resize
	 * only when current.
	 */
	public void onMultiWindowUpdate() {
		mButtonManager.onSizeChanged();
		if (mCurrState == mEffects) {
			mEffects.onSizeChanged();
		}
		mBottom.onSizeChanged();
		if (mCurrState == mPortrait) {
			mPortrait.onSizeChanged();
		}
		if (mCurrState == mAdjustment) {
			mAdjustment.onSizeChanged();
		}	
	}

	public LinkManager getLinkManager() {
		return mLinkManager;
	}	
	public void setScale(float scale){
		mSphericalView.setScale(scale);
		
	}

	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		mButtonManager.onCreateContextMenu(menu, v, menuInfo);
	}

	public void onContextMenuItemSelected(MenuItem item) {
		mButtonManager.onContextMenuItemSelected(item);
	}

	/**
	 * Ctrl-scroll reaches the sphere in any mode except portrait and its sub-states. Without Ctrl
	 * the event is left unhandled.
	 */
	public boolean onScroll(MotionEvent e) {
		if (isPressCtrl && (mState & ~0xff) != AppState.STATE_PORTRAIT) {
			return mSphericalView.onScroll(e);
		}
		return false;
	}

	/**
	 * A listener already present is not added again, so it is notified once per change.
	 */
	public void addStateListener(StateListener listener) {
		if (!mStateListeners.contains(listener)) {
			mStateListeners.add(listener);
		}
	}

	public void removeListener(StateListener listener) {
		if (mStateListeners.contains(listener)) {
			mStateListeners.remove(listener);
		}
	}

	public void removeAllListeners() {
		mStateListeners.clear();
	}

	public boolean isExiting() {
		return mExiting;
	}

	public void setIsInPortraitState(boolean b) {
		mIsInPortraitState = b;
	}

	/**
	 * Any failure to show the dialog is caught and only printed.
	 */
	public void showProgress() {
		try{
			getProgressDialog().show();
		}catch (Exception e){
			e.printStackTrace();
		}	
	}

	public void hideProgress() {
		getProgressDialog().hide();
	}

	/**
	 * Builds one non-cancelable dialog on first use. The message is reset on every call, so it
	 * follows the current locale.
	 */
	public ProgressDialog getProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mContext, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
			mProgressDialog.setCancelable(false);
		}

		mProgressDialog.setMessage(mContext.getString(R.string.alert_dialog_please_wait));
		return mProgressDialog;
	}

	/**
	 * The image counts as loaded only after ImageData reports a successful decode. Back, executor
	 * requests and clicks wait on this.
	 */
	public boolean isLoaded() {
		return mImageData != null && mImageData.isDecodeSucess();
	}

	/**
	 * Clicks are dropped while an existing ImageData has not finished decoding.
	 */
	public void onClick(View v) {
		if (mImageData == null || mImageData.isDecodeSucess()) {
			onClick(v.getId());
		}
	}
	/**
	 * Mode buttons act only when the bottom menu is shown and neither portrait nor decoration is
	 * in progress. Each mode is entered only from the main state; adjustment and bottom sticker
	 * also show the overlay.
	 */
	public void onStateClick(int state) {
		if (getBottomManager().isMenuShown() && !mIsInPortraitState && !mIsInDecoration) {
			switch (state) {
				case AppState.STATE_ADJUSTMENT:
					if (mState == AppState.STATE_MAIN) {
						if (Utils.isDream()) {
							Utils.insertEventSALog(Constants.SCREEN_MAIN, Constants.FEATURE_ADJUSTMENT, "Transform");
						}else{
							Utils.insertLog(mContext, "G100", "Adjustment");
						}
						setState(AppState.STATE_ADJUSTMENT);
						mCurrState = mAdjustment;
						
						mEditView.setVisibility(View.VISIBLE);
						Utils.insertScreenViewSALog(Constants.SCREEN_ADJUSTMENT);
					}
					break;
				case AppState.STATE_EFFECTS:
					if (mState == AppState.STATE_MAIN) {
						if (Utils.isDream()) {
							Utils.insertEventSALog(Constants.SCREEN_MAIN, Constants.FEATURE_EFFECT, "Effects");
						}
						Utils.insertLog(mContext, "G100", "Effect");
						setState(AppState.STATE_EFFECTS);
						mCurrState = mEffects;
						Utils.insertScreenViewSALog(Constants.SCREEN_EFFECT);
					}
					break;
				case AppState.STATE_TONE:
					if (mState == AppState.STATE_MAIN) {
						if (Utils.isDream()) {
							Utils.insertEventSALog(Constants.SCREEN_MAIN, Constants.FEATURE_TONE, "Tone");
						}else{
							Utils.insertLog(mContext, "G100", "Tone");
						}
						setState(AppState.STATE_TONE);
						mCurrState = mTone;
						Utils.insertScreenViewSALog(Constants.SCREEN_TONE);
					}
					break;
				case AppState.STATE_PORTRAIT:
					if (mState == AppState.STATE_MAIN) {
						mIsInPortraitState = true;
						Log.i(TAG, "portrait launching...");
						Utils.insertEventSALog(Constants.SCREEN_MAIN, Constants.FEATURE_PORTRAIT, "Portrait");
						// Portrait starts on a worker thread if the bottom bar is not animating,
						// passing the pending executor-response flag and then clearing it.
						// mCurrState is set here, but mState is left unchanged.
						new Thread(){
							public void run() {
								if (!mButtonManager.isBototmBarAnimating()) {
									mPortrait.start(mEditView, mSendExecutorResponse);
									mSendExecutorResponse = false;
								}
							};
						}.start();
						mCurrState = mPortrait;
						Utils.insertScreenViewSALog(Constants.SCREEN_PORTRAIT);
					}
					break;
				case AppState.STATE_BOTTOM_LAYOUT:
					if (mState == AppState.STATE_MAIN) {
						Utils.insertEventSALog(Constants.SCREEN_MAIN, Constants.FEATURE_PATCH, "Patch");
						setState(AppState.STATE_BOTTOM_LAYOUT);
						mCurrState = mBottom;
						mEditView.setVisibility(View.VISIBLE);
						Utils.insertScreenViewSALog(Constants.SCREEN_BOTTOM_STICKERS);
					}
					break;
				case AppState.STATE_DECORATION:
					// Decoration needs the separate photo editor package. Without it a download
					// popup appears and nothing else happens.
					if (!isPhotoEditorInstalled(mContext)) { 
						((PE360) getContext()).showPopupDownload();
						return;
					}
					if (mState == AppState.STATE_MAIN) {
						Utils.insertEventSALog(Constants.SCREEN_MAIN, Constants.FEATURE_DECORATION, "Decoration");
						// Starts decoration on a worker thread. mIsInDecoration is set at once,
						// which blocks a second start until onActivityResult clears it.
						if(!mIsInDecoration) {
							new Thread(){
								public void run() {
									mDecoration.start(mSendExecutorResponse);
									mSendExecutorResponse = false;
								};
							}.start();
							mIsInDecoration = true;
							// Only the action bar is switched to the main state; mState itself is
							// unchanged.
							mActionBarManager.setState(AppState.STATE_MAIN);
						}
						Utils.insertScreenViewSALog(Constants.SCREEN_DECORATION);
					} 
					break;
			}
		}
	}
	/**
	 * True when the package manager finds the photo editor package, false when the lookup throws
	 * NameNotFoundException.
	 */
	public static boolean isPhotoEditorInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.sec.android.mimage.photoretouching", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Sub-mode buttons act only while their parent mode object is current. Smart, tone and
	 * portrait sub-modes become the new mState, while crop modes, rotate, crop and reset call the
	 * adjustment object directly.
	 */
	public void onSubStateClick(int subState) {
		switch (subState) {
			case AppState.ADJUSTMENT_LASSO:
				// Lasso is refused once adjustment reports done. The hint toast appears even when
				// adjustment is not the current mode.
				if (mAdjustment != null && !mAdjustment.getmIsDone()) {
					Utils.insertEventSALog("872", "8823", "Lasso");
					if (mCurrState == mAdjustment) {
						mAdjustment.lasso();
					}
					Toast.makeText(mContext, R.string.draw_around_the_area_you_want_to_crop, Toast.LENGTH_SHORT).show();
				}					
				break;
			case AppState.ADJUSTMENT_SMART_AUTO:
				Utils.insertEventSALog("873", "8029", "Snap to shape");
				if (mAdjustment != null && mCurrState == mAdjustment) {
					setState(AppState.ADJUSTMENT_SMART_AUTO);
				}
				break;
			case AppState.ADJUSTMENT_SMART_ADD:
				Utils.insertEventSALog("873", "8030", "Select manually");
				if (mAdjustment != null && mCurrState == mAdjustment) {
					setState(AppState.ADJUSTMENT_SMART_ADD);
				}
				break;
			case AppState.ADJUSTMENT_SMART_SUB:
				Utils.insertEventSALog("873", "8031", "Deselect");
				if (mAdjustment != null && mCurrState == mAdjustment) {
					setState(AppState.ADJUSTMENT_SMART_SUB);
				}
				break;
			case AppState.ADJUSTMENT_MODE_NONE:
				Utils.insertLog(mContext, "G200", "Crop None");
				if (mAdjustment != null && mCurrState == mAdjustment) {
					mAdjustment.onCropClick(Adjustment.CropState.NONE);
					
				}
				break;
			case AppState.ADJUSTMENT_MODE_FREE:
				if (mAdjustment != null && mCurrState == mAdjustment) {
					mAdjustment.onCropClick(Adjustment.CropState.FREE);
					
				}
				break;
			case AppState.ADJUSTMENT_MODE_ONE_ONE:
				Utils.insertLog(mContext, "G200", "Crop 1:1");
				if (mAdjustment != null && mCurrState == mAdjustment) {
					mAdjustment.onCropClick(Adjustment.CropState.ONE_ONE);
					
				}
				break;
			case AppState.ADJUSTMENT_MODE_FOUR_THREE:
				Utils.insertLog(mContext, "G200", "Crop 4:3");
				if (mAdjustment != null && mCurrState == mAdjustment) {
					mAdjustment.onCropClick(Adjustment.CropState.FOUR_THREE);
					
				}
				break;
			case AppState.ADJUSTMENT_MODE_THREE_FOUR:
				Utils.insertLog(mContext, "G200", "Crop 3:4");
				if (mAdjustment != null && mCurrState == mAdjustment) {
					mAdjustment.onCropClick(Adjustment.CropState.THREE_FOUR);
					
				}
				break;
			case AppState.ADJUSTMENT_MODE_SIXTEEN_NINE:
				Utils.insertLog(mContext, "G200", "Crop 16:9");
				if (mAdjustment != null && mCurrState == mAdjustment) {
					mAdjustment.onCropClick(Adjustment.CropState.SIXTEEN_NINE);
					
				}
				break;
			case AppState.ADJUSTMENT_MODE_NINE_SIXTEEN:
				Utils.insertLog(mContext, "G200", "Crop 9:16");
				if (mAdjustment != null && mCurrState == mAdjustment) {
					mAdjustment.onCropClick(Adjustment.CropState.NINE_SIXTEEN);
					
				}
				break;
			case AppState.ADJUSTMENT_MODE_ROTATE:
				Utils.insertLog(mContext, "G200", "Rotate");
				if (mAdjustment != null && mCurrState == mAdjustment) { 
					Log.d(TAG, " mAdjustment.rotate(); ");
					mAdjustment.rotate();
				}
				break;
			case AppState.ADJUSTMENT_MODE_CROP:
				Utils.insertLog(mContext, "G200", "Crop");
				if (mAdjustment != null && mCurrState == mAdjustment) {
					mAdjustment.crop();
				}
				break;
			case AppState.ADJUSTMENT_MODE_RESET:
				Utils.insertEventSALog("872", "8824", "Reset");
				if (mAdjustment != null && mCurrState == mAdjustment) {
					mAdjustment.reset();
					
				}
				break;
			case AppState.TONE_HDR:
				Utils.insertLog(mContext, "G200", "Hdr");
				if (mTone != null && mCurrState == mTone) {
					setState(AppState.TONE_HDR);
				}
				break;
			case AppState.TONE_BRIGHTNESS:
				Utils.insertLog(mContext, "G200", "Brightness");
				if (mTone != null && mCurrState == mTone) {
					setState(AppState.TONE_BRIGHTNESS);
				}
				break;
			case AppState.TONE_CONTRAST:
				Utils.insertLog(mContext, "G200", "Contrast");
				if (mTone != null && mCurrState == mTone) {
					setState(AppState.TONE_CONTRAST);
				}
				break;
			case AppState.TONE_SATURATION:
				Utils.insertLog(mContext, "G200", "Saturation");
				if (mTone != null && mCurrState == mTone) {
					setState(AppState.TONE_SATURATION);
				}
				break;
			case AppState.TONE_TEMPERATURE:
				Utils.insertLog(mContext, "G200", "Temperature");
				if (mTone != null && mCurrState == mTone) {
					setState(AppState.TONE_TEMPERATURE);
				}
				break;
			case AppState.TONE_HUE:
				Utils.insertLog(mContext, "G200", "Hue");
				if (mTone != null && mCurrState == mTone) {
					setState(AppState.TONE_HUE);
				}
				break;
			case AppState.PORTRAIT_BRIGHTEN:
				if (mPortrait != null && mCurrState == mPortrait) {
					setState(AppState.PORTRAIT_BRIGHTEN);
				}
				break;
			case AppState.PORTRAIT_LARGE_EYE:
				if (mPortrait != null && mCurrState == mPortrait) {
					setState(AppState.PORTRAIT_LARGE_EYE);
				}
				break;
			case AppState.PORTRAIT_SLIM_FACE:
				if (mPortrait != null && mCurrState == mPortrait) {
					setState(AppState.PORTRAIT_SLIM_FACE);
				}
				break;
			case AppState.PORTRAIT_SOFTEN_FACE:
				if (mPortrait != null && mCurrState == mPortrait) {
					setState(AppState.PORTRAIT_SOFTEN_FACE);
				}
				break;
			case AppState.PORTRAIT_BLUR:
				if (mPortrait != null && mCurrState == mPortrait) {
					setState(AppState.PORTRAIT_BLUR);
				}
				break;
		}
	}

	/**
	 * Maps a view id to a sticker, a color, a mode, a sub-mode, or done/cancel. Ids not listed do
	 * nothing.
	 */
	public void onClick(int id) {
		switch (id) {
			case R.id.bs_color_picker:
			case R.id.bs_none:
			case R.id.bs_1:
			case R.id.bs_2:
			case R.id.bs_3:
			case R.id.bs_4:
			case R.id.bs_5:
			case R.id.bs_6:
			case R.id.bs_7:
			case R.id.bs_8:
			case R.id.bs_9:
			case R.id.bs_10:
			case R.id.bs_11:
			case R.id.bs_12:
			case R.id.bs_13:
				// Sticker and color ids only reach the bottom sticker mode, and only while it is
				// current.
				if (mBottom != null && mCurrState == mBottom) {
					mBottom.onStickerClick(id);
				}
				break;
			case R.id.collage_colorpicker_color_01:
			case R.id.collage_colorpicker_color_02:
			case R.id.collage_colorpicker_color_03:
			case R.id.collage_colorpicker_color_04:
			case R.id.collage_colorpicker_color_05:
			case R.id.collage_colorpicker_color_06:
			case R.id.collage_colorpicker_color_07:
			case R.id.collage_colorpicker_color_08:
			case R.id.collage_colorpicker_color_09:
			case R.id.collage_colorpicker_color_10:
			case R.id.collage_colorpicker_color_11:
			case R.id.collage_colorpicker_color_12:
			case R.id.collage_colorpicker_color_13:
			case R.id.collage_colorpicker_color_14:	
				if (mBottom != null && mCurrState == mBottom) {
					mBottom.updateColorPickerBG(id);
				}
				break;
			case R.id.popupTxt:
				mActionBarManager.handlePopupClick();
				break;
			case R.id.adjustment:
				onStateClick(AppState.STATE_ADJUSTMENT);
				break;
			case R.id.tone:
				onStateClick(AppState.STATE_TONE);
				break;
			case R.id.effects:
				onStateClick(AppState.STATE_EFFECTS);
				break;
			case R.id.portrait:
				onStateClick(AppState.STATE_PORTRAIT);
				break;
			case R.id.bottom:
				onStateClick(AppState.STATE_BOTTOM_LAYOUT);
				break;
			case R.id.decoration:
				onStateClick(AppState.STATE_DECORATION);
				break;
			case R.id.lasso:
				onSubStateClick(AppState.ADJUSTMENT_LASSO);
				break;
			case R.id.auto:
				onSubStateClick(AppState.ADJUSTMENT_SMART_AUTO);
				break;
			case R.id.add:
				onSubStateClick(AppState.ADJUSTMENT_SMART_ADD);
				break;
			case R.id.remove:
				onSubStateClick(AppState.ADJUSTMENT_SMART_SUB);
				break;
			case R.id.sub_btn_adjustment_none:
				onSubStateClick(AppState.ADJUSTMENT_MODE_NONE);
				break;
			case R.id.sub_btn_adjustment_free:
				onSubStateClick(AppState.ADJUSTMENT_MODE_FREE);
				break;
			case R.id.sub_btn_adjustment_1_1:
				onSubStateClick(AppState.ADJUSTMENT_MODE_ONE_ONE);
				break;
			case R.id.sub_btn_adjustment_4_3:
				onSubStateClick(AppState.ADJUSTMENT_MODE_FOUR_THREE);
				break;
			case R.id.sub_btn_adjustment_3_4:
				onSubStateClick(AppState.ADJUSTMENT_MODE_THREE_FOUR);
				break;
			case R.id.sub_btn_adjustment_16_9:
				onSubStateClick(AppState.ADJUSTMENT_MODE_SIXTEEN_NINE);
				break;
			case R.id.sub_btn_adjustment_9_16:
				onSubStateClick(AppState.ADJUSTMENT_MODE_NINE_SIXTEEN);
				break;
			case R.id.rotate:
				onSubStateClick(AppState.ADJUSTMENT_MODE_ROTATE);
				break;
			case R.id.crop:
				onSubStateClick(AppState.ADJUSTMENT_MODE_CROP);
				break;
			case R.id.reset:
				onSubStateClick(AppState.ADJUSTMENT_MODE_RESET);
				break;
			case R.id.hdr:
				onSubStateClick(AppState.TONE_HDR);
				break;
			case R.id.brightness:
				onSubStateClick(AppState.TONE_BRIGHTNESS);
				break;
			case R.id.contrast:
				onSubStateClick(AppState.TONE_CONTRAST);
				break;
			case R.id.saturation:
				onSubStateClick(AppState.TONE_SATURATION);
				break;
			case R.id.temperature:
				onSubStateClick(AppState.TONE_TEMPERATURE);
				break;
			case R.id.hue:
				onSubStateClick(AppState.TONE_HUE);
				break;
			case R.id.face_brightness:
				onSubStateClick(AppState.PORTRAIT_BRIGHTEN);
				break;
			case R.id.large_eyes:
				onSubStateClick(AppState.PORTRAIT_LARGE_EYE);
				break;
			case R.id.slim_face:
				onSubStateClick(AppState.PORTRAIT_SLIM_FACE);
				break;
			case R.id.soften_face:
				onSubStateClick(AppState.PORTRAIT_SOFTEN_FACE);
				break;
			case R.id.blur:
				onSubStateClick(AppState.PORTRAIT_BLUR);
				break;
			// Cancel and Done log first, while mState still names the mode, and then hand off to
			// the mode. With no current mode they do nothing.
			case R.id.action_bar_cancel:
				if (mCurrState != null) {
					addSACancelBtnLogs();
					mCurrState.doCancel();
				}
				break;
			case R.id.action_bar_done:
				if (mCurrState != null) {
					addSAApplyBtnLogs();
					mCurrState.doDone(false);
				}
				break;
		}
	}

	/**
	 * Logs the cancel under the mode found by masking mState. Adjustment lasso and smart sub-modes
	 * log under their own ids, and plain adjustment logs only when mState is between 512 and 2047.
	 */
	private void addSACancelBtnLogs() {
		switch (mState & ~0xff) {
			case AppState.STATE_ADJUSTMENT:
				if (mAdjustment.getCurrentState() == AppState.ADJUSTMENT_LASSO || mAdjustment.getCurrentState() >= AppState.ADJUSTMENT_SMART) {
					Utils.insertEventSALog("873", "8854", "Cancel");
				} else if (mState >= 512 && mState < 2048) {
					Utils.insertEventSALog(Constants.SCREEN_ADJUSTMENT, Constants.ADJUSTMENT_FEATURE_CANCEL, "Cancel");
				}
				break;
			case AppState.STATE_EFFECTS:
				Utils.insertEventSALog(Constants.SCREEN_EFFECT, Constants.FEATURE_EFFECT_CANCEL, "Cancel");
				break;
			case AppState.STATE_TONE:
				Utils.insertEventSALog(Constants.SCREEN_TONE, Constants.TONE_FEATURE_CANCEL, "Cancel");
				break;
			case AppState.STATE_PORTRAIT:
				Utils.insertEventSALog(Constants.SCREEN_PORTRAIT, Constants.FEATURE_PORTRAIT_CANCEL, "Cancel");
				break;
			case AppState.STATE_BOTTOM_LAYOUT:{
				Utils.insertEventSALog(Constants.SCREEN_BOTTOM_STICKERS, "8916", "Cancel");
				break;
			}
		}
	}

	/**
	 * Logs Apply with the same mode and range tests as the cancel logging.
	 */
	private void addSAApplyBtnLogs() {
		switch (mState & ~0xff) {
			case AppState.STATE_ADJUSTMENT:
				if (mAdjustment.getCurrentState() == AppState.ADJUSTMENT_LASSO || mAdjustment.getCurrentState() >= AppState.ADJUSTMENT_SMART) {
					Utils.insertEventSALog("873", "8855", "Apply");
				} else if (mState >= 512 && mState < 2048) {
					Utils.insertEventSALog(Constants.SCREEN_ADJUSTMENT, Constants.ADJUSTMENT_FEATURE_APPLY, "Apply");
				}
				break;
			case AppState.STATE_EFFECTS:
				Utils.insertEventSALog(Constants.SCREEN_EFFECT, Constants.FEATURE_EFFECT_APPLY, "Apply");
				break;
			case AppState.STATE_TONE:
				Utils.insertEventSALog(Constants.SCREEN_TONE, Constants.TONE_FEATURE_APPLY, "Apply");
				break;
			case AppState.STATE_PORTRAIT:
				Utils.insertEventSALog(Constants.SCREEN_PORTRAIT, Constants.FEATURE_PORTRAIT_APPLY, "Apply");
				break;

			case AppState.STATE_BOTTOM_LAYOUT:{
				Utils.insertEventSALog(Constants.SCREEN_BOTTOM_STICKERS, "8917", "Apply");
				break;
			}
		}
	}

	public void onPreviewUpdate(int width, int height) {
	}
	
	public HistoryManager getHistoryManager() {
		return mHistoryManager;
	}

	/**
	 * Pushes the current preview pixels, size and crop flag to the sphere view. It does nothing if
	 * either object is missing.
	 */
	public void onPreviewUpdated() {
		if (mImageData != null && mSphericalView != null) {
			mSphericalView.updateImage(mImageData.getPreviewBuffer(), mImageData.getPreviewWidth(), mImageData.getPreviewHeight(), mImageData.isCroppedImage());
		}
	}

	public void onIconUpdated(Bitmap icon) {
	}

	public FileHandler getFileHandler() {
		return mFileHandler;
	}

	public int getServiceId() {
		return ERROR;
	}

	public void onOriginalUpdated() {
		mSphericalView.onOriginalUpdate();
	}

	/**
	 * The effects database is set up lazily on resume, except in ultra power saving mode or when
	 * it is already set up. Effects is resumed only when mState equals the effects state exactly.
	 */
	public void onResume() {
		if (mEffects != null && !Utils.isUltraPowerSavingMode(mContext) && !mEffects.isDBInitialised()) {
			mEffects.initializeDB();
		}
		if (mState == AppState.STATE_EFFECTS && mEffects != null) {
			mEffects.onResume();
		}
		if(mButtonManager != null)
			mButtonManager.onResume();

	}
	/**
	 * Matches onResume: only the exact effects state is paused.
	 */
	public void onPause() {
		if (mState == AppState.STATE_EFFECTS) {
			mEffects.onPause();
		}
	}
	public void onStart() {
		
		if(mSphericalView!=null)
		{
			mSphericalView.onResume();
		}
	}

	/**
	 * The sphere view keeps running while decoration is open. In portrait, the activity gets back
	 * the orientation stored by the portrait object.
	 */
	public void onStop() {
		if(mSphericalView!=null && !mIsInDecoration)
		{
			mSphericalView.onPause();
		}
		if ((mState & ~0xff) == AppState.STATE_PORTRAIT) {
			((Activity) mContext).setRequestedOrientation(mPortrait.mOrientation);
		}
	}
	
	/**
	 * Runs on the UI thread. The current mode re-lays out for the new size, and the bottom bar
	 * does too when the navigation bar changed.
	 */
	public void onSizeUpdate(boolean isNavigationChanged) {
		mThreadManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mCurrState != null) {
					mCurrState.onOrientationChanged();
				}
				
				if (isNavigationChanged && mButtonManager != null) {
					mButtonManager.onNavigationChanged();
				}
			}
		});
	}
	public Context getContext() {
		return mContext;
	}
	public ImageData getImageData() {
		return mImageData;
	}
	public BGThreadManager getThreadManager() {
		return mThreadManager;
	}
	/**
	 * Inflates the menu resource and hands the menu to the action bar manager.
	 */
	public void setMenu(Menu menu) {
		((Activity)mContext).getMenuInflater().inflate(R.menu.menu, menu);
		mActionBarManager.setMenu(menu);
	}
	public void onKeyDelete() {
	}
	/**
	 * postInvalidate lets any thread request an overlay redraw.
	 */
	public void requestDraw() {
		mEditView.postInvalidate();
	}
	/**
	 * Overlay touches first hide the sticker color picker, then go to the current mode, and then
	 * the overlay is redrawn. With no current mode the touch is unhandled.
	 */
	private View.OnTouchListener mEditTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean ret = false;
			if (mCurrState != null) {
				mBottom.setColorPickerShow(false);
				ret = mCurrState.onTouchEvent(event);				
				mEditView.invalidate();				
			}
			return ret;
		}
	};
	
	
	
	/**
	 * Mode opened by the executor that is still waiting for a response, or ERROR when none is
	 * pending.
	 */
	private int mExecutorMode = ERROR;
	/**
	 * Set before the executor opens portrait or decoration. The start thread passes it to the mode
	 * and clears it, so only that launch reports back.
	 */
	private boolean mSendExecutorResponse = false;
	/**
	 * Shows a wait dialog and writes a timestamped copy. An uncropped image is saved at full
	 * resolution as JPEG on the original-job queue, with XMP, extended data, link data and a media
	 * scan. A cropped image is saved from the preview buffer on the calling thread. Both end on
	 * the UI thread by marking history slot 0 saved and toasting the folder.
	 */
	private void doSave() {
			Utils.insertEventSALog(Constants.SCREEN_MAIN, Constants.FEATURE_SAVE, "Save");
			final ProgressDialog dialog = new ProgressDialog(mContext);
			dialog.setMessage(mContext.getResources().getString(R.string.alert_dialog_please_wait));
			dialog.getWindow().setGravity(Gravity.CENTER);
			dialog.setCancelable(false);
			dialog.show();
			

			if (!mImageData.isCroppedImage()) {
				Runnable r = new Runnable() {
					public void run() {
						// File name is the time formatted as yyyyMMdd_HHmmss plus .jpg, so two
						// saves within one second give the same name.
						SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMdd_HHmmss");
						String outputPath;
						if(saveAsPath4CloudOnlyFile !=null){
							outputPath = saveAsPath4CloudOnlyFile +  File.separator   + sdfNow.format(new Date(System.currentTimeMillis()))+ ".jpg";
							String dir ;
							// The folder part is cut at the last '/' and created when missing; the
							// mkdirs result is only logged.
							dir = outputPath.substring(0, outputPath.lastIndexOf('/'));
							File d = new File(dir);
							if( !d.exists() ) {
								boolean isDirCreated;	
								isDirCreated	= d.mkdirs();
								Log.d(TAG, " isDirCreated " + isDirCreated );
							}
						}else{
							// Without a save-as folder the file goes beside the source. If the
							// source has no parent, the prefix is a single space.
							File file = new File(mImageData.getFilePath());
							File parent = file.getParentFile();
							String absolutepath = " ";
							if(parent != null)
								absolutepath = parent.getAbsolutePath();
							outputPath = absolutepath + "/" + sdfNow.format(new Date(System.currentTimeMillis()))+".jpg";
						}
					
						// Set before the write, so the later EXIF, link and share steps use this
						// path.
						mOutputPath = outputPath;
						File delfile = new File(outputPath);
			 			boolean status;
			 			// Any file already at this path is removed first; the result is only
			 			// logged.
			 			status = delfile.delete();
			 			Log.d(TAG, " status = " + status);
	
						// Nothing below runs unless the original has a positive width and height
						// and history slot 0 has a current event.
						if (mImageData.getOriginalWidth() > 0 && mImageData.getOriginalHeight() > 0 && mHistoryManager.getCurrentEvent(0) != null) {
							
							// If the loaded original buffer does not belong to the current history
							// event, the matching original is loaded first, so the saved pixels
							// reflect the latest edit.
							if (mHistoryManager.getCurrentEvent(0) != null && mImageData.getOriginalBufferId() != mHistoryManager.getCurrentEvent(0).getOriginalId()) {
								mImageData.loadOriginal(mHistoryManager.getCurrentEvent(0));
							}
							
							// Write removable storage paths through /mnt/media_rw/
								String writePath = outputPath;
								FileOutputStream fos = null;
								try {
								     // On a removable volume the 9-character /storage/ prefix is
								     // replaced, e.g. /storage/card/DCIM/a.jpg becomes
								     // /mnt/media_rw/card/DCIM/a.jpg. Any exception from the check
								     // leaves the path unchanged.
								     if (Environment.isExternalStorageRemovable(new File(writePath)) && writePath.startsWith("/storage/")) {
								         writePath = writePath.substring(9);
								         writePath = "/mnt/media_rw/" + writePath;
								     }
								} catch (Exception e) {
								}
				            // Full-resolution ARGB copy of the original pixels, compressed to JPEG
				            // at quality 80 and recycled afterwards.
				            Bitmap outbitmap = Bitmap.createBitmap(mImageData.getOriginalBuffer(), mImageData.getOriginalWidth(), mImageData.getOriginalHeight(), Bitmap.Config.ARGB_8888);
							try {
								fos = new FileOutputStream(writePath);
								outbitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
								// Nothing was written, so the edits stay unsaved and no success is shown.
								outbitmap.recycle();
								((Activity) mContext).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dialog.dismiss();
									}
								});
								return;
							}finally {
								// The stream is closed whether or not compression succeeded.
								if (fos != null) {
									try {
										fos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							outbitmap.recycle();
							
							
								try {
									// Copies the source's XMP metadata into the new file through
									// the same removable-volume rewrite. Only the XMPMetaImpl form
									// is written, and a missing source is only printed.
									XMPMeta xmpMeta = XmpUtil.extractXMPMeta(new FileInputStream(mImageData.getFilePath()));
									if(xmpMeta != null ) {
										if(xmpMeta instanceof XMPMetaImpl) {
											String tmpOutput = mOutputPath;
											try {
											     if (Environment.isExternalStorageRemovable(new File(tmpOutput)) && tmpOutput.startsWith("/storage/")) {
											    	 tmpOutput = tmpOutput.substring(9);
											    	 tmpOutput = "/mnt/media_rw/" + tmpOutput;
											     }
											} catch (Exception e) {
											}
											XmpUtil.writeXMPMeta(tmpOutput,xmpMeta);
										}
									}	
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							

							try {
								// Copies the SemExtendedFormat data of the source to the saved
								// file; an IOException is only printed.
								SemExtendedFormat.copyAllData(new File(mImageData.getFilePath()), new File(outputPath));
							} catch (IOException e) {
								e.printStackTrace();
							}								
								// The link manager stores its data for the new path.
								mLinkManager.saveLinkImage(mOutputPath);
							final String savedPath =outputPath;
							// Once connected, the scanner scans the storage form of the path as
							// PNG or JPEG by extension. On completion the source's date taken is
							// written to the new entry if the media store knows the source, and
							// the connection is closed.
							conn = new MediaScannerConnection(mContext, new MediaScannerConnection.MediaScannerConnectionClient() {
								public void onMediaScannerConnected() {
									
									 Log.i("PE360_Scanner", "onMediaScannerConnected: outputpath " + savedPath);
									 String stringOutputPath  = Utils.changePathFromMntToStorage(savedPath);
							            if (conn.isConnected()) {
							               
							                    if (stringOutputPath.endsWith(".png")) {
							                        conn.scanFile(stringOutputPath, "image/png");
							                    } else {
							                        conn.scanFile(stringOutputPath, "image/jpeg");
							                    }
					                }
								}

								public void onScanCompleted(String path, Uri uri) {
									
									// getDateTaken must run before saveImageInfo, since it fills
									// the static fields that saveImageInfo writes.
									long dateTaken = getDateTaken(mContext, mImageData.getFilePath());
									long fileModifiedTime = System.currentTimeMillis() / 1000;
									if( dateTaken != -1)
									{
											saveImageInfo(mContext, savedPath, dateTaken, fileModifiedTime, null, 0);
									}
									
									conn.disconnect();
								}
							});
							conn.connect();
							
							((Activity) mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// On the UI thread: dismiss the dialog, clear the edited flag,
									// mark history saved, refresh Save, toast the folder, then
									// copy EXIF into the written file.
									dialog.dismiss();
									mImageData.resetEdited();
									mHistoryManager.saved(0);
									mActionBarManager.enableSave(mHistoryManager.hasUndoHistory(0) && !mHistoryManager.isSaved(0));
									String text = String.format(mContext.getResources().getString(R.string.Image_saved_in_ps), Utils.getDirFromSavePath(mContext,savedPath));
									Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
									saveExifInfo();
								}
							});
							
						}
						
					}
				};
				// The whole full-resolution save runs as one original job, off the calling thread.
				mThreadManager.addOriginalJob(r);

			}else {
				
				// Cropped save: same naming and folder rules, but the extension follows the source
				// type, .png or .jpg.
				SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMdd_HHmmss");
				final boolean isPng = mImageData.isPng();
				String outputPath;
				
				if(saveAsPath4CloudOnlyFile !=null){
					outputPath= saveAsPath4CloudOnlyFile +  File.separator   + sdfNow.format(new Date(System.currentTimeMillis()))+ (isPng?".png":".jpg");
					String dir ;
					dir = outputPath.substring(0, outputPath.lastIndexOf('/'));
					File d = new File(dir);
					if( !d.exists() ) {
						boolean isDirCreated;	
						isDirCreated	= d.mkdirs();
						Log.d(TAG, " isDirCreated " + isDirCreated );
					}
				}else{
					File f1 = new File(mImageData.getFilePath());
					File parent = f1.getParentFile();
					String absolutepath = " ";
					if(parent != null)
						absolutepath = parent.getAbsolutePath();
					
					outputPath = absolutepath + "/" + sdfNow.format(new Date(System.currentTimeMillis()))+ (isPng?".png":".jpg");
				}
				
				
				mOutputPath = outputPath;
						
				File delfile = new File(outputPath);
		 			boolean status;
		 			status = delfile.delete();
		 			Log.d(TAG, " status = " + status);
				// Writes the preview buffer, so the output has the preview's width and height.
				final Bitmap outbitmap = Bitmap.createBitmap(mImageData.getPreviewBuffer(), mImageData.getPreviewWidth(), mImageData.getPreviewHeight(), Bitmap.Config.ARGB_8888);
				FileOutputStream fos = null;
				String outputmp = outputPath;
				try {
				     if (Environment.isExternalStorageRemovable(new File(outputPath)) && outputmp.startsWith("/storage/")) {
				    	 outputmp = outputPath.substring(9);
				    	 outputmp = "/mnt/media_rw/" + outputmp;
				     }
				} catch (Exception e) {
				}
				try {
					fos = new FileOutputStream(outputmp);
					// PNG ignores the quality argument; JPEG uses 80.
					outbitmap.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 80, fos);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// Nothing was written, so the edits stay unsaved and no success is shown.
					outbitmap.recycle();
					// This branch runs on the calling thread rather than the job queue, so it
					// dismisses directly.
					dialog.dismiss();
					return;
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				outbitmap.recycle();
				
				
				// The saved file's folder and name go to the media DB update; the folder falls
				// back to the literal dirpath when there is no parent.
				File file = new File(outputPath);
				File dir = file.getParentFile();
				String dirpath = "dirpath";
				if (dir != null) {
					dirpath = dir.getAbsolutePath();
				}
				String name = file.getName();
				// EXIF is copied before the media DB entry for the new file is written.
				saveExifInfo();
				Utils.updateMediaDB(mContext, mImageData.getFilePath(), outputPath, Utils.changePathFromMntToStorage(dirpath), name, mImageData.getPreviewWidth(), mImageData.getPreviewHeight());
				final String savedPath =outputPath;
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						mImageData.resetEdited();
						mHistoryManager.saved(0);
						mActionBarManager.enableSave(mHistoryManager.hasUndoHistory(0) && !mHistoryManager.isSaved(0));
						String text = String.format(mContext.getResources().getString(R.string.Image_saved_in_ps), Utils.getDirFromSavePath(mContext,savedPath));
						Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
					}
				});
			}
	}
			
	
	/**
	 * Copies selected EXIF tags from mInputPath to mOutputPath and saves them. Absent tags are
	 * left alone, nothing happens before a save has set the output path, and I/O errors are only
	 * printed.
	 */
	private void saveExifInfo(){
		try {
		
			Log.d(TAG, " mInput path is  = " + mInputPath + "  moutpath = " + mOutputPath );
			if(mInputPath != null && mOutputPath != null){
				mExifInformation = new ExifInformation(mInputPath);
	
				ExifInterface exif = new ExifInterface(mOutputPath);
				if (mExifInformation.gpsAltitude != null)
				exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, mExifInformation.gpsAltitude);
				if (mExifInformation.gpsAltitudeRef != null)
					exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, mExifInformation.gpsAltitudeRef);
				if (mExifInformation.gpsDateStamp != null)
					exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, mExifInformation.gpsDateStamp);
				if (mExifInformation.dateTime != null)
					exif.setAttribute(ExifInterface.TAG_DATETIME, mExifInformation.dateTime);
				if (mExifInformation.gpsLatitude != null)
					exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, mExifInformation.gpsLatitude);
				if (mExifInformation.gpsLatitudeRef != null)
					exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, mExifInformation.gpsLatitudeRef);
				if (mExifInformation.gpsLongitude != null)
					exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, mExifInformation.gpsLongitude);
				if (mExifInformation.gpsLongitudeRef != null)
					exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, mExifInformation.gpsLongitudeRef);
				if (mExifInformation.gpsProcessMethod != null)
					exif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, mExifInformation.gpsProcessMethod);
				if (mExifInformation.gpsTimeStamp != null)
					exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, mExifInformation.gpsTimeStamp);
				if (mExifInformation.dateTimeOriginal != null)
					exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, mExifInformation.dateTimeOriginal);
				if (mExifInformation.software != null)
					exif.setAttribute(ExifInterface.TAG_SOFTWARE, mExifInformation.software);
				if (mExifInformation.model != null)
					exif.setAttribute(ExifInterface.TAG_MODEL, mExifInformation.model);
				if (mExifInformation.make != null)
					exif.setAttribute(ExifInterface.TAG_MAKE, mExifInformation.make);
				if (mExifInformation.flash != null)
					exif.setAttribute(ExifInterface.TAG_FLASH, mExifInformation.flash);
				if (mExifInformation.whiteBalance != null)
					exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, mExifInformation.whiteBalance);
				if (mExifInformation.focalLength != null)
					exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, mExifInformation.focalLength);
				if(mExifInformation.gpsProcessingMethod != null)
					exif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, mExifInformation.gpsProcessingMethod);
				if (mExifInformation.f_number != null)
					exif.setAttribute(ExifInterface.TAG_F_NUMBER, mExifInformation.f_number);
				if (mExifInformation.exposureBiasValue != null)
					exif.setAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, mExifInformation.exposureBiasValue);
				if(mExifInformation.exposureBiasValue != null)
					exif.setAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, mExifInformation.exposureBiasValue);
				if (mExifInformation.isoSpeedRating != null)
					exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, mExifInformation.isoSpeedRating);
				exif.saveAttributes();
			}}catch (IOException e) {
				e.printStackTrace();
			}
	}	
	
	/**
	 * Snapshot of EXIF tags read from one file at construction. A missing tag stays null, and on
	 * an I/O error every tag does.
	 */
	public static class ExifInformation {
		String dateTime;
		String dateTimeOriginal;
		String software;
		String model;
		String make;
		String flash;
		String whiteBalance;
		String focalLength;
		String gpsProcessingMethod;
		String gpsAltitude;
		String gpsAltitudeRef;
		String gpsDateStamp;
		String gpsLatitude;
		String gpsLatitudeRef;
		String gpsLongitude;
		String gpsLongitudeRef;
		String gpsProcessMethod;
		String gpsTimeStamp;
		String f_number;
		String exposureBiasValue;
		String isoSpeedRating;
		
		public ExifInformation(String filename){
		try {
			ExifInterface exif = new ExifInterface(filename);
			dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
			dateTimeOriginal = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
			software = exif.getAttribute(ExifInterface.TAG_SOFTWARE);
			model = exif.getAttribute(ExifInterface.TAG_MODEL);
			make = exif.getAttribute(ExifInterface.TAG_MAKE);
			flash = exif.getAttribute(ExifInterface.TAG_FLASH);
			whiteBalance = exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
			focalLength = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
			gpsProcessingMethod = exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
			gpsAltitude = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
			gpsAltitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
			gpsDateStamp = exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
			gpsLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			gpsLatitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
			gpsLongitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			gpsLongitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
			gpsProcessMethod = exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
			gpsTimeStamp = exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
			f_number = exif.getAttribute(ExifInterface.TAG_F_NUMBER);
			exposureBiasValue =exif.getAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE);
			isoSpeedRating = exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		}
		
	}
	/**
	 * Updates the media store entry of the given image file with the date taken, date added,
	 * orientation and display name previously read by getDateTaken.
	 */
	public static void saveImageInfo(Context context, String filePath, long dateTaken, long dateModified,String Title,long imgSize) 
	{
	Cursor cursor 			=  null;
	Uri imageuri 			=  null;
	String selection 		=  null;
	String[] selectionArgs 	=  null;
	ContentValues values 	=  null;
	 	try
	 	{
			// Matches the media store row whose DATA equals filePath and overwrites its name,
			// dates, MIME type, orientation and path, and sets sef_file_type to 2640.
			imageuri				= MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			selection 				= MediaStore.Images.Media.DATA +"=?";
			selectionArgs 			= new String[] { filePath };
			values					= new ContentValues();
			values.put(Images.Media.DISPLAY_NAME, projection[1]);
			values.put(Images.Media.DATE_TAKEN, dateTaken);
			values.put(Images.Media.DATE_ADDED, dateModified);
			values.put(Images.Media.MIME_TYPE, "image/jpeg");
			values.put(Images.Media.ORIENTATION, orientation);
			values.put(Images.Media.DATA, filePath);
			values.put("sef_file_type", 2640);
			if(displayName != null)
			{
				values.put(Images.Media.DISPLAY_NAME, displayName);
			}
	
		    try 
			{
		    	// An update failure is printed, and the follow-up query still runs.
		    	context.getContentResolver().update(imageuri, values, selection, selectionArgs);
			}catch (Exception e) {
				e.printStackTrace();
		
			}
	 	
		// This local projection hides the static field; the query only logs the row's id, path and
		// dates.
		String[] projection 	= new String[]
		   {	Images.ImageColumns._ID,Images.ImageColumns.DATE_TAKEN,
				Images.ImageColumns.DATE_MODIFIED,Images.ImageColumns.DATA
			};
		cursor = context.getContentResolver().query(imageuri, projection, selection, selectionArgs, null);
		if (cursor != null && cursor.moveToFirst()) 
		{
			Log.i(TAG, "id is " + cursor.getString(cursor.getColumnIndex(Images.ImageColumns._ID)));
			Log.i(TAG, "filePath is " + cursor.getString(cursor.getColumnIndex(Images.ImageColumns.DATA)));
			Log.i(TAG, "dateTaken is " + cursor.getString(cursor.getColumnIndex(Images.ImageColumns.DATE_TAKEN)));
			Log.i(TAG, "date modified  is " + cursor.getString(cursor.getColumnIndex(Images.ImageColumns.DATE_MODIFIED)));
		 	cursor.close();
		}
	}

	 	catch(Exception e)
	 	{
	 		e.printStackTrace();
	 	}
	 	finally
	 	{
			if(cursor != null)
	 		{
			 	cursor.close();
				
	 		}
	 	}
	} 
	/**
	 * Steps slot 0 back one event and refreshes the menus. It reloads the original from file
	 * unless the new current event is a cropped image, and refreshes the main buttons last.
	 */
	public void doUndo() {
		mHistoryManager.undo(0);
		updateMenuUndoRedo();
		if (mHistoryManager.getCurrentEvent(0) != null && !mHistoryManager.getCurrentEvent(0).isCroppedImage()) {
			getImageData().updateOriginalFromFile();
		}
		mButtonManager.updateMainButtons();
	}
	/**
	 * Like doUndo but forward. When redo leaves no current event, only the menus are refreshed.
	 */
	public void doRedo() {
		mHistoryManager.redo(0);
		updateMenuUndoRedo();
		if (mHistoryManager.getCurrentEvent(0) != null) {
			if (mHistoryManager.getCurrentEvent(0) != null && !mHistoryManager.getCurrentEvent(0).isCroppedImage()) {
				getImageData().updateOriginalFromFile();
			}
			mButtonManager.updateMainButtons();
		}
	}
	/**
	 * Undo-all and redo-all always reload the original from file, whatever type the event is.
	 */
	public void doUndoAll() {
		mHistoryManager.undoAll(0);
		updateMenuUndoRedo();
		getImageData().updateOriginalFromFile();
		mButtonManager.updateMainButtons();
	}
	public void doRedoAll() {
		mHistoryManager.redoAll(0);
		updateMenuUndoRedo();
		getImageData().updateOriginalFromFile();
		mButtonManager.updateMainButtons();
	}
	/**
	 * Hides the placeholder image 200 ms after the call; it does nothing if the layout has no such
	 * view.
	 */
	public void hideDummyView() {
		
		final ImageView dummyView = (ImageView) ((Activity) mContext).findViewById(R.id.dummyView);
		if (dummyView != null) {
			dummyView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (dummyView != null) {
						dummyView.setVisibility(View.GONE);
					}
				}
			}, 200);
		}
	}
	public AppState getCurrentState() {
		return mCurrState;
	}
	/**
	 * Reads the date taken, display name and orientation of an image from the media store.
	 * @param context
	 * @param filePath - Complete File path
	 * @return long date taken, -1 if the file is not found.
	 */
	 public static long getDateTaken(Context context,String filePath)
		{
	 		long dateTaken 	= -1;
			Cursor cursor 	= null;
			Uri imageuri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String selection = MediaStore.Images.Media.DATA +"=?";
			String[] selectionArgs = new String[] { filePath };
			
			// Assigns the static projection that saveImageInfo later reads. displayName and
			// orientation are updated only when a row matches and keep their earlier values
			// otherwise.
			projection 		= new String[]
			{   Images.ImageColumns._ID,
				Images.ImageColumns.DISPLAY_NAME,
				Images.ImageColumns.DATE_TAKEN,
				Images.ImageColumns.ORIENTATION,
				Images.ImageColumns.LATITUDE,
				Images.ImageColumns.LONGITUDE
			};
			cursor = context.getContentResolver().query(imageuri, projection, selection, selectionArgs, null);
			if(cursor != null && cursor.moveToFirst())
			{
				dateTaken 		= cursor.getLong(cursor.getColumnIndex(Images.ImageColumns.DATE_TAKEN));
				displayName 	= cursor.getString(cursor.getColumnIndex(Images.ImageColumns.DISPLAY_NAME));
				orientation		= cursor.getLong(cursor.getColumnIndex(Images.ImageColumns.ORIENTATION));
			    cursor.close();
			}
			else if(cursor != null)
				cursor.close();
		return dateTaken;
		}
	public String getSavePath() {
		return mOutputPath;
	}
	public Decoration getDecoration() {
		return mDecoration;
	}
	
	public BottomUIManager getBottomManager() {
		return mButtonManager;
	}
	
	public ActionBarManager getActionbarManagerInstance() {
		return mActionBarManager;
	}
	
	/**
	 * If the image has not decoded, a worker polls every 50 ms for up to 3000 ms. The mode opens
	 * if decoding finishes in time; otherwise the request is dropped without any response.
	 */
	public void openModeFromExecutor(final int mode) {
		if(!isLoaded()) {
			final long time = System.currentTimeMillis();
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					while(!isLoaded() && (System.currentTimeMillis() - time < 3000 )) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if(isLoaded()) {
						openModeFromExecutorAfterReady(mode);
					}
				}
			}).start();
		} else {
			openModeFromExecutorAfterReady(mode);
		}
	}
	
	/**
	 * On the UI thread, records the requested mode. Adjustment, effects, tone and bottom sticker
	 * answer success right after onStateClick, whether or not the mode was entered. Portrait and
	 * decoration set mSendExecutorResponse so their start reports instead, and any other mode is
	 * only recorded.
	 */
	public void openModeFromExecutorAfterReady(final int mode) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mExecutorMode = mode;
				switch (mExecutorMode) {
					case AppState.STATE_ADJUSTMENT:
					case AppState.STATE_EFFECTS:	
					case AppState.STATE_TONE:		
					case AppState.STATE_BOTTOM_LAYOUT:
						Log.d(TAG, " yes on state click");
						onStateClick(mode);
						((PE360) mContext).sendExecutorResponse(BixbyApi.ResponseResults.SUCCESS);
						break;
						
					case AppState.STATE_PORTRAIT:
					case AppState.STATE_DECORATION:
						Log.d(TAG, " yes on state click pd");
						mSendExecutorResponse = true;
						onStateClick(mode);
						break;

				}
			}
		});
		
	}
	
	/**
	 * A null or empty name fails through sendResponseToExecutor. Effects sub-modes, found by
	 * masking the mode, are matched by name in the effects object. Other names map to a sub-state
	 * id, where -1 means unknown, and any value other than -1 is then sent to the bottom bar's
	 * progress, even for an unknown id.
	 */
	public void openSubModeFromExecutor(final int mode, final String subModeName, int value) {
		Log.d(TAG, "openSubModeFromExecutor " + subModeName + ", " + value);
		
		if (subModeName == null || subModeName.equals("")) {
			Log.d(TAG,"Invalid parameter");
			sendResponseToExecutor(mExecutorMode, BixbyApi.ResponseResults.FAILURE);
		} else if ((mode & ~0xff) == AppState.STATE_EFFECTS) {
			if(mEffects.setSubModeEffect(subModeName)) {
				((PE360) mContext).sendExecutorResponse(BixbyApi.ResponseResults.SUCCESS);
			} else {
				((PE360) mContext).sendExecutorResponse(BixbyApi.ResponseResults.FAILURE);
			}
		} else {
			int subStateId = BixByUtils.getExecutorSubMode(subModeName);
			Log.d(TAG, " subStateId " + subStateId);
			if(subStateId != -1) {
				onSubStateClick(subStateId);
				((PE360) mContext).sendExecutorResponse(BixbyApi.ResponseResults.SUCCESS);
			} else {
				((PE360) mContext).sendExecutorResponse(BixbyApi.ResponseResults.FAILURE);
			}
			
			if (value != -1) {
				
				mButtonManager.setStateProgressWithUpdate(value);
			}
		}
	
	}
	
	/**
	 * Replies only when the mode is the pending one and then clears it, so each pending mode gets
	 * a single reply.
	 */
	public void sendResponseToExecutor(final int mode, BixbyApi.ResponseResults result) {
		if (mode == mExecutorMode) {
			mExecutorMode = ERROR;
			((PE360) mContext).sendExecutorResponse(result);
		}
	}
	
	/**
	 * Applies the named effect and reports whether the name matched.
	 */
	public boolean checkSubModeEffect(String subModeName) {
		return mEffects.setSubModeEffect(subModeName);
	}
	// DeX mode case
    public void desktopZoom(boolean zoomStatus){
    	mSphericalView.desktopZoom(zoomStatus);
    }
	/**
	 * Callback for state changes, given the new and the previous state id.
	 */
	public static interface StateListener {
		public void onStateChange(int state, int prevState);
	}

	public CollageColorPicker getColorPickerInstance() {
		return mBottom.getColorPickerInstance();
	}
}
