/*
 * Keeps one lazily created, shared Gson instance for converting objects to and from JSON, and
 * turns parsing failures into a log line and a null result instead of an exception.
 */
package json2;

import android.util.Log;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonTool {

    public static Gson gson;

    public synchronized static Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }


    /**
     * Any exception during parsing is caught and logged, so callers must treat a null return as
     * failure.
     */
    public static <T> T fromJson2(String jsonStr, Type type) {
        T object = null;
        try {
            object = getGson().fromJson(jsonStr, type);
        } catch (Exception e) {
            Log.d("JSonTool", "toObj Error:" + e);
        }
        return object;
    }


    public static String toJson2(Object object) {
        return getGson().toJson(object);
    }

}
