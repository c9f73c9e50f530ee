package net.ralrovex.musterweather.network;

import org.json.JSONArray;

public abstract class DataFetchedListener {
    public abstract String getUrlPath();
    public abstract void dataFetchedError(int code, String error);
    public abstract void dataFetchedSuccess(JSONArray response);
    public abstract String getTag();
    public abstract String getPostBody();

    public String getServerUrl() {
        return "http://api.forecast-host.example/api/v1/";
    }
}
