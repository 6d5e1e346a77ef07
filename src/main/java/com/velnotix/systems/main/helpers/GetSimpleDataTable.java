/*
 * Debounces requests for one channel's simple data table. Each call to getSimpleDataTable restarts
 * a one-second timer. When the timer fires, the request is sent with the stored credentials and
 * server URL, and the response goes to the success or error callback given at construction.
 */
package com.velnotix.systems.main.helpers;

import android.content.Context;
import android.os.Handler;

import com.velnotix.systems.R;
import com.velnotix.systems.http.AppController;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.utils.Utils;

public class GetSimpleDataTable {
    private final Handler handler;
    private final Context context;
    private final ChannelItem channel;
    private final Success successCb;
    private final Error errorCb;
    /**
     * Holds the delayed work, so the same instance can be removed and reposted.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Earlier requests still pending under this tag are cancelled before the new one is
            // sent.
            AppController.getInstance().cancelPendingRequests("GET SIMPLE DATA TABLE");

            XtreamAPI.getSimpleDataTable(Utils.getSharePreferenceValue(context, "username", ""),
                    Utils.getSharePreferenceValue(context, "password", ""),
                    Utils.getSharePreferenceValue(context, "server_url", context.getString(R.string.base_url)),
                    channel.m_sStreamID,
                    new VolleyCallback() {
                        @Override
                        public void onSuccess(String response) {
                            successCb.success(response);
                        }

                        @Override
                        public void onError(Object error) {
                            errorCb.error(error);
                        }
                    });
        }
    };

    public GetSimpleDataTable(Context context, ChannelItem channel, Success successCb, Error errorCb) {
        this.context = context;
        this.channel = channel;
        this.successCb = successCb;
        this.errorCb = errorCb;
        // The no-argument Handler binds to the looper of the constructing thread. Construct this
        // on a thread that has one, such as the main thread, and the runnable will run there.
        this.handler = new Handler();
    }

    public void getSimpleDataTable() {
        // Removing the pending runnable first restarts the delay. Calls at 0 ms and 600 ms send a
        // single request, at 1600 ms.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 1000L);
    }

    public interface Success {
        void success(String response);
    }

    public interface Error {
        void error(Object error);
    }
}
