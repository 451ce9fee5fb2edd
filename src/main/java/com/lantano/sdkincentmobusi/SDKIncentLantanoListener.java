/*
 * Public callbacks for offer and token outcomes, delivered on the main thread by SDKIncentLantano.
 */
package com.lantano.sdkincentmobusi;

public interface SDKIncentLantanoListener {
    void onOfferReceived(String url, String image, String title);
    void onOfferFailed();
    void onTokenReceived(String tokenInfo);
    void onTokenFailed();
}
