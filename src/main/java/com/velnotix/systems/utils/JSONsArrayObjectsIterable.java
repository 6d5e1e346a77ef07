/*
 * Lets a JSONArray be walked in a for-each loop as JSONObjects, with each iterator keeping its own
 * index from 0.
 */
package com.velnotix.systems.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONsArrayObjectsIterable implements Iterable<JSONObject> {

    private final JSONArray jsonArray;

    public JSONsArrayObjectsIterable(final JSONArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    public Iterator<JSONObject> iterator() {
        return new IteratorJSA();
    }

    private class IteratorJSA implements Iterator<JSONObject> {

        int i;

        public boolean hasNext() {
            // Length is read on each call, so elements appended during iteration are still
            // reached.
            return i < jsonArray.length();
        }

        public JSONObject next() {
            if (!hasNext()) throw new NoSuchElementException();
            // A non-object element makes getJSONObject throw after i has moved past it, and the
            // error is rethrown unchecked because next cannot declare JSONException.
            try {
                return jsonArray.getJSONObject(i++);
            } catch (final JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
