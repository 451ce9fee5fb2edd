/*
 * Starts offer or token requests as background tasks and turns their raw JSON replies into
 * SDKIncentLantanoListener callbacks on the main thread. Each get method builds a fresh task from
 * the stored context, tokenIncent and mkt. A failed request, a "KO" reply or any parse error ends
 * in the matching failure callback.
 */
package com.lantano.sdkincentmobusi;

import android.content.Context;

import org.json.JSONObject;

/**
 * Fetches an incentive offer or token. Set sdkIncentLantanoListener before calling either method,
 * because every callback uses it without a null check.
 */
public class SDKIncentLantano {
    private final String tokenIncent;
    private final String mkt;
    private final Context context;
    public SDKIncentLantanoListener sdkIncentLantanoListener;
    private boolean testing = false;

    public SDKIncentLantano(Context context, String tokenIncent, String mkt) {
        this.context = context;
        this.tokenIncent = tokenIncent;
        this.mkt = mkt;
    }

    public void getIncentOffer() {
        GetIncentOfferRequestTask getIncentOfferRequestTask =
                new GetIncentOfferRequestTask(this.context, this.tokenIncent, this.mkt,
                        new IncentRequestListener() {
                            @Override
                            public void onAdInfoLoaded(String response) {
                                // Parse errors, a missing key or a wrong result or model all end
                                // in onOfferFailed. So does an exception thrown by the listener's
                                // own onOfferReceived.
                                try {
                                    parseIncentOfferResponse(response);
                                } catch (Exception ex) {
                                    sdkIncentLantanoListener.onOfferFailed();
                                }
                            }

                            @Override
                            public void onAdInfoFailed() {
                                sdkIncentLantanoListener.onOfferFailed();
                            }
                        });
        // onPostExecute, and with it the listener, runs on the main thread.
        getIncentOfferRequestTask.execute();
    }

    public void getIncentToken() {
        GetIncentTokenRequestTask getIncentTokenRequestTask =
                new GetIncentTokenRequestTask(this.context, this.tokenIncent, this.mkt,
                        new IncentRequestListener() {
                            @Override
                            public void onAdInfoLoaded(String response) {
                                try {
                                    // Any exception here, including one thrown by onTokenReceived
                                    // itself, is reported as onTokenFailed.
                                    parseIncentTokenResponse(response);
                                } catch (Exception ex) {
                                    sdkIncentLantanoListener.onTokenFailed();
                                }
                            }

                            @Override
                            public void onAdInfoFailed() {
                                sdkIncentLantanoListener.onTokenFailed();
                            }
                        });
        getIncentTokenRequestTask.execute();
    }

    public boolean isTesting() {
        return testing;
    }

    public void setTesting(boolean testing) {
        this.testing = testing;
    }

    /**
     * Accepts a reply only when result equals "OK" and model equals "201", both ignoring case. For
     * example, {"result":"ok","model":"201","url":"u","img":"i","titulo":"t"} calls
     * onOfferReceived("u","i","t"), while model "200" throws.
     */
    private void parseIncentOfferResponse(String offerResponse) throws Exception {
        JSONObject jsonResponse = new JSONObject(offerResponse);
        if (!jsonResponse.getString("result").equalsIgnoreCase(Constants.HTTPResponse.OK.toString())) {
            throw new Exception();
        } else {
            if (!jsonResponse.getString("model").equalsIgnoreCase("201")) {
                throw new Exception();
            } else {
                sdkIncentLantanoListener.onOfferReceived(jsonResponse.getString("url"), jsonResponse.getString("img"), jsonResponse.getString("titulo"));
            }
        }
    }

    /**
     * Needs result equal to "OK" in any case and a value under "tokens". A missing "tokens" key
     * makes getString throw.
     */
    private void parseIncentTokenResponse(String tokenResponse) throws Exception {

        JSONObject jsonResponse = new JSONObject(tokenResponse);
        if (!jsonResponse.getString("result").equalsIgnoreCase(Constants.HTTPResponse.OK.toString())) {
            throw new Exception();
        } else {
            String token = jsonResponse.getString("tokens");
            sdkIncentLantanoListener.onTokenReceived(token);
        }
    }
}
