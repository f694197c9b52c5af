/*
 * Converts values between the React Native bridge types and org.json objects, Java collections and
 * byte arrays. The two toJSON overloads call each other for nested maps and arrays, so a bridge
 * tree of any depth becomes one JSON tree with every number stored as a double. The toNative
 * overloads go the other way: the generic Object overload dispatches on runtime type to the
 * JSONObject, JSONArray, Map and ArrayList overloads, and the Map and ArrayList overloads call it
 * back for each element. The byte helpers pack bridge numbers into bytes and expand bytes back
 * into bridge int arrays.
 */
package eu.syvodex.react.modules.utils;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BridgeUtils {

    /**
     * Copies each key in the iterator's order and picks the getter by the key's bridge type; the
     * switch covers all six ReadableType cases.
     */
    public static JSONObject toJSON(ReadableMap readableMap) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        ReadableMapKeySetIterator it = readableMap.keySetIterator();
        while (it.hasNextKey()) {
            String key = it.nextKey();
            ReadableType type = readableMap.getType(key);
            switch (type) {
                case Null: {
                    jsonObject.put(key, JSONObject.NULL);
                    break;
                }
                case Boolean: {
                    jsonObject.put(key, readableMap.getBoolean(key));
                    break;
                }
                // Every number is read as a double, so a bridge 3 is stored as the Double 3.0,
                // while JsonConvert.reactToJSON would store the int 3.
                case Number:jsonObject.put(key, readableMap.getDouble(key)); break;
                case String:jsonObject.put(key, readableMap.getString(key)); break;
                case Map: {
                    jsonObject.put(key, toJSON(readableMap.getMap(key)));
                    break;
                }
                case Array: {
                    jsonObject.put(key, toJSON(readableMap.getArray(key)));
                    break;
                }
            }
        }
        return jsonObject;
    }

    /**
     * Array counterpart of the map overload: it walks indices from 0 upward, so element order is
     * kept, and nested values recurse through both toJSON overloads.
     */
    public static JSONArray toJSON(ReadableArray readableArray) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < readableArray.size(); i++) {
            ReadableType type = readableArray.getType(i);
            switch (type) {
                case Null: jsonArray.put(JSONObject.NULL); break;
                case Boolean: jsonArray.put(readableArray.getBoolean(i)); break;
                case Number: jsonArray.put(readableArray.getDouble(i)); break;
                case String:jsonArray.put(readableArray.getString(i)); break;
                case Map:jsonArray.put(toJSON(readableArray.getMap(i))); break;
                case Array: jsonArray.put(toJSON(readableArray.getArray(i))); break;
            }
        }
        return jsonArray;
    }

    /**
     * The iterator only counts entries: for n keys, the values at "0" through "n-1" are read in
     * that order, whatever order the keys come in.
     */
    public static byte[] toBytes(ReadableMap readableMap) {
        ReadableMapKeySetIterator it = readableMap.keySetIterator();

        List<Byte> bytes = new ArrayList<>();
        int count = 0;
        // The map is expected to be keyed by the indices "0", "1", ...
        while (it.hasNextKey()) {

            Integer value = readableMap.getInt("" + count);
            // Only the low eight bits are kept, so 255 and -1 both give 0xFF and 256 gives 0.
            bytes.add((byte) (value & 0xFF));

            it.nextKey();
            count++;
        }

        // Unboxes the List<Byte> into a primitive array of the same length.
        byte[] array = new byte[bytes.size()];
        int index = 0;
        for (byte d : bytes) {
            array[index++] = d;
        }
        return array;
    }

    /**
     * Sized up front, so the result always has the input's length.
     */
    public static byte[] toBytes(ReadableArray readableArray) {
        byte[] array = new byte[readableArray.size()];
        for (int index = 0; index < readableArray.size(); index++) {
            try {
                // Masking keeps the low eight bits, e.g. 300 & 0xFF = 44; if getInt throws, the
                // stack trace is printed and the slot keeps its default of 0.
                array[index] = (byte) (readableArray.getInt(index) & 0xFF);
            } catch(Exception e) { e.printStackTrace(); }
        }
        return array;
    }

    /**
     * Returns null for a Java null or JSONObject.NULL; otherwise each key is copied, recursing
     * through the JSONObject and JSONArray overloads for nested values.
     */
    public static WritableMap toNative(JSONObject json) throws JSONException {
        if(json == null || json.equals(JSONObject.NULL)) { return null; }

        WritableMap map = new WritableNativeMap();

        Iterator<String> iterator = json.keys();
        while(iterator.hasNext()) {
            String key = iterator.next();
            Object value = json.get(key);
            if (value == JSONObject.NULL) {
                map.putNull(key);
                continue;
            }
            if (value instanceof JSONObject) {
                map.putMap(key, toNative((JSONObject) value)); continue;
            }
            if (value instanceof JSONArray) {
                map.putArray(key, toNative((JSONArray) value)); continue;
            }
            if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value); continue;
            }
            if (value instanceof Integer) {
                map.putInt(key, (Integer) value); continue;
            }
            if (value instanceof Double) {
                map.putDouble(key, (Double) value); continue;
            }
            if (value instanceof String) {
                map.putString(key, (String) value); continue;
            }
            // Anything that is not a Boolean, Integer, Double or String, such as a Long, is stored
            // as its toString text, so 12345678901L arrives as the string "12345678901".
            map.putString(key, value.toString());
        }
        return map;
    }

    /**
     * Each value first goes through toNative(Object), so nested JSONObject, JSONArray, Map and
     * ArrayList values arrive here already converted and are placed by the bridge type they
     * became.
     */
    public static WritableMap toNative(Map<String, Object> data) {
        WritableMap map = new WritableNativeMap();
        Set<String> keys = data.keySet();
        for(String key : keys) {
            Object value = toNative(data.get(key));
            if (value instanceof WritableMap) {
                map.putMap(key, (WritableMap) value); continue;
            }
            if (value instanceof WritableArray) {
                map.putArray(key, (WritableArray) value); continue;
            }
            if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value); continue;
            }
            if (value instanceof Integer) {
                map.putInt(key, (Integer) value); continue;
            }
            if (value instanceof Double) {
                map.putDouble(key, (Double) value); continue;
            }
            if (value instanceof String) {
                map.putString(key, (String) value); continue;
            }
            // A null value matches no branch and is passed to putString as null rather than to
            // putNull.
            map.putString(key, value != null ? value.toString() : null);
        }
        return map;
    }

    /**
     * Element-by-element counterpart of the JSONObject overload; order is kept, and a Long or
     * other unlisted type is pushed as its toString text.
     */
    public static WritableArray toNative(JSONArray json) throws JSONException {
        WritableArray array = new WritableNativeArray();
        for (int i = 0; i < json.length(); i++) {
            Object value = json.get(i);
            if (value == JSONObject.NULL) {
                array.pushNull(); continue;
            }
            if (value instanceof JSONObject) {
                array.pushMap(toNative((JSONObject) value)); continue;
            }
            if (value instanceof  JSONArray) {
                array.pushArray(toNative((JSONArray) value)); continue;
            }
            if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value); continue;
            }
            if (value instanceof Integer) {
                array.pushInt((Integer) value); continue;
            }
            if (value instanceof Double) {
                array.pushDouble((Double) value); continue;
            }
            if (value instanceof String) {
                array.pushString((String) value); continue;
            }
            array.pushString(value.toString());
        }
        return array;
    }

    /**
     * The raw ArrayList is iterated as Objects; each element is converted through toNative(Object)
     * first, so nested collections become nested bridge values and a null element is pushed with
     * pushString.
     */
    public static WritableNativeArray toNative(ArrayList list) {
        WritableNativeArray array = new WritableNativeArray();

        Iterator<Object> iterator = list.iterator();
        while(iterator.hasNext()) {
            Object value = toNative(iterator.next());
            if (value instanceof WritableMap) {
                array.pushMap((WritableMap) value); continue;
            }
            if (value instanceof WritableArray) {
                array.pushArray((WritableArray) value); continue;
            }
            if (value instanceof  Boolean) {
                array.pushBoolean((Boolean) value); continue;
            }
            if (value instanceof Integer) {
                array.pushInt((Integer) value); continue;
            }
            if (value instanceof Double) {
                array.pushDouble((Double) value); continue;
            }
            if (value instanceof String) {
                array.pushString((String) value); continue;
            }
            array.pushString(value != null ? value.toString() : null);
        }
        return array;
    }

    /**
     * The UTF-8 bytes are pushed as Java's signed bytes, so any byte of 0x80 or above arrives
     * negative, e.g. 0xC3 becomes -61, unlike the byte[] overload, which pushes 0 to 255.
     */
    public static WritableNativeArray toNativeIntArray(String string) throws UnsupportedEncodingException {
        WritableNativeArray array = new WritableNativeArray();
        for (byte b : string.getBytes("UTF-8")) {
            array.pushInt(b);
        }
        return array;
    }

    public static WritableNativeArray toNativeIntArray(byte[] bytes)
    {
        WritableNativeArray array = new WritableNativeArray();

        // Bytes are pushed as unsigned values (0..255)
        for (byte b : bytes)
        {
            if (b < 0)
            {
                // Adding 256 undoes the sign: -1 becomes 255 and -128 becomes 128.
                array.pushInt(256 + b);
            }
            else
            {
                array.pushInt(b);
            }
        }
        return array;
    }

    /**
     * A value matching no case is returned unchanged, so Boolean, numbers, String and null reach
     * the callers' instanceof chains as they are.
     */
    public static Object toNative(Object value) {
        if (value instanceof JSONObject) {
            // The JSON overloads declare JSONException but this overload declares nothing, so the
            // exception is rethrown wrapped in a RuntimeException.
            try {
                return toNative((JSONObject) value);
            } catch(JSONException e) { throw new RuntimeException(e); }
        }
        if (value instanceof JSONArray) {
            try {
                return toNative((JSONArray) value);
            } catch(JSONException e) { throw new RuntimeException(e); }
        }
        // The cast assumes String keys; a map with other key types fails with ClassCastException
        // once toNative(Map) reads its keys as String.
        if (value instanceof Map<?, ?>) {
            return toNative((Map<String, Object>) value);
        }
        // Only ArrayList is recognised, so any other List passes through unchanged and the calling
        // overload stores it as its toString text.
        if (value instanceof ArrayList<?>) {
            return toNative((ArrayList<Object>) value);
        }
        return value;
    }
}
