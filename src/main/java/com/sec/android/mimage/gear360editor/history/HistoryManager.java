/*
 * Keeps one linear list of history events, and for each layer id a reference to the current event
 * and to the last saved one. addHistoryEvent drops the redo tail after layer 0's current event and
 * appends the new event. undo, redo, undoAll and redoAll pick a neighbour or an end of the list,
 * and applyHistory loads that event's preview into the image data, makes it current and restores
 * its link tree. Events dropped from the list are posted to a lazily started background
 * HandlerThread that calls clean() on them, so file deletion runs off the caller's thread. cleanUp
 * stops that thread.
 */
package com.sec.android.mimage.gear360editor.history;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SparseArray;

import com.sec.android.mimage.gear360editor.core.AppManager;
import com.sec.android.mimage.gear360editor.core.ImageData;
import com.sec.android.mimage.gear360editor.link.LinkUtil;

import java.util.ArrayList;

public class HistoryManager {

    /**
     * One list shared by all layer ids, ordered oldest to newest.
     */
    private ArrayList<HistoryEvent> mHistoryEvents = new ArrayList<HistoryEvent>();
    /**
     * A missing entry means the layer has no current event.
     */
    private SparseArray<HistoryEvent> mCurrentEvents = new SparseArray<HistoryEvent>();
    /**
     * Compared by reference in isSaved.
     */
    private SparseArray<HistoryEvent> mSavedEvents = new SparseArray<HistoryEvent>();
    private AppManager mAppManager;
    private Handler mCleaner;
    private Context mContext;
    private HandlerThread hThread;

    public HistoryManager(AppManager appManager, Context context) {
        mAppManager = appManager;
        mContext = context;
    }

    /**
     * Stores null when the layer has no current event, so isSaved stays true until an event
     * becomes current.
     */
    public void saved(int layerId) {
        mSavedEvents.put(layerId, getCurrentEvent(layerId));
    }

    public boolean isSaved(int layerId) {
        return (mCurrentEvents.get(layerId) == mSavedEvents.get(layerId));
    }

    /**
     * Truncation uses layer 0, and the new event always becomes layer 0's current event. For
     * example, with [A,B,C,D] and current B, D and C are removed, giving [A,B,E] with current E.
     * If the current event is not in the list, pos is -1 and every event is removed.
     */
    public void addHistoryEvent(HistoryEvent event){
        HistoryEvent currEvent = mCurrentEvents.get(0);
        if( currEvent != null ){
            //Replace the remaining history event if there are any below current history
            int pos = mHistoryEvents.indexOf(currEvent);
            for (int j = mHistoryEvents.size()-1; j > pos; j--) {
                // The event leaves the list now, and its files are deleted later on the cleaner
                // thread.
                Message msg = new Message();
                msg.obj = mHistoryEvents.get(j);
                getCleaner().sendMessage(msg);
                mHistoryEvents.remove(j);
            }
        }

        mHistoryEvents.add(event);
        mCurrentEvents.put(0, event);
    }

    /**
     * Clears the current event only for the given layer but empties the whole list, newest first,
     * sending each event to the cleaner.
     */
    public void removeHistory(int layerId) {
        int pos = mHistoryEvents.size()-1;
        mCurrentEvents.remove(layerId);
        for (int i = pos; i >= 0; i--) {
            Message msg = new Message();
            msg.obj = mHistoryEvents.get(i);
            getCleaner().sendMessage(msg);
            mHistoryEvents.remove(i);
        }
    }

    /**
     * The result comes from applyHistory, which returns false on every path, so it does not show
     * whether anything was applied.
     */
    public boolean undo(int layerId){
        HistoryEvent undoEvent = getUndoEvent(layerId);
        if( undoEvent != null ){
            return applyHistory(undoEvent,layerId);
        }
        return false;
    }

    public boolean redo(int layerId){
        HistoryEvent redoEvent = getRedoEvent(layerId);
        if( redoEvent != null ){
            return applyHistory(redoEvent,layerId);
        }
        return false;
    }

    /**
     * Ignores the layer and targets the first event in the list.
     */
    public boolean undoAll(int layerId){
        HistoryEvent undoAllEvent = getUndoAllEvent(layerId);
        if( undoAllEvent != null ){
            return applyHistory(undoAllEvent,layerId);
        }
        return false;
    }

    public boolean redoAll(int layerId){
        HistoryEvent redoAllEvent = getRedoAllEvent(layerId);
        if( redoAllEvent != null ){
            return applyHistory(redoAllEvent,layerId);
        }
        return false;
    }



