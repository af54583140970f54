package com.calderix.beehivetest;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int notifyicon=0x7f020002;
    }
    public static final class id {
        public static final int deviceinfo=0x7f080000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
    public static final class menu {
        public static final int debugmenu=0x7f070000;
    }
    public static final class color {
        public static final int transparent=0x7f040000;
        public static final int green=0x7f040001;
        public static final int blue=0x7f040002;
    }
    public static final class style {
        public static final int Theme_Transparent=0x7f060000;
    }
}
