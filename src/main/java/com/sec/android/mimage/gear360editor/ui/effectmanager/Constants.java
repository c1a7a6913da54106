/*
 * Holds EffectButtonInfo, which pairs an effect button id with whether it is in use; only the use
 * flag can change after construction.
 */
package com.sec.android.mimage.gear360editor.ui.effectmanager;

public class Constants {
	public static class EffectButtonInfo {
		private int mId = -1;
		private boolean mUse;
		
		public EffectButtonInfo(int id, boolean use) {
			mId = id;
			mUse = use;
		}
		
		public int getId() {
			return mId;
		}
		
		public boolean getUse() {
			return mUse;
		}
		
		public void setUse(boolean use) {
			mUse = use;
		}
	}
}
