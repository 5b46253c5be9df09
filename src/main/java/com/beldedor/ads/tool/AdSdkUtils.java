/*
 * Helpers for resource lookup, class probing and handing work to other threads. Two static
 * handlers are created when the class loads: one on the main looper and one on a dedicated
 * HandlerThread named "ad_sdk". Runnables posted to the worker therefore run one after another, in
 * post order, off the main thread. The post methods call the init helpers first, and those do
 * nothing once a handler exists. The remove methods ignore a null runnable or a handler that was
 * never built.
 */
package com.beldedor.ads.tool;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class AdSdkUtils {

    private static Handler mainHandler;
    private static Handler workerHandler;


    static {
        initMainHandler();
        initWorkerHandler();
    }

    /**
     * getIdentifier returns 0 when no resource of that type and name exists in the app's own
     * package.
     */
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getAppKey(Context context) {
        // If the ad_app_key string is missing, the id is 0 and getString throws
        // Resources.NotFoundException.
        return context.getResources().getString(getResourceId(context, "string", "ad_app_key"));
    }

    public static void postMain(Runnable runnable) {
        initMainHandler();
        mainHandler.post(runnable);
    }

    public static void postMainDelayed(Runnable runnable, long timeout) {
        initMainHandler();
        mainHandler.postDelayed(runnable, timeout);
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Catching Throwable also turns linkage errors and static initializer failures into false.
     */
    public static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static void initWorkerHandler() {
        if (workerHandler == null) {
            HandlerThread htCore = new HandlerThread("ad_sdk");
            htCore.start();
            workerHandler = new Handler(htCore.getLooper());
        }
    }

    public static void removeMainCallbacks(Runnable runnable) {
        if (mainHandler != null) {
            if (runnable != null) {
                mainHandler.removeCallbacks(runnable);
            }
        }

    }

    public static void postWorkerDelayed(Runnable runnable, long timeout) {
        initWorkerHandler();
        workerHandler.postDelayed(runnable, timeout);
    }

    private static void initMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

    }

    public static void postWorker(Runnable runnable) {
        initWorkerHandler();
        workerHandler.post(runnable);
    }

    public static void removeWorkerCallbacks(Runnable runnable) {
        if (workerHandler != null) {
            if (runnable != null) {
                workerHandler.removeCallbacks(runnable);
            }
        }

    }
}
