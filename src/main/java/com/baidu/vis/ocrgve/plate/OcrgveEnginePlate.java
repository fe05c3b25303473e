/*
 * Wraps a native licence-plate recognition engine that is reached through JNI and tracked by a
 * native handle held in mEngineid, where -1 means no engine. The static initializer loads the
 * libraries, then callers run init or initFromAssets, then processOcrgvesdk for each frame, then
 * uninit. initFromAssets copies the bundled resource folder into the app cache and hands that
 * directory to init. Instance methods are synchronized on the object, so handle changes never
 * overlap a processing call. Native results and Throwables are mapped onto the integer codes
 * below.
 */
package com.baidu.vis.ocrgve.plate;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class OcrgveEnginePlate {
    private static final String TAG = "ocrgveplate";
    static {
        // The two libraries load in order, predictor runtime first, each in its own try, so a
        // Throwable such as UnsatisfiedLinkError is logged instead of failing class
        // initialization.
        try {
            System.loadLibrary("paddle_light_api_shared");
        } catch (Throwable e) {
            Log.e(TAG, "Load predictor library failed");
            e.printStackTrace();
        }
        Log.i(TAG, "Load predictor library success");
        try {
            System.loadLibrary("ocrgveplate");
        } catch (Throwable e) {
            Log.e(TAG, "Load ocrgveplate library failed");
            e.printStackTrace();
        }
        Log.i(TAG, "Load ocrgveplate library success");
    }

    // 引擎id
    public long mEngineid = -1;

    // 错误码
    // 1. 公共错误码
    public static final int SUCCESS = 0;
    /**
     * Returned for any nonzero native code and for Throwables from native calls, which are first
     * turned into -1, so the native code itself never reaches the caller.
     */
    public static final int NATIVE_ERR = 1;
    public static final int UNINITIALIZED = 10; // 未初始化
    public static final int MULTIINIT = 11; // 重复初始化
    public static final int NOT_FOUND = 12; // 资源文件未找到
    // 日志等级
    public static final int LOG_OFF = 0;
    public static final int LOG_CRITICAL = 1;
    public static final int LOG_ERR = 2;
    public static final int LOG_WARN = 3;
    public static final int LOG_INFO = 4;
    public static final int LOG_DEBUG = 5;
    public static final int LOG_TRACE = 6;
    // 像素数据格式
    public static final int PIX_NV21 = 1;
    public static final int PIX_NV12 = 2;
    public static final int PIX_RGBA = 10;
    public static final int PIX_BGRA = 11;
    public static final int PIX_RGB = 12;
    public static final int PIX_BGR = 13;

    /**
     * Static synchronized locks on the class, so logger changes are serialized across all
     * instances.
     */
    public synchronized static int setLogger(int level, String path, boolean isConsole) {
        int res = 0;
        try {
            res = nativeSetLogger(level, path, isConsole);
        } catch (Throwable e) {
            Log.e(TAG, "loadLibrary baidu_easymobile_license error");
            e.printStackTrace();
            res = -1;
        }
        if (SUCCESS != res) {
            Log.e(TAG, "Set logger error");
            return NATIVE_ERR;
        } else {
            return SUCCESS;
        }
    }

    public static void setPreFiltering(boolean isPreFiltering) {
        nativeSetPreFiltering(isPreFiltering);
    }

    public static int getAlgorithmId() {
        return nativeGetAlgorithmId();
    }

    /**
     * The cache subfolder is filled from the asset folder of the same name, and init then runs on
     * it; an empty or missing asset folder returns NOT_FOUND before any native call.
     */
    public synchronized int initFromAssets(Context context) {
        File cacheDirectory = context.getCacheDir();
        if (!cacheDirectory.exists()) {
            cacheDirectory.mkdirs();
        }
        File resourceDirectory = new File(context.getCacheDir() + "/ocrgve_resource_plate");
        // Clearing first matters because copyAssetAndWrite skips files longer than 10 bytes, so
        // without it stale files from an earlier run would be kept.
        deleteFilesByDirectory(resourceDirectory);
        if (!resourceDirectory.exists()) {
            resourceDirectory.mkdirs();
        }
        AssetManager assetManager = context.getResources().getAssets();
        String[] resources = null;
        try {
            resources = assetManager.list("ocrgve_resource_plate");
        } catch (Exception e) {
        }
        // A listing exception also ends here, and so does a folder that the assets lack: Android
        // lists it as empty.
        if (null == resources || 0 == resources.length) {
            Log.e(TAG, "Init from assets failed, could not found file in assets");
            return NOT_FOUND;
        }
        // Stops at the first failed copy and reports NOT_FOUND, even for an I/O failure, leaving
        // earlier files in place.
        for (String resourceItem : resources) {
            Log.d(TAG, "Resource : " + resourceItem);
            if (!copyAssetAndWrite(context, "ocrgve_resource_plate/" + resourceItem)) {
                Log.e(TAG, "Init from assets failed, could not copy " + resourceItem);
                return NOT_FOUND;
            }
        }
        // This path matches where copyAssetAndWrite wrote, since each asset name carries the
        // ocrgve_resource_plate/ prefix under the cache dir.
        return init(context.getCacheDir().getAbsolutePath()+"/ocrgve_resource_plate");
    }
    /**
     * Two native steps: create a handle, then load resources from resourcePath into it; calling
     * again without uninit returns MULTIINIT.
     */
    public synchronized int init(String resourcePath) {
        if (mEngineid != -1) {
            Log.e(TAG, "Init failed, engine id not null, maybe already inited");
            return MULTIINIT;
        }
        try {
            mEngineid = nativeCreateEngine();
        } catch (Throwable e) {
            Log.e(TAG, "Init error");
            e.printStackTrace();
            mEngineid = -1;
        }
        if (-1 == mEngineid) {
            Log.e(TAG, "Init failed, native func return null");
            return NATIVE_ERR;
        }
        int res = 0;
        try {
            res = nativeInitEngine(mEngineid, resourcePath);
        } catch (Throwable e) {
            Log.e(TAG, "Init error");
            e.printStackTrace();
            res = -1;
        }
        if (SUCCESS != res) {
            Log.e(TAG, "Init engine failed");
            return NATIVE_ERR;
        } else {
            return SUCCESS;
        }
    }

    /**
     * Tears down in the reverse order of init: uninit, then destroy. The handle resets only when
     * both succeed, so after a failure mEngineid still holds it and uninit can be called again.
     */
    public synchronized int uninit() {
        if (-1 == mEngineid) {
            Log.w(TAG, "Uninit engine : engine is null, havn't init, ignore this process");
            return UNINITIALIZED;
        }
        int res = 0;
        try {
            res = nativeUninitEngine(mEngineid);
        } catch (Throwable e) {
            Log.e(TAG, "Uninit error");
            e.printStackTrace();
            res = -1;
        }
        if (SUCCESS != res) {
            Log.e(TAG, "Uninit engine failed");
            return NATIVE_ERR;
        }
        try {
            res = nativeDestroyEngine(mEngineid);
        } catch (Throwable e) {
            Log.e(TAG, "Uninit error");
            e.printStackTrace();
            res = -1;
        }
        if (SUCCESS != res) {
            Log.e(TAG, "Uninit engine failed");
            return NATIVE_ERR;
        } else {
            mEngineid = -1;
            return SUCCESS;
        }
    }

    /**
     * Returns null only when no engine exists; a null native result or a Throwable gives an empty
     * list, so callers can tell "not initialized" apart from "nothing found".
     */
    public synchronized ArrayList<OcrgvesdkResponsePlate> processOcrgvesdk(byte[] data, int format, int width, int height, int orientation) {
        if (-1 == mEngineid) {
            Log.e(TAG, "Process ocrgvesdk failed, engine is null, please init at first");
            return null;
        }
        ArrayList<OcrgvesdkResponsePlate> results;
        try {
            results = nativeProcessOcrgvesdk(mEngineid, data, format, width, height, orientation);
            if(null!=results){
                return results;
            }
        } catch (Throwable e) {
            Log.e(TAG, "loadLibrary baidu_easymobile_license error");
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Static natives act process-wide and take no engine handle; the rest operate on the id from
     * nativeCreateEngine.
     */
    private static native int nativeSetLogger(int level, String path, boolean isConsole);
    private static native void nativeSetPreFiltering(boolean isPreFiltering);
    private static native int nativeGetAlgorithmId();
    private static native int nativeInitLicense(String licenseContent, String algorithmName);
    private native long nativeCreateEngine();
    private native int nativeDestroyEngine(long engineid);
    private native int nativeInitEngine(long engineid, String modelPath);
    private native int nativeUninitEngine(long engineid);
    private static native ArrayList<OcrgvesdkResponsePlate> nativeProcessOcrgvesdk(long engineid, byte[] data, int format, int width, int height, int orientation);

    /**
     * Writes cacheDir/assetName, so the parent folder must already exist, which initFromAssets
     * ensures. An existing file over 10 bytes counts as already copied; a file of 10 bytes or
     * fewer, such as an empty one left by createNewFile, is overwritten.
     */
    private boolean copyAssetAndWrite(Context context, String assetName) {
        try {
            File cacheDir = context.getCacheDir();
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            File outFile = new File(cacheDir, assetName);
            if (!outFile.exists()) {
                boolean res = outFile.createNewFile();
                if (!res) {
                    return false;
                }
            } else {
                if (outFile.length() > 10) {
                    return true;
                }
            }
            try (InputStream is = context.getAssets().open(assetName);
                 FileOutputStream fos = new FileOutputStream(outFile)) {
                // Copies in 1 KB chunks until read returns -1; try-with-resources closes both
                // streams even when a write fails, and that IOException becomes false below.
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                while ((byteCount = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }
                fos.flush();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes only direct entries; a non-empty subdirectory stays because File.delete fails on it,
     * and a null or missing directory does nothing.
     */
    private static void deleteFilesByDirectory(File directory) {
        if (directory != null && directory.exists() && directory.isDirectory()) {
            for (File item : directory.listFiles()) {
                item.delete();
            }
        }
    }
}
