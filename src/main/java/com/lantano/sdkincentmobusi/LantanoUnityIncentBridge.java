/*
 * Bridges Unity calls to one shared SDKIncentLantano instance and forwards its callbacks as
 * events, each mapped to a Unity method name from Constants.UnityMessage. OpenOffer hands a URL to
 * whatever activity views it.
 */
package com.lantano.sdkincentmobusi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

/**
 * Static entry points called from Unity. Results go back through UnitySendMessage to the
 * GameObject named "SDKIncentLantano".
 */
public class LantanoUnityIncentBridge {
    private static final String TAG = "LantanoUnityBridge";

    /**
     * Created on the first Get call and reused afterwards, so later calls keep the first activity,
     * tokenIncent and mkt. Only the listener is replaced.
     */
    private static SDKIncentLantano incent;

    public static void GetOfferIncent(Activity activity, String tokenIncent, String mkt) {
        if (incent == null) incent = new SDKIncentLantano(activity, tokenIncent, mkt);
        // The listener is swapped before each request, so a reply still pending from an earlier
        // call reports through this newer listener.
        incent.sdkIncentLantanoListener = new SDKIncentLantanoListener() {
            @Override
            public void onOfferReceived(String url, String image, String title) {
                // Joins the three fields with '#': url "u", image "i" and title "t" give "u#i#t".
                String message = url + "#" + image + "#" + title;
                sendUnityMessage(Constants.UnityMessage.OFFER_RECEIVED, message);
            }

            @Override
            public void onOfferFailed() {
                sendUnityMessage(Constants.UnityMessage.OFFER_FAIL, "");
            }

            @Override
            public void onTokenReceived(String token) {
                sendUnityMessage(Constants.UnityMessage.TOKEN_RECEIVED, token);
            }

            @Override
            public void onTokenFailed() {
                sendUnityMessage(Constants.UnityMessage.TOKEN_FAIL, "");
            }
        };
        incent.getIncentOffer();
    }

    public static void GetTokenIncent(Activity activity, String tokenIncent, String mkt) {
        if (incent == null) incent = new SDKIncentLantano(activity, tokenIncent, mkt);
        incent.sdkIncentLantanoListener = new SDKIncentLantanoListener() {
            @Override
            public void onOfferReceived(String url, String image, String title) {
                // Unlike GetOfferIncent, this listener sends OFFER_RECEIVED with an empty message
                // instead of the offer fields.
                sendUnityMessage(Constants.UnityMessage.OFFER_RECEIVED, "");
            }

            @Override
            public void onOfferFailed() {
                sendUnityMessage(Constants.UnityMessage.OFFER_FAIL, "");
            }

            @Override
            public void onTokenReceived(String token) {
                sendUnityMessage(Constants.UnityMessage.TOKEN_RECEIVED, token);
            }

            @Override
            public void onTokenFailed() {
                sendUnityMessage(Constants.UnityMessage.TOKEN_FAIL, "");
            }
        };
        incent.getIncentToken();
    }

    public static void OpenOffer(Activity activity, String url) {
        Intent browserIntent =
                new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Throws ActivityNotFoundException if no installed activity can view the URI.
        activity.startActivity(browserIntent);
    }

    private static void sendUnityMessage(String eventName, String message) {
        // The GameObject name and the method name must match the Unity scene exactly.
        UnityPlayer.UnitySendMessage("SDKIncentLantano", eventName, message);
    }
}
