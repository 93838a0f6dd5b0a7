/*
 * Builds the service's HTTPS and WSS endpoint addresses on a host picked by
 * SpeechEval.Params.productionEnvironment.
 */
package com.selrarel.speech_eval_sdk;

public class Constants {
    /**
     * These three fields read the environment flag once, when the class is first initialized;
     * getWsUrl reads it on every call, so a later change to the flag reaches only the socket
     * address.
     */
    public static final String UPLOAD_URL = "https://" + getBaseUrl() + "/log/v1/upload";
    public static final String TOKEN_URL = "https://" + getBaseUrl() + "/auth/v1/createToken";
    public static final String ACTIVATE_URL = "https://" + getBaseUrl() + "/auth/v1/activate";

    private static String getBaseUrl() {
        if (SpeechEval.Params.productionEnvironment) {
            return "api-prod.example";
        } else {
            return "api-staging.example";
        }
    }

    public static String getWsUrl(SpeechEval.LangType lang, SpeechEval.Mode mode) {
        return "wss://" + getBaseUrl() + "/soe/" + lang.getValue() + "/" + mode + "/v1/ws";
    }


}
