/*
 * Holds one undo/redo step: handles and sizes of a preview file and an original file, a cloned
 * link tree, and cropping, PNG and face flags. The preview is written either by a background job
 * through the thread manager or synchronously on the caller's thread. Its state moves SET,
 * RUNNING, DONE, and the preview handle is only meaningful at DONE. The history manager reads
 * these states before applying the step. clean() deletes the files, and the mIsCleaned flag lets a
 * background write that finishes later delete its own file.
 */
package com.sec.android.mimage.gear360editor.history;

import com.sec.android.mimage.gear360editor.core.AppManager;
import com.sec.android.mimage.gear360editor.core.BGThreadManager;
import com.sec.android.mimage.gear360editor.link.LinkUtil;

import java.util.Arrays;

public class HistoryEvent {

	/**
	 * The states are compared with < and >, so their numeric order matters. An event starts in
	 * STATE_NONE for both preview and original.
	 */
	public static final int	STATE_NONE = 0;
	public static final int	STATE_SET = 1;
	public static final int	STATE_RUNNING = 2;
	public static final int	STATE_DONE = 3;
	private int mOriginalState;
	/**
	 * Volatile because job callbacks write it while other threads poll it.
	 */
	private volatile int mPreviewState;
	private int mOriginalWidth;
    private int mOriginalHeight;
    private int mPreviewWidth;
    private int mPreviewHeight;
	public boolean mIsPng = false;
    private int mOriginalId = -1;
    /**
     * -1 means no preview file yet, and clean skips it.
     */
    private volatile int mPreviewId = -1;
    private LinkUtil.LinkItem mRootLink;
    private int mLayerId;
    private boolean isFacePresent = false;
    private AppManager mAppManager;
    private boolean mIsCroppedImage = false;
    /**
     * Set by clean() and read in the preview job callback, which may run on different threads.
     */
    private volatile boolean mIsCleaned = false;

    public HistoryEvent(AppManager appManager, boolean isCroppedImage, boolean isPng) {
        mAppManager = appManager;
        mIsCroppedImage = isCroppedImage;
        mIsPng = isPng;
    }

    /**
     * Copies the array so the caller may reuse its buffer while the job is pending. Width, height
     * and STATE_SET are recorded at once. Null data changes nothing.
     */
    public void setPreviewData(int[] data, int width, int height){
        if( data != null ) {
            final int[] preData = Arrays.copyOf(data, data.length);
            mPreviewWidth = width;
            mPreviewHeight = height;
            mPreviewState = STATE_SET;
            mAppManager.getThreadManager().addHistoryPreview(preData, new BGThreadManager.HistoryJobCallback() {
                @Override
                public void onJobDone(int id) {
                    mPreviewId = id;
                    mPreviewState = STATE_DONE;
                    // If clean() ran before this write ended, the file is deleted here.
                    if (mIsCleaned) mAppManager.getFileHandler().delete(id);
                }

                @Override
                public void onJobStarted() {
                    mPreviewState = STATE_RUNNING;
                }
            });
        }
    }

    /**
     * Cloned so that later edits to the active link tree do not change this snapshot.
     */
    public void setLinkInfo(LinkUtil.LinkItem activeItem) {
        mRootLink = LinkUtil.clone(activeItem);
    }

    public LinkUtil.LinkItem getRootLink() {
        return mRootLink;
    }

    /**
     * Writes on the caller's thread, so the state is DONE on return. If the write failed, the id
     * is -1 but the state is still DONE.
     */
    public void setPreviewDataInstant(int[] data, int width, int height){
        if( data != null ) {
            mPreviewWidth = width;
            mPreviewHeight = height;
            mPreviewState = STATE_SET;
            int id = mAppManager.getFileHandler().writePreview(data);
            mPreviewId = id;
            mPreviewState = STATE_DONE;
        }
    }

    /**
     * Only records a handle produced elsewhere. The state passes through RUNNING and ends at DONE
     * within this one call.
     */
    public void setOriginalData(int originalId, int width, int height){
        mOriginalState = STATE_RUNNING;
        mOriginalWidth = width;
        mOriginalHeight = height;
        mOriginalId = originalId;
        mOriginalState = STATE_DONE;

    }

    /**
     * Changes only the sizes, not the original state or handle.
     */
    public void setOriginalDimensions(int width, int height) {
        mOriginalWidth = width;
        mOriginalHeight = height;
    }

    public int getPreviewState(){
        return mPreviewState;
    }

    public int getOriginalState(){
        return mOriginalState;
    }

    public int getLayerId(){
        return mLayerId;
    }

    public int getPreviewId(){
        return mPreviewId;
    }

    public int getOriginalId(){
        return mOriginalId;
    }

    /**
     * Marks the original as DONE without touching its dimensions.
     */
    public void setOriginalId(int id){
        mOriginalId = id;
        mOriginalState = STATE_DONE;
    }

    public int getPreviewWidth(){
        return mPreviewWidth;
    }
    public int getPreviewHeight(){
        return mPreviewHeight;
    }

    public int getOriginalWidth(){
        return mOriginalWidth;
    }
    public int getOriginalHeight(){
        return mOriginalHeight;
    }

	public boolean getIsPng() {
		return mIsPng;
	}

	public void setIsPng(boolean flag) {
		mIsPng = flag;
	}

    public boolean getFaceDetected() {
        return isFacePresent;
    }

    public void setFaceDetected(boolean isDetected){
        isFacePresent = isDetected;
    }

	//This clean method is helpful if reference to HistoryEvent getting
    //Hold. Will clean up all his components
    public void clean() {
        // The preview and original files are removed separately. When both ids are the same file,
        // the second delete finds nothing and returns false. A preview still being written is
        // deleted when its write ends.
        mIsCleaned = true;
        if( mPreviewId != -1) {
            mAppManager.getFileHandler().delete(mPreviewId);
        }
        if( mOriginalId != -1) {
            mAppManager.getFileHandler().delete(mOriginalId);
        }
    }

    /**
     * Cropped events are applied with the crop flag and their PNG flag instead of queuing an
     * original-size update.
     */
    public boolean isCroppedImage() {
        return mIsCroppedImage;
    }




}
