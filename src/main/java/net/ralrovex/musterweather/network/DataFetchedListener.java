/*
 * Defines what a request source supplies to Network: a path appended to the server URL, an
 * optional POST body, and a tag. It also receives the success and error callbacks.
 */
package net.ralrovex.musterweather.network;

import org.json.JSONArray;

public abstract class DataFetchedListener {
    public abstract String getUrlPath();
    public abstract void dataFetchedError(int code, String error);
    public abstract void dataFetchedSuccess(JSONArray response);
    public abstract String getTag();
    public abstract String getPostBody();

    /**
     * The system property net.ralrovex.musterweather.SERVER_URL points the app at another server.
     */
    public String getServerUrl() {
        return System.getProperty("net.ralrovex.musterweather.SERVER_URL", "http://api.forecast-host.example/api/v1/");
    }
}
