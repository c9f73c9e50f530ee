/*
 * Sends JSON-array HTTP requests through a single Volley queue and hands each outcome to a
 * DataFetchedListener. Callers get the shared instance from getInstance, then call makeGetRequest
 * or makePostRequest. The listener then receives either the parsed array or an error code with the
 * response body. Server errors, connection failures and timeouts are re-sent once before failure
 * is reported, and cancelFetch drops requests by the listener's tag.
 */
package net.ralrovex.musterweather.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;


import org.json.JSONArray;

public class Network {

    public static final String TAG = Network.class.getSimpleName();

    private RequestQueue requestQueue;
    private Context context;
    /**
     * Set in the constructor, so each Network built directly replaces the shared instance.
     */
    private static Network instance;

    /**
     * Synchronized so two concurrent first calls can't each build a queue; after the first call,
     * the context argument is ignored.
     */
    public static synchronized Network getInstance(Context context) {
        return instance ==  null ? new Network(context): instance;
    }

    public Network(Context context) {
        instance = this;
        this.context = context;
        this.requestQueue =  Volley.newRequestQueue(context);
    }

    public void makeGetRequest(final DataFetchedListener dataFetchedListener) {
        makeRequest(dataFetchedListener, Request.Method.GET, false);
    }

    public void makePostRequest(final DataFetchedListener dataFetchedListener) {
        makeRequest(dataFetchedListener, Request.Method.POST, false);
    }

    /**
     * retry is false on the first attempt, and the error handler passes true when calling back in,
     * which limits re-sending to one extra attempt.
     */
    public void makeRequest(final DataFetchedListener dataFetchedListener, final int method,
                                final boolean retry) {
        try {
            JsonArrayRequest jsonObjReq = new JsonArrayRequest(method,
                    dataFetchedListener.getServerUrl() + dataFetchedListener.getUrlPath(),
                    new Response.Listener<JSONArray>() {

                        @Override
                        public void onResponse(JSONArray response) {
                            Log.d(dataFetchedListener.getTag(), response.toString());
                            dataFetchedListener.dataFetchedSuccess(response);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d(dataFetchedListener.getTag(), "Error: " + error.getMessage());
                    error.printStackTrace();
                    // A server status code overrides the local code, so a 404 reply is reported as
                    // 404. A ParseError without a response becomes -1, and any other failure
                    // without a response becomes -2.
                    int error_code = error instanceof ParseError ? NetworkError.ERROR_PARSING
                            : NetworkError.ERROR_CONNECTION;
                    if (error.networkResponse != null) {
                        error_code = error.networkResponse.statusCode;
                    }
                    // Server errors, connection errors and timeouts are retried once
                    if ((error_code == NetworkError.ERROR_SERVER
                            || error_code == NetworkError.ERROR_CONNECTION
                            || error instanceof TimeoutError) && retry == false) {
                        // A fresh request is built and queued, and the return keeps the listener
                        // from also hearing about the first failure.
                        makeRequest(dataFetchedListener, method, true);
                       return;
                    }

                    try {
                        // With no network response, reading its data throws, and the catch reports
                        // the code with a null body.
                        String error_body = new String(error.networkResponse.data, "UTF-8");
                        dataFetchedListener.dataFetchedError(error_code, error_body);
                    } catch (Exception e) {
                        e.printStackTrace();
                        dataFetchedListener.dataFetchedError(error_code, null);
                    }
                }
            }) {
                @Override
                public byte[] getBody() {
                    // Only a POST with a non-empty body sends the listener's string; otherwise the
                    // superclass body is used.
                    if (method == Request.Method.POST && dataFetchedListener.getPostBody() != null
                            && !dataFetchedListener.getPostBody().isEmpty()) {
                        return dataFetchedListener.getPostBody().getBytes();
                    }
                    return super.getBody();
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // For such a POST the map holds only Content-Length, counted from the same
                    // bytes getBody sends; otherwise the superclass headers are returned.
                    Map<String, String> params = new HashMap<>();
                    if (method == Request.Method.POST && dataFetchedListener.getPostBody() != null
                            && !dataFetchedListener.getPostBody().isEmpty()) {
                        params.put("Content-Length", Integer.toString(
                                dataFetchedListener.getPostBody().getBytes().length
                        ));
                    }
                    if (params.size() == 0) {
                        params = super.getHeaders();
                    }
                    return params;
                }
            };

            // The tag lets cancelFetch remove this request and also labels its log output.
            jsonObjReq.setTag(dataFetchedListener.getTag());
            requestQueue.add(jsonObjReq);
        } catch (Exception e) {
            e.printStackTrace();
            dataFetchedListener.dataFetchedError(NetworkError.ERROR_UNKNOWN, null);
        }
    }

    public void cancelFetch(String tag) {
        requestQueue.cancelAll(tag);
    }
}
