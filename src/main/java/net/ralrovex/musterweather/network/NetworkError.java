/*
 * Lists the int codes passed to dataFetchedError. HTTP statuses come from HttpURLConnection for
 * server replies, and negative values mark failures detected on the device.
 */
package net.ralrovex.musterweather.network;

import java.net.HttpURLConnection;

public class NetworkError {
    public static final int ERROR_FORBIDEN = HttpURLConnection.HTTP_FORBIDDEN;
    public static final int ERROR_NOT_FOUND = HttpURLConnection.HTTP_NOT_FOUND;
    public static final int ERROR_NOT_ACCAPTABLE = HttpURLConnection.HTTP_NOT_ACCEPTABLE;
    public static final int ERROR_BAD_REQUEST = HttpURLConnection.HTTP_BAD_REQUEST;
    /**
     * Negative so these codes never collide with an HTTP status code.
     */
    public static final int ERROR_CONNECTION = -2;
    public static final int ERROR_SERVER = HttpURLConnection.HTTP_INTERNAL_ERROR;
    public static final int ERROR_PARSING = -1;
    public static final int ERROR_UNKNOWN = -3;
}
