/*
 * Holds process-wide state that the screens share through static fields. This covers hotspot
 * credentials, category names, the master and per-category discovery lists, and the visibility
 * flag and last network used for reconnecting. It also holds the image loader and its default
 * display options. onCreate configures and initialises the loader singleton before any screen uses
 * the static imageLoader field.
 */
package com.talrelio.iwowmicroscopio;

import android.app.Application;

import com.talrelio.iwowmicroscopio.data.Discovery;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;

public class MicroscopioApplication extends Application {
    public static final String SSID = "iwow_Microscope_WIFI";
    /**
     * Passed with lastSSID when DiscoveriesPagerActivity reconnects after the app leaves the
     * foreground.
     */
    public static final String PASSWORDS = "12345678";
    /**
     * Where the live visor polls the camera's snapshot: the microscope's address on its hotspot,
     * unless the system property microscope.snapshot.url points elsewhere (tests, the camera
     * stand-in in stubs/).
     */
    public static String SNAPSHOT_URL = System.getProperty("microscope.snapshot.url",
            "http://192.168.100.1/SkyEye/image.snapshot");

    public static final String DISCOVERY_ID = "discovery_id";

    /**
     * The four category values are also the literal strings that Discovery categories are compared
     * against, while all names the master list.
     */
    public static final String TODOS_CATEGORY = "all";
    public static final String BICHOS_CATEGORY = "Bichos";
    public static final String ALIMENTOS_CATEGORY = "Alimentos";
    public static final String PLANTAS_CATEGORY = "Plantas";
    public static final String MATERIALES_CATEGORY = "Materiales";
    public static final int RESULT_VIEW_CHANGED = 15;

    /**
     * A deletion removes the entry from this master list and from its category's list.
     */
    public static ArrayList<Discovery> discoveries = new ArrayList<Discovery>();
    public static ArrayList<Discovery> discoveriesBichos = new ArrayList<Discovery>();
    public static ArrayList<Discovery> discoveriesAlimentos = new ArrayList<Discovery>();
    public static ArrayList<Discovery> discoveriesPlantas = new ArrayList<Discovery>();
    public static ArrayList<Discovery> discoveriesMateriales = new ArrayList<Discovery>();
    /**
     * Null means no network is recorded, so the reconnect is skipped.
     */
    public static String lastSSID = null;

    public static boolean appIsVisible = true;

    public static ImageLoader imageLoader;

    /**
     * Defaults for grid cards: a logo placeholder, 1000 ms delay before loading, and memory cache
     * only.
     */
    public static DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_logo)
            .resetViewBeforeLoading(false)
            .delayBeforeLoading(1000)
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .considerExifParams(false)
            .build();

    @Override
    public void onCreate() {
        super.onCreate();

        // 2 * 1024 * 1024 = 2,097,152 bytes of weakly referenced memory cache and five loader
        // threads. LIFO loads the most recently requested image first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPriority(Thread.MAX_PRIORITY)
                .memoryCacheSize(2 * 1024 * 1024) // 2 Mb
                .memoryCache(new WeakMemoryCache())
                .denyCacheImageMultipleSizesInMemory()
                .threadPoolSize(5)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        ImageLoader.getInstance().init(config);
        imageLoader = ImageLoader.getInstance();
    }
}
