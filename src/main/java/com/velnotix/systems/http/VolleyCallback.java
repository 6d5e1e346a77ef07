package com.velnotix.systems.http;

/**
 * Answer of one XtreamAPI request, delivered on the main thread. The error is never null: it is
 * the VolleyError of the failed request.
 */
public interface VolleyCallback {
    void onSuccess(String result);

    /**
     * The error is typed Object, so a caller casts it to VolleyError to read its status or cause.
     */
    void onError(Object error);
}
