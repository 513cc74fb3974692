/*
 * Fetches the version information for one fixed company id with an HTTP GET and returns the
 * response body as a string. It returns an empty string when the request throws or the status is
 * not 200. A session cookie from the server is kept in a static field and sent on later calls, so
 * all callers share one session.
 */
package com.common.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpCheckForUpdates {
    private static final String TAG = "com.common.utils.HttpCheckForUpdates";
    private static final String CUSTOMID = "10010";
    private static final String CUSTOM_VERSIONSPATH = "/app/company_version?company_id=";
    private static final String ENCORDING = "UTF-8";
    private static String JSESSION = null;

    public static String getHttpDomain() {
        // The host comes from the host.download system property, falling back to a built-in
        // default.
        return System.getProperty("host.download", "http://download.example/");
    }

    public static String httpSendGetResquest() {
        StringBuffer stringBuffer = null;
        try {
            URL url = new URL(getHttpDomain() + CUSTOM_VERSIONSPATH + CUSTOMID);
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod("GET");  //设置请求方法名
            httpConn.setReadTimeout(15000);
            httpConn.setConnectTimeout(15000);
            httpConn.setUseCaches(false);

            if (JSESSION != null) {
                // Sends back the whole Set-Cookie value stored from an earlier 200 response.
                httpConn.setRequestProperty("Cookie", JSESSION);
            }

            httpConn.connect();//打开联接

            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Only a 200 response can replace the stored cookie, and a response without
                // Set-Cookie keeps the previous one.
                String sessionid = httpConn.getHeaderField("Set-Cookie");
                if (sessionid != null) {
                    JSESSION = sessionid;
                }

                BufferedReader responseBuffer = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), ENCORDING));
                try {
                    stringBuffer = new StringBuffer();
                    String line;

                    //添加到字符串
                    while ((line = responseBuffer.readLine()) != null) {
                        stringBuffer.append(line);
                    }
                    MyLog.d(TAG, "HttpUrlConnection = " + stringBuffer.toString());
                } finally {
                    responseBuffer.close();
                    httpConn.disconnect();
                }
            }

            // stringBuffer stays null for non-200 responses, which falls through to the
            // empty-string return.
            if (stringBuffer != null) {
                return stringBuffer.toString();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }
}
