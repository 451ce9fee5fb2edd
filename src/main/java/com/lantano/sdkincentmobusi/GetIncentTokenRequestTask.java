/*
 * Runs one token request through IncentRequest.doPostRequest off the main thread and reports the
 * outcome to an IncentRequestListener.
 */
package com.lantano.sdkincentmobusi;

import android.content.Context;
import android.os.AsyncTask;

class GetIncentTokenRequestTask extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final IncentRequestListener listener;
    private final String tokenIncent;
    private final String mkt;

    GetIncentTokenRequestTask(Context context, String tokenIncent, String mkt, IncentRequestListener listener) {
        this.context = context;
        this.tokenIncent = tokenIncent;
        this.mkt = mkt;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        IncentRequest incentRequest = new IncentRequest(this.context, this.mkt);
        String response = incentRequest.doPostRequest(tokenIncent);
        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        // A null result, or the literal "KO", counts as failure. Any other string, even an empty
        // one, goes to onAdInfoLoaded. With a null listener, the result is dropped.
        if (response == null || response.equals(Constants.HTTPResponse.KO.toString())) {
            if(listener != null) listener.onAdInfoFailed();
        } else {
            if(listener != null) listener.onAdInfoLoaded(response);
        }
    }
}
