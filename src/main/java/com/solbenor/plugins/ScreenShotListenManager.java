/*
 * Detects new screenshots by watching the MediaStore image tables and reporting matching file
 * paths to a ScreenshotListener. startListening records the start time and registers one
 * ContentObserver each for internal and external images, and every change makes queryLatestImage
 * read the newest image row. That row's path, time taken and size go to handleMediaRow. There
 * isScreenshot applies time, size, path-keyword and exclusion filters, and isRecentlyHandled drops
 * paths already reported. stopListening unregisters both observers and resets the start time and
 * path list.
 */
package com.solbenor.plugins;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class ScreenShotListenManager {
    /**
     * Used below API 16, where width and height are not requested, so the size is then read from
     * the image file.
     */
    public static final String[] PROJECTION_BASIC = {
            Media.DATA,
            Media.DATE_TAKEN
    };

    public static final String[] PROJECTION_FULL = {
            Media.DATA,
            Media.DATE_TAKEN,
            Media.DATE_ADDED,
            Media.WIDTH,
            Media.HEIGHT
    };

    /**
     * Matched as substrings of the lowercased path, so a hit anywhere in folder or file name is
     * enough.
     */
    public static final String[] SCREENSHOT_KEYWORDS = {
            "screenshot",
            "screen_shot",
            "screen-shot",
            "screen shot",
            "screencapture",
            "screen_capture",
            "screen-capture",
            "screen capture",
            "screencap",
            "screen_cap",
            "screen-cap",
            "screen cap",
            "截屏",
            "Screenshots"
    };
    /**
     * Lowercased before comparison, and any hit vetoes an earlier keyword match.
     */
    public static final String[] EXCLUDED_KEYWORDS = {
            "ShareSDKScreenShot"
    };

    public ScreenshotListener listener;
    public Context context;
    /**
     * Start time in epoch milliseconds set by startListening. Images taken earlier are rejected,
     * and stopListening resets it to 0.
     */
    public long lastAddedTime;

    /**
     * 屏幕尺寸
     */
    public static Point screenSize;

    /**
     * 内部存储观察者
     */
    public MediaObserver internalObserver;

    /**
     * 外部存储观察者
     */
    public MediaObserver externalObserver;

    // 已处理过的路径
    public final List<String> handledPaths = new ArrayList<>();

    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * create, startListening and stopListening all require the main thread, or checkMainThread
     * throws.
     */
    public static ScreenShotListenManager create(Context context) {
        checkMainThread();
        return new ScreenShotListenManager(context);
    }

    /**
     * Compares loopers, not thread ids. Off the main thread it logs, then throws
     * IllegalStateException naming a stack frame when at least four are present.
     */
    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            String methodMsg = null;
            if (elements != null && elements.length >= 4) {
                methodMsg = elements[3].toString();
            }
            Log.i("Unity", "Call the method must be in main thread: " + methodMsg);
            throw new IllegalStateException("Call the method must be in main thread: " + methodMsg);
        }
    }

    /**
     * Empty selection or sort strings are left out of the bundle. Neither may be null, since
     * equals is called on them.
     */
    public final Bundle buildQueryArgs(String selection, String[] selectionArgs, String sortOrder, int limit )
    {
        Bundle bundle = new Bundle();

        if ( !selection.equals("")) bundle.putString(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
        if ( selectionArgs != null) bundle.putStringArray(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
        if ( !sortOrder.equals("")) bundle.putString(android.content.ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder);
        return bundle;
    }

    /**
     * 查询最新的一张图片并处理
     */
    public void queryLatestImage( Uri uri) {

        Cursor cursor = null;
        try {
            int api = Build.VERSION.SDK_INT;

            // Without read permission on API 23+ nothing is queried;
            // PlatformTool.getInstance().CheckIsCutScreen() is called and the change is otherwise
            // ignored.
            if (api >= Build.VERSION_CODES.M) {
                int readPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (readPermission == PackageManager.PERMISSION_DENIED) {
                    PlatformTool.getInstance().CheckIsCutScreen();
                    return;
                }
            }

            // 获取最近的一张图片
            if (api >= Build.VERSION_CODES.Q) {
                // From API 29 the uri argument is unused, so both observers query the same Files
                // table and one screenshot can be seen twice; isRecentlyHandled suppresses the
                // repeat notification.
                Uri queryUri = MediaStore.Files.getContentUri("external");
                String selection = "media_type=1 AND mime_type=? or mime_type=?";
                String[] selectionArgs = new String[]{"image/png", "image/jpeg"};
                // With _id descending, moveToFirst below lands on the most recently inserted row.
                String sortOrder = "_id DESC";
                Bundle queryArgs = buildQueryArgs(selection, selectionArgs, sortOrder,1);

                cursor = context.getContentResolver().query(queryUri, PROJECTION_FULL, queryArgs, null);
                if (cursor == null) {
                    Log.e("ScreenShotListenManager", "29Deviant logic.");
                    return;
                }
                if (!cursor.moveToFirst()) {
                    Log.d("ScreenShotListenManager", "29 Cursor no data.");
                    return;
                }
            } else {
                // Below API 29 the observer's own uri is queried with no sort order, and
                // moveToLast takes the final row as the newest.
                cursor = context.getContentResolver().query(uri, api >= Build.VERSION_CODES.JELLY_BEAN ? PROJECTION_FULL : PROJECTION_BASIC, null, null, null);
                if (cursor == null) {
                    Log.e("ScreenShotListenManager", "Deviant logic.");
                    return;
                }
                if (!cursor.moveToLast()) {
                    Log.d("ScreenShotListenManager", "Cursor no data.");
                    return;
                }
            }

            int dataIndex = cursor.getColumnIndex(Media.DATA);
            int dateTakenIndex = cursor.getColumnIndex(Media.DATE_TAKEN);

            int widthIndex = -1;
            int heightIndex = -1;
            // Width and height columns exist only from API 16. Otherwise both indexes stay -1 and
            // the size is decoded from the file.
            if (api >= Build.VERSION_CODES.JELLY_BEAN) {
                widthIndex = cursor.getColumnIndex(Media.WIDTH);
                heightIndex = cursor.getColumnIndex(Media.HEIGHT);
            }

            long dateTaken = 0;
            int width;
            int height = 0;
            String data = cursor.getString(dataIndex);
            dateTaken = cursor.getLong(dateTakenIndex);
            if (widthIndex >= 0 && heightIndex >= 0) {
                width = cursor.getInt(widthIndex);
                height = cursor.getInt(heightIndex);
            } else {
                // 没有宽高列时从图片文件读取
                Point size = getImageSize(data);
                width = size.x;
                height = size.y;
            }
            handleMediaRow(data, dateTaken, width, height);

        } catch (Exception e) {
            // Any failure in querying or handling the row is printed and swallowed, so it reaches
            // neither the observer nor the listener.
            e.printStackTrace();
        } finally {
            // The early returns inside try also pass through here, so an opened cursor is closed
            // on every path.
            if ( cursor != null && !cursor.isClosed() ) {
                cursor.close();
            }
        }
    }

    /**
     * The screen size is static, so only the first instance computes it and later ones reuse it
     * even if the display changed.
     */
    public ScreenShotListenManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("The context must not be null.");
        }
        this.context = context;

        // 获取屏幕尺寸
        if (screenSize == null) {
            screenSize = getRealScreenSize();
            if (screenSize != null) {
                Log.d("ScreenShotListenManager", "Screen Real Size: " + screenSize.x + " * " + screenSize.y);

            } else {
                Log.w("ScreenShotListenManager", "Get screen real size failed.");
            }
        }
    }

    public void setListener(ScreenshotListener listener) {
        this.listener = listener;
    }

    /**
     * 判断路径是否已处理过, 未处理过则记录下来
     */
    public final boolean isRecentlyHandled(final String data) {
        if (handledPaths.contains(data)) {
            return true;
        }
        if (handledPaths.size() >= 20) {
            for (int i = 0; i < 5; i++) {
                handledPaths.remove(0);
            }
        }

        handledPaths.add(data);
        return false;
    }

    /**
     * 判断媒体数据是否为截屏
     */
    public final boolean isScreenshot(final String data, long dateTaken, int width, int height) {

        // Rejects images taken before listening started or more than 5000 ms ago. If listening
        // started at t, an image taken at t+2000 passes when checked at t+4000, but is too old
        // when checked at t+7500.
        if (dateTaken < this.lastAddedTime || System.currentTimeMillis() - dateTaken > 5 * 1000 ) {
            Log.d("ScreenShotListenManager", "stop 1 : 加入数据库的时间在开始监听之前, 或者与当前时间相差大于10秒");
            Log.d("ScreenShotListenManager", "stop 1 : " + System.currentTimeMillis());
            Log.d("ScreenShotListenManager", "stop 1 : " + dateTaken);
            return false;
        }
        // Rejects only when the image exceeds twice the screen in both orientations, and is
        // skipped when no size is known. On a 1080x2340 screen, 3000x1000 passes because rotated
        // it fits within 2160 and 4680, while 5000x5000 is rejected.
        if ((screenSize != null && ((width > screenSize.x * 2 || height > screenSize.y * 2) && ((height > screenSize.x * 2 || width > screenSize.y * 2))))) {
            Log.d("ScreenShotListenManager", "stop 2 : 图片尺寸超出屏幕, 则认为当前没有截屏");
            return false;
        }
        if (TextUtils.isEmpty(data)) {
            Log.d("ScreenShotListenManager", "stop 3 : 路径判断为空");
            return false;
        }
        String lowerData = data.toLowerCase();

        boolean contains = false;
        // 判断图片路径是否包含关键字
        for (String keyWord : SCREENSHOT_KEYWORDS) {
            if (lowerData.contains(keyWord)) {
                contains = true;
                break;
            }
            Log.d("ScreenShotListenManager", "stop 4 : 没有关键字" + keyWord);
        }
        if (contains) {
            for (String ekeyWords : EXCLUDED_KEYWORDS) {
                if (lowerData.contains(ekeyWords.toLowerCase())) {
                    contains = false;
                    break;
                }
            }

        }
        if (contains) {
            return true;
        } else {
            Log.d("ScreenShotListenManager", "stop 5 : 舍弃图片.....");
        }
        return false;
    }

    /**
     * Display metrics follow the current orientation and may leave out system bars, and
     * isScreenshot tests both orientations so a later rotation still matches.
     */
    public final Point getRealScreenSize() {
        Point screenSize = new Point();
        int heightPixels = this.context.getResources().getDisplayMetrics().heightPixels;
        int widthPixels = this.context.getResources().getDisplayMetrics().widthPixels;

        screenSize.set(widthPixels, heightPixels);

        return screenSize;
    }

    //获取图片宽度和高度
    public final Point getImageSize(final String data) {
        // With inJustDecodeBounds only the header is read and no pixels are allocated. If decoding
        // fails, both dimensions come back as -1.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(data, options);
        return new Point(options.outWidth, options.outHeight);
    }

    //处理一行媒体数据, 是截屏则通知监听者
    public final void handleMediaRow(final String data, long dateTaken, int width, int height) {
        Log.d("ScreenShotListenManager", " handleMediaRowData ScreenShot: path = " + data + "; size = " + width + " * " + height + "; date = " + dateTaken);

        // Paths are remembered only when a listener is set, so screenshots seen before setListener
        // are not recorded in handledPaths.
        if (isScreenshot(data, dateTaken, width, height)) {
            Log.d("ScreenShotListenManager", "ScreenShot: path = " + data + "; size = " + width + " * " + height + "; date = " + dateTaken);

            if (listener != null && !isRecentlyHandled(data)) {
                listener.onScreenshotTaken(data);
            }
        } else {
            Log.w("ScreenShotListenManager", "Media content changed, but not screenshot: path = " + data + "; size = " + width + " * " + height + "; date = " + dateTaken);

        }
    }

    /**
     * Clearing old paths and stamping the time before registering means only images taken from now
     * on can pass isScreenshot.
     */
    public void startListening() {
        checkMainThread();
        handledPaths.clear();
        this.lastAddedTime = System.currentTimeMillis();
        this.internalObserver = new MediaObserver(Media.INTERNAL_CONTENT_URI, this.handler);
        this.externalObserver = new MediaObserver(Media.EXTERNAL_CONTENT_URI, this.handler);
        // notifyForDescendants is true, so changes to individual image rows under each table also
        // trigger onChange.
        this.context.getContentResolver().registerContentObserver(Media.INTERNAL_CONTENT_URI, true, this.internalObserver);
        this.context.getContentResolver().registerContentObserver(Media.EXTERNAL_CONTENT_URI, true, this.externalObserver);
    }

    /**
     * Each unregister is tried on its own and a failure is only printed, so the other observer is
     * still removed and the state still reset.
     */
    public void stopListening() {
        checkMainThread();
        if (this.internalObserver != null) {
            try {
                this.context.getContentResolver().unregisterContentObserver(this.internalObserver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.internalObserver = null;
        }
        if (this.externalObserver != null) {
            try {
                this.context.getContentResolver().unregisterContentObserver(this.externalObserver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.externalObserver = null;
        }

        this.lastAddedTime = 0;
        this.handledPaths.clear();
    }

    public class MediaObserver extends ContentObserver {

        public Uri uri;

        /**
         * The main-looper handler given by startListening makes onChange, the media query and the
         * listener call all run on the main thread.
         */
        public MediaObserver(Uri uri, Handler handler) {
            super(handler);
            this.uri = uri;
        }

        //内容变化时查询最新的图片
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            queryLatestImage(uri);
        }
    }

    /**
     * 截屏监听
     */
    public interface ScreenshotListener {
        /**
         * 检测到截屏时回调
         *
         * @param path 截屏图片路径
         */
        void onScreenshotTaken(String path);
    }
}
