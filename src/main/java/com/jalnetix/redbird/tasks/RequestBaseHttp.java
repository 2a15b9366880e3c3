package com.jalnetix.redbird.tasks;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Asynchronous GET requests to the backend. The base URL is the system property redbird.backend,
 * read on each request, with the same default as RequestBase.
 */
public class RequestBaseHttp {

    private static final String DEFAULT_URL = "https://api.example/ws";

    private static final AsyncHttpClient sClient = new AsyncHttpClient();

    /**
     * Sends a GET request to the backend.
     *
     * @param path            the endpoint, e.g. "/getFences"
     * @param params          the query parameters
     * @param responseHandler receives the response
     */
    public static void get(String path, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        sClient.get(System.getProperty("redbird.backend", DEFAULT_URL) + path, params, responseHandler);
    }
}
