package com.torbetia.alexandrov.ad;

public final class R {
    private R() {}

    public static final class attr {
        public static int adId = 2130968620;

        private attr() {}
    }

    public static final class layout {
        public static int ad_banner = 2131558440;

        private layout() {}
    }

    public static final class string {
        public static int advert_label = 2131951656;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2132017163;

        private style() {}
    }

    public static final class styleable {
        public static int AppodealAdBanner_adId = 0;
        public static int GoogleAdBanner_adId = 0;
        public static int[] AppodealAdBanner = {
                2130968620
        };
        public static int[] GoogleAdBanner = {
                2130968620
        };

        private styleable() {}
    }
}
