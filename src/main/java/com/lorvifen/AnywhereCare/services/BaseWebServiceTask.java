/*
 * Runs one WebService call on an AsyncTask background thread. The strings given to execute are
 * passed to getResult, and its value becomes the result that subclasses handle in onPostExecute.
 */
package com.lorvifen.AnywhereCare.services;

import android.os.AsyncTask;

public class BaseWebServiceTask<Result> extends AsyncTask<String, Void, Result> {

    protected WebService<Result> webService;

    public BaseWebServiceTask(String endpoint, WebServiceRequest request) {
        webService = new WebService<Result>(endpoint, request);
    }

    @Override
    protected Result doInBackground(String... params) {
        return webService.getResult(params);
    }
}
