package display;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import app.display.DisplayHelper;

import java.io.File;

/**
 * Storage side of the screen recorder: free space, and keeping or dropping a finished recording.
 */
public class ScreenShotHelper {

    /**
     * Free bytes in the folder the recordings go to (DisplayHelper's channel path).
     */
    public static long getAvailableSpace() {
        String path = DisplayHelper.getChannel();
        File dir = path == null ? Environment.getExternalStorageDirectory() : new File(path).getAbsoluteFile().getParentFile();
        return new StatFs(dir.getPath()).getAvailableBytes();
    }

    public static void discardRecording(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    /**
     * Adds the recorded video to the media store with its size and duration.
     */
    public static void saveRecording(Context context, String path, int width, int height, int seconds) {
        File file = new File(path);
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, path);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.WIDTH, width);
        values.put(MediaStore.Video.Media.HEIGHT, height);
        values.put(MediaStore.Video.Media.DURATION, seconds * 1000L);
        values.put(MediaStore.Video.Media.SIZE, file.length());
        values.put(MediaStore.Video.Media.DATE_TAKEN, now);
        values.put(MediaStore.Video.Media.DATE_ADDED, now / 1000);
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }
}
