/*
 * Stand-in for the voice assistant SDK's state parameter (com.samsung.android.sdk.bixby.data.Parameter):
 * one named slot of a spoken request, e.g. name "level", type "int", slot value "5".
 */
package com.samsung.android.sdk.bixby.data;

public class Parameter {

    private final String mParameterName;
    private final String mParameterType;
    private final String mSlotValue;

    public Parameter(String parameterName, String parameterType, String slotValue) {
        mParameterName = parameterName;
        mParameterType = parameterType;
        mSlotValue = slotValue;
    }

    public String getParameterName() {
        return mParameterName;
    }

    public String getParameterType() {
        return mParameterType;
    }

    public String getSlotValue() {
        return mSlotValue;
    }
}
