package com.samsung.android.sdk.bixby;

public final class R {

    public final static class color {

        public final static int ripple_material_dark = 0x7f02004c;

        public final static int ripple_material_light = 0x7f02004d;

    }
    
    public final static class string {

        public final static int app_name = 0x7f0b004f;
        
    }

    public final static class id {

        public final static int add = 0x7f050014;

        public final static int bottom = 0x7f050029;

        public final static int checkbox = 0x7f050048;

        public final static int icon = 0x7f050094;

        public final static int image = 0x7f05009e;

        public final static int scrollView = 0x7f0500cd;

        public final static int text = 0x7f0500ed;

    }

}
