package com.meltelio.sdk.ble.keepfit.aidl;

public final class R {
    private R() {
    }

    public static final class styleable {
        public static int[] EcgGrid = {
                R.attr.grid_color_large, R.attr.grid_color_middle, R.attr.grid_color_small
        };

        public static int EcgGrid_grid_color_large = 0;
        public static int EcgGrid_grid_color_middle = 1;
        public static int EcgGrid_grid_color_small = 2;
        public static int[] EcgView = {
                R.attr.line_color, R.attr.line_color_scan, R.attr.line_width
        };

        public static int EcgView_line_color = 0;
        public static int EcgView_line_color_scan = 1;
        public static int EcgView_line_width = 2;

        private styleable() {
        }
    }

    public static final class attr {
        public static int grid_color_large = 2130968757;
        public static int grid_color_middle = 2130968758;
        public static int grid_color_small = 2130968759;
        public static int line_color = 2130968791;
        public static int line_color_scan = 2130968792;
        public static int line_width = 2130968793;

        private attr() {
        }
    }
}
