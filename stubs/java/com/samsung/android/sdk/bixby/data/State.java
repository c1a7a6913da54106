/*
 * Stand-in for the voice assistant SDK's state request (com.samsung.android.sdk.bixby.data.State):
 * the screen or action the assistant asks for, with its parameters.
 */
package com.samsung.android.sdk.bixby.data;

import java.util.ArrayList;
import java.util.List;

public class State {

    private final String mStateId;
    private final List<Parameter> mParameters;

    public State(String stateId, List<Parameter> parameters) {
        mStateId = stateId;
        mParameters = parameters == null ? new ArrayList<Parameter>() : parameters;
    }

    public String getStateId() {
        return mStateId;
    }

    /**
     * Never null; empty when the state has no parameters.
     */
    public List<Parameter> getParameters() {
        return mParameters;
    }
}
