/*
 * Shared string constants: result names OK and KO, the "company" key, and the event method names
 * sent to Unity.
 */
package com.lantano.sdkincentmobusi;

class Constants {
    protected enum HTTPResponse {
        OK,
        KO
    }

    static class Core {
        static final String LANTANO_COMPANY = "company";
    }

    public class UnityMessage {
        static final String OFFER_RECEIVED = "OFFER_RECEIVED";
        static final String OFFER_FAIL = "OFFER_FAIL";
        static final String TOKEN_RECEIVED = "TOKEN_RECEIVED";
        static final String TOKEN_FAIL = "TOKEN_FAIL";
    }
}
