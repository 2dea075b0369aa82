/*
 * Converts JSON text into plain Java collections by walking the org.json tree recursively: objects
 * become HashMaps, arrays become ArrayLists, and other values pass through as they are.
 */
package mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Turns JSON text into nested HashMap/ArrayList values.
 */
public class JsonMapper {

    /** The type names the expected top-level class; the result is a HashMap or an ArrayList. */
    public Object parse(String json, Class<?> type) {
        try {
            // nextValue reads one value of any kind, so top-level scalars come back too, e.g. "5"
            // gives an Integer rather than a map; parse errors are printed and give null.
            return toValue(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Recursion handles any depth: {"a":[1,null]} becomes a map whose "a" is a list
                // holding 1 and null. HashMap does not keep key order.
                map.put(key, toValue(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // org.json's NULL marker becomes Java null; numbers, strings and booleans stay as org.json
        // parsed them.
        return value == JSONObject.NULL ? null : value;
    }
}
