/*
 * Stand-in for the voice assistant SDK's entry point (com.samsung.android.sdk.bixby.BixbyApi).
 * There is no assistant off the device: an activity registers a listener here, whoever plays the
 * assistant's part hands it states through deliverState, and the answer sent back is kept.
 */
package com.samsung.android.sdk.bixby;

import com.samsung.android.sdk.bixby.data.State;

public class BixbyApi {

    public enum ResponseResults { SUCCESS, FAILURE }

    /**
     * Receives each state the assistant asks the app to reach; the app answers with sendResponse.
     */
    public interface InterimStateListener {
        void onStateReceived(State state);
    }

    private static BixbyApi sInstance;

    private InterimStateListener mListener;
    private ResponseResults mLastResponse;

    public static synchronized BixbyApi getInstance() {
        if (sInstance == null) {
            sInstance = new BixbyApi();
        }
        return sInstance;
    }

    /**
     * Replaces the registered listener; null unregisters it.
     */
    public synchronized void setInterimStateListener(InterimStateListener listener) {
        mListener = listener;
    }

    /**
     * Hands the state to the registered listener on the calling thread, as the assistant would.
     * Returns false when no listener is registered.
     */
    public boolean deliverState(State state) {
        InterimStateListener listener;
        synchronized (this) {
            listener = mListener;
            mLastResponse = null;
        }
        if (listener == null) {
            return false;
        }
        listener.onStateReceived(state);
        return true;
    }

    public synchronized void sendResponse(ResponseResults result) {
        mLastResponse = result;
    }

    /**
     * The answer sent since the last delivered state, or null when none has been sent.
     */
    public synchronized ResponseResults getLastResponse() {
        return mLastResponse;
    }
}
