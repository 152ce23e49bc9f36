/*
 * Holds app configuration in nested types: an update notice, database version numbers, a new-app
 * promotion, ad settings with per-screen ad scenarios, custom ad items and on/off switches. The
 * @SerializedName annotations give the Gson JSON keys where they differ from the Java names.
 * Fields without them use the field name as the key. Each nested object starts filled with
 * defaults, so a reader finds a non-null object unless something assigns null. @Expose only has an
 * effect when Gson is built with excludeFieldsWithoutExposeAnnotation. In that mode the
 * unannotated fields of AppInfo, DbVersionInfo and UpdateInfo would be skipped.
 */
package com.torbetia.alexandrov.library.model.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AppInfo {
    public String packageName = "";
    public String wallpaperUrl = "";
    public String noCoverUrl = "";
    public String opdsUrl = "";
    public String contact = "";
    public String policy = "";
    public String linkPereezd = "";

    /**
     * All three fields default to null rather than "", so a key missing from the input leaves
     * null. The package-private constructor does not stop Gson, which creates instances
     * reflectively.
     */
    public static class AppUpdateInfo {
        @SerializedName("appVersion")
        @Expose
        public String version = null;
        @SerializedName("appUpdateMessage")
        @Expose
        public String message = null;
        @SerializedName("linkForUpdateSite")
        @Expose
        public String url = null;

        AppUpdateInfo() {}
    }

    public AppUpdateInfo appUpdate = new AppUpdateInfo();

    /**
     * Each value starts at -1 and keeps it when the input omits the key, so an absent value can be
     * told apart from any value of 0 or above.
     */
    public static class DbVersionInfo {
        public int books = -1;
        public int fanfics = -1;
        public int devices = -1;
        public int moreApps = -1;
    }

    public DbVersionInfo dbVersion = new DbVersionInfo();

    public int newDB = 0;

    public static class NewAppInfo {
        @SerializedName("number")
        @Expose
        public int number = 0;
        @SerializedName("package")
        @Expose
        public String packageName = null;
        @SerializedName("image")
        @Expose
        public String imageUrl = null;
        @SerializedName("linkForNewAppSite")
        @Expose
        public String appUrl = null;

        NewAppInfo() {}
    }

    public NewAppInfo newApp = new NewAppInfo();

    /**
     * Defaults apply when a key is missing: bookDownloadPercent is 50 and inReadModeTimer is 5*60,
     * which is 300.
     */
    public static class AdInfo {
        @SerializedName("adBookDownloadPercent")
        @Expose
        public int bookDownloadPercent = 50;
        @SerializedName("admobAppId")
        @Expose
        public String admobAppId = "";
        @SerializedName("inReadModeTimer")
        @Expose
        public int inReadModeTimer = 5*60;
        @SerializedName("scenario")
        @Expose
        public AdScenario scenario = new AdScenario();

        AdInfo() {}
    }

    public AdInfo adSetting = new AdInfo();

    /**
     * Reuses the UpdateInfo type, whose fields have no initializers and stay null until filled.
     */
    public UpdateInfo blockSetting = new UpdateInfo();

    /**
     * The single id field receives the JSON key appodealKey_or_admobUnitId, so how it is read
     * depends on the value of provider.
     */
    public static class AdModule {
        @Expose
        @SerializedName("provider")
        public String provider = "";
        @Expose
        @SerializedName("type")
        public String type = "";
        @Expose
        @SerializedName("unityPlacementName")
        public String placement = "";
        @Expose
        @SerializedName("appodealKey_or_admobUnitId")
        public String id = "";

        @Override
        public String toString() {
            return "AdModule{" +
                    "provider='" + provider + '\'' +
                    ", type='" + type + '\'' +
                    ", placement='" + placement + '\'' +
                    ", id='" + id + '\'' +
                    '}';
        }
    }

    /**
     * Each list holds the modules for one place and starts empty. Two Java names differ from their
     * JSON keys: main reads "libraryList" and bookInfo reads "menu".
     */
    public static class AdScenario {
        @Expose
        @SerializedName("splashScreen")
        public ArrayList<AdModule> splash = new ArrayList<>();
        @Expose
        @SerializedName("libraryList")
        public ArrayList<AdModule> main = new ArrayList<>();
        @Expose
        @SerializedName("menu")
        public ArrayList<AdModule> bookInfo = new ArrayList<>();
        @Expose
        @SerializedName("read")
        public ArrayList<AdModule> read = new ArrayList<>();
        @Expose
        @SerializedName("inReadMode")
        public ArrayList<AdModule> inReadMode = new ArrayList<>();
        @Expose
        @SerializedName("openApp")
        public ArrayList<AdModule> openApp = new ArrayList<>();

        AdScenario() {}

        /**
         * Returns true only when all six lists are empty. For example, one entry in openApp alone
         * makes the result false.
         */
        public boolean isEmpty() {
            return 0 == splash.size() &&
                    0 == main.size() &&
                    0 == bookInfo.size() &&
                    0 == read.size() &&
                    0 == inReadMode.size() &&
                    0 == openApp.size();
        }

    }

    /**
     * ad and db are strings defaulting to "on", not booleans, so they are compared as text.
     */
    public static class AppSettings {
        @Expose
        @SerializedName("appVersion")
        public String version = "";
        @Expose
        @SerializedName("ads")
        public String ad = "on";
        @Expose
        @SerializedName("db")
        public String db = "on";
    }
    public AppSettings appAdDBSetting = new AppSettings();

    public static class UpdateInfo {
        @Expose
        @SerializedName("messageText")
        public String message;
        @Expose
        @SerializedName("newAppPackage")
        public String packageName;
        @Expose
        @SerializedName("newAppLink")
        public String url;
    }

    /**
     * frequency is a boxed Integer defaulting to 0. Unlike an int it can hold null, so unboxing
     * the value returned by getFrequency may throw.
     */
    public static class Creo {
        @Expose
        @SerializedName("imageLink")
        public String imageLink = null;
        @Expose
        @SerializedName("adUrl")
        public String adUrl = null;
        @Expose
        @SerializedName("frequency")
        public Integer frequency = 0;

        Creo() {}

        public String getImageLink() {
            return imageLink;
        }

        public void setImageLink(String imageLink) {
            this.imageLink = imageLink;
        }

        public String getAdUrl() {
            return adUrl;
        }

        public void setAdUrl(String adUrl) {
            this.adUrl = adUrl;
        }

        public Integer getFrequency() {
            return frequency;
        }

        public void setFrequency(Integer frequency) {
            this.frequency = frequency;
        }

        @Override
        public String toString() {
            return "Creo{" +
                    "imageLink='" + imageLink + '\'' +
                    ", adUrl='" + adUrl + '\'' +
                    ", frequeency=" + frequency +
                    '}';
        }
    }

    /**
     * Five fixed slots, each null unless the input supplies it, so every getter's result needs a
     * null check before use.
     */
    public static class CustomAds {
        @SerializedName("creo1")
        @Expose
        public Creo creo1 = null;
        @SerializedName("creo2")
        @Expose
        public Creo creo2 = null;
        @SerializedName("creo3")
        @Expose
        public Creo creo3 = null;
        @SerializedName("creo4")
        @Expose
        public Creo creo4 = null;
        @SerializedName("creo5")
        @Expose
        public Creo creo5 = null;

        CustomAds() {}

        public Creo getCreo1() {
            return creo1;
        }

        public void setCreo1(Creo creo1) {
            this.creo1 = creo1;
        }

        public Creo getCreo2() {
            return creo2;
        }

        public void setCreo2(Creo creo2) {
            this.creo2 = creo2;
        }

        public Creo getCreo3() {
            return creo3;
        }

        public void setCreo3(Creo creo3) {
            this.creo3 = creo3;
        }

        public Creo getCreo4() {
            return creo4;
        }

        public void setCreo4(Creo creo4) {
            this.creo4 = creo4;
        }

        public Creo getCreo5() {
            return creo5;
        }

        public void setCreo5(Creo creo5) {
            this.creo5 = creo5;
        }
    }

    public CustomAds customAds = new CustomAds();

    @Override
    public String toString() {
        // appUpdate, dbVersion, newApp, adSetting, blockSetting, appAdDBSetting and customAds have
        // no toString of their own. They print as the class name plus a hash code, not their
        // contents.
        return "AppInfo{" +
                "packageName='" + packageName + '\'' +
                ", wallpaperUrl='" + wallpaperUrl + '\'' +
                ", noCoverUrl='" + noCoverUrl + '\'' +
                ", opdsUrl='" + opdsUrl + '\'' +
                ", contact='" + contact + '\'' +
                ", policy='" + policy + '\'' +
                ", linkPereezd='" + linkPereezd + '\'' +
                ", appUpdate=" + appUpdate +
                ", dbVersion=" + dbVersion +
                ", newDB=" + newDB +
                ", newApp=" + newApp +
                ", adSetting=" + adSetting +
                ", blockSetting=" + blockSetting +
                ", appAdDBSetting=" + appAdDBSetting +
                ", customAds=" + customAds +
                '}';
    }
}
