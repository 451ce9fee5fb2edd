/*
 * Internal callback from the request tasks: a raw response string, or failure.
 */
package com.lantano.sdkincentmobusi;

interface IncentRequestListener {
    void onAdInfoLoaded(String response);
    void onAdInfoFailed();
}