    /**
     * A preview state of NONE does nothing. SET or RUNNING defers the apply to a waiting thread.
     * DONE applies at once.
     */
    private boolean applyHistory(final HistoryEvent event, final int layerId){
        final ImageData data = mAppManager.getImageData();
        // Only the DONE branch changes the current event; the deferred path sets it later on the
        // UI thread.
        if( event.getPreviewState() > 0 ) {
            if( event.getPreviewState() < HistoryEvent.STATE_DONE ){
                // The UI stays free meanwhile, so the apply is dropped if history moved on.
                final HistoryEvent from = mCurrentEvents.get(layerId);
                new Thread(){
                    @Override
                    public void run() {
                        //event state < HistoryEvent.STATE_DONE
                        int count = 0;
                        // This thread waits up to about 2.5 seconds (49 checks of 50 ms) for the
                        // preview file to finish, so the UI thread is not held. If it is still not
                        // DONE, the apply is silently dropped.
                        while( event.getPreviewState() < HistoryEvent.STATE_DONE && ++count < 50 ) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The recursive call now takes the DONE branch.
                                if( event.getPreviewState() == HistoryEvent.STATE_DONE && mCurrentEvents.get(layerId) == from ){
                                    applyHistory(event, layerId);
                                }
                            }
                        });
                    }
                }.start();
            } else {
                // Null when the file is missing or unreadable.
                int[] arrayPreview = mAppManager.getFileHandler().getPreviewIntArray(event.getPreviewId());
                if( arrayPreview == null) {
                    //Fall back to the preview of the current event
                    HistoryEvent currEvent = getCurrentEvent(layerId);
                    if( currEvent != null ) {
                        arrayPreview = mAppManager.getFileHandler().getPreviewIntArray(currEvent.getPreviewId());
                        // Gives this event the current event's sizes and queues a new background
                        // write of those pixels. If that array is also null, setPreviewData does
                        // nothing.
                        event.setPreviewData(arrayPreview, currEvent.getPreviewWidth(), currEvent.getPreviewHeight());
                    }
                }

                // Original dimensions are updated through the thread manager's original-job queue,
                // and only once the original is DONE.
                if( !event.isCroppedImage()) {
                    data.setPreviewBuffer(arrayPreview, event.getPreviewWidth(), event.getPreviewHeight(), false, false);
                    Runnable originalDimensionsJob = new Runnable() {
                        @Override
                        public void run() {
                            if (event.getOriginalState() == HistoryEvent.STATE_DONE) {
                                data.setOriginalDimensions(event.getOriginalWidth(), event.getOriginalHeight());
                            }
                        }
                    };

                    mAppManager.getThreadManager().addOriginalJob(originalDimensionsJob);
                } else {
                    data.setPreviewBuffer(arrayPreview, event.getPreviewWidth(), event.getPreviewHeight(), true, event.getIsPng());
                }
                mCurrentEvents.put(layerId, event);
                // Cloned again so the live link tree never shares objects with the stored
                // snapshot.
                mAppManager.getLinkManager().setRootLink(LinkUtil.clone(event.getRootLink()));
            }
        }
        return false;
    }

    public boolean hasUndoHistory(int layerId) {
        return getUndoEvent(layerId) != null;
    }

    public boolean hasRedoHistory(int layerId) {
        return getRedoEvent(layerId) != null;
    }

    public HistoryEvent getCurrentEvent(int layerId) {
        return mCurrentEvents.get(layerId);
    }

    /**
     * An absent current event gives indexOf -1, so pos becomes -2 and null is returned. A current
     * event at index 0 also gives null.
     */
    private HistoryEvent getUndoEvent(int layerId) {
        HistoryEvent currEvent = mCurrentEvents.get(layerId);

        int pos= mHistoryEvents.indexOf(currEvent);

        pos--;
        if( pos >= 0 ) {
            return mHistoryEvents.get(pos);
        }
        return null;
    }

    /**
     * An absent current event gives pos 0, so the first event is returned whenever the list is not
     * empty.
     */
    private HistoryEvent getRedoEvent(int layerId) {
        HistoryEvent currEvent = mCurrentEvents.get(layerId);

        int pos= mHistoryEvents.indexOf(currEvent);
        pos++;
        if( pos < mHistoryEvents.size()) {
            return mHistoryEvents.get(pos);
        }
        return null;
    }

    /**
     * Ignores layerId. It returns the first event, or null when the list is empty.
     */
    public HistoryEvent getUndoAllEvent(int layerId){
        int pos = 0;
        if( pos < mHistoryEvents.size()) {
            return mHistoryEvents.get(pos);
        }
        return null;
    }

    private HistoryEvent getRedoAllEvent(int layerId){
        int pos = mHistoryEvents.size()-1;
        if( pos >= 0 ) {
            return mHistoryEvents.get(pos);
        }
        return null;
    }

    /**
     * quitSafely lets clean messages already queued run before the looper stops. A later
     * getCleaner call starts a fresh thread.
     */
    public void cleanUp() {
        if (mCleaner != null) {
            hThread.quitSafely();
            mCleaner = null;
        }
    }

    /**
     * The first call starts a HandlerThread named "history", and messages are then handled one at
     * a time, in order, on that thread.
     */
    private Handler getCleaner() {
        if (mCleaner == null) {
            hThread = new HandlerThread("history");
            hThread.start();
            mCleaner = new Handler(hThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    HistoryEvent event = (HistoryEvent)msg.obj;
                    event.clean();
                }
            };
        }
        return mCleaner;
    }
}
