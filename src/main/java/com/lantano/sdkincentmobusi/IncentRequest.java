package com.lantano.sdkincentmobusi;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Blocking HTTP calls to the incent service, so the request tasks make them off the main thread.
 * The address is the app manifest's "lantano_incent_url" meta-data.
 */
class IncentRequest {
    private static final String INCENT_URL_META_DATA = "lantano_incent_url";

    private final Context context;
    private final String mkt;

    IncentRequest(Context context, String mkt) {
        this.context = context;
        this.mkt = mkt;
    }

    /**
     * GET with token and mkt in the query. Returns the body, or null when the request fails.
     */
    String doGetRequest(String tokenIncent) {
        try {
            URL url = new URL(this.getIncentURL() + "?" + this.getParams(tokenIncent));
            return this.readBody((HttpURLConnection) url.openConnection());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * POST with token and mkt as a form body. Returns the body, or null when the request fails.
     */
    String doPostRequest(String tokenIncent) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(this.getIncentURL()).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = con.getOutputStream();
            out.write(this.getParams(tokenIncent).getBytes("UTF-8"));
            out.close();
            return this.readBody(con);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing meta-data entry throws, and the request fails.
     */
    private String getIncentURL() throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager()
                .getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString(INCENT_URL_META_DATA);
    }

    private String getParams(String tokenIncent) throws Exception {
        return "token=" + URLEncoder.encode(tokenIncent, "UTF-8") + "&mkt=" + URLEncoder.encode(this.mkt, "UTF-8");
    }

    /**
     * Lines are joined without separators. An HTTP error status throws from getInputStream.
     */
    private String readBody(HttpURLConnection con) throws Exception {
        BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
            sb.append(line);
        }
        rd.close();
        return sb.toString();
    }
}
