/*
 * Two recursive pairs do the work: reactToJSON reads a ReadableMap or ReadableArray by each
 * entry's bridge type, and jsonToReact reads a JSONObject or JSONArray by each value's Java class
 * and picks an int or double slot for numbers. The map and array overloads in each pair call each
 * other for nested containers. Each call builds a fresh tree and no state is shared between calls.
 */
package eu.syvodex.react.modules.utils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.math.BigDecimal;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between React Native bridge maps and arrays and org.json objects. Unlike
 * BridgeUtils.toJSON, whole bridge numbers in int range are stored as ints.
 */
public abstract class JsonConvert {
    /**
     * Copies keys in iterator order; nested maps and arrays recurse through both reactToJSON
     * overloads.
     */
    public static JSONObject reactToJSON(ReadableMap readableMap) throws JSONException {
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
                case Number: {
                    // A whole number in int range is stored as an int. intValueExact throws for a
                    // fraction or a larger number, which is then stored as a double.
                    try {
                        // BigDecimal.valueOf goes through Double.toString, so 3.0 becomes a
                        // BigDecimal of scale 1, and intValueExact still accepts it because the
                        // fraction is zero, storing the int 3.
                        jsonObject.put(key, BigDecimal.valueOf(readableMap.getDouble(key)).intValueExact());
                    } catch (Exception e) {
                        jsonObject.put(key, readableMap.getDouble(key));
                    }
                    break;
                }
                case String: {
                    jsonObject.put(key, readableMap.getString(key));
                    break;
                }
                case Map: {
                    jsonObject.put(key, reactToJSON(readableMap.getMap(key)));
                    break;
                }
                case Array: {
                    jsonObject.put(key, reactToJSON(readableMap.getArray(key)));
                    break;
                }
            }
        }

        return jsonObject;
    }

    /**
     * Array counterpart of the map overload: indices run from 0 upward, so order is kept, and
     * numbers follow the same int-or-double rule.
     */
    public static JSONArray reactToJSON(ReadableArray readableArray) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for(int i = 0; i < readableArray.size(); i += 1) {
            ReadableType type = readableArray.getType(i);
            switch (type) {
                case Null: {
                    jsonArray.put(JSONObject.NULL);
                    break;
                }
                case Boolean: {
                    jsonArray.put(readableArray.getBoolean(i));
                    break;
                }
                case Number: {
                    try {
                        // E.g. 7.0 is stored as the int 7, while 7.25 or 3000000000.0 fall to the
                        // catch and stay doubles.
                        jsonArray.put(BigDecimal.valueOf(readableArray.getDouble(i)).intValueExact());
                    } catch (Exception e) {
                        jsonArray.put(readableArray.getDouble(i));
                    }
                    break;
                }
                case String: {
                    jsonArray.put(readableArray.getString(i));
                    break;
                }
                case Map: {
                    jsonArray.put(reactToJSON(readableArray.getMap(i)));
                    break;
                }
                case Array: {
                    jsonArray.put(reactToJSON(readableArray.getArray(i)));
                    break;
                }
            }
        }
        return jsonArray;
    }

    /**
     * Each value is classified by its Java class in a fixed order and then re-read with the typed
     * getter for its key. A value whose class matches no branch leaves its key out of the result.
     */
    public static WritableMap jsonToReact(JSONObject jsonObject) throws JSONException {
        WritableMap map = Arguments.createMap();
        Iterator<String> iterator = jsonObject.keys(); // json is the object to read

        while (iterator.hasNext()){
            String key = iterator.next();
            Object value = jsonObject.get(key);
            // Float, Double and Long are tested before Number. Otherwise they would go through
            // getInt and lose their fraction or high bits, so 2.5 would arrive as 2.
            if (value instanceof Float || value instanceof Double || value instanceof Long) {
                map.putDouble(key, jsonObject.getDouble(key));
            } else if (value instanceof Number) {
                // Integer and any other Number class not caught above reach getInt, which converts
                // through the number's int value.
                map.putInt(key, jsonObject.getInt(key));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, jsonObject.getBoolean(key));
            } else if (value instanceof String) {
                map.putString(key, jsonObject.getString(key));
            } else if (value instanceof JSONObject) {
                map.putMap(key, jsonToReact(jsonObject.getJSONObject(key)));
            } else if (value instanceof JSONArray) {
                map.putArray(key, jsonToReact(jsonObject.getJSONArray(key)));
            } else if (value == JSONObject.NULL) {
                map.putNull(key);
            }
        }
        return map;
    }

    /**
     * Same branch order as the JSONObject overload; an element matching no branch is skipped, so
     * the elements after it move down one index.
     */
    public static WritableArray jsonToReact(JSONArray jsonArray) throws JSONException {
        WritableArray array = Arguments.createArray();
        for(int i = 0; i < jsonArray.length(); i += 1){
            Object value = jsonArray.get(i);
            // Long takes the double slot because putInt accepts only a Java int, so a value such
            // as 5000000000 would not fit there.
            if (value instanceof Float || value instanceof Double || value instanceof Long) {
                array.pushDouble(jsonArray.getDouble(i));
            } else if (value instanceof Number) {
                array.pushInt(jsonArray.getInt(i));
            } else if (value instanceof Boolean) {
                array.pushBoolean(jsonArray.getBoolean(i));
            } else if (value instanceof String) {
                array.pushString(jsonArray.getString(i));
            } else if (value instanceof JSONObject) {
                array.pushMap(jsonToReact(jsonArray.getJSONObject(i)));
            } else if (value instanceof JSONArray) {
                array.pushArray(jsonToReact(jsonArray.getJSONArray(i)));
            } else if (value == JSONObject.NULL) {
                array.pushNull();
            }
        }
        return array;
    }


}
