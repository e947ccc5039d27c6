package com.ralverio.companionutil.web;

import com.ralverio.companionutil.CompanionUtilLogUtil;
import com.ralverio.companionutil.CompanionUtilWebApiException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API used to get the WebContent base URL.
 */
public class CompanionUtilBaseUrlClient {

    private static final String NP_DEFAULT = "";

    private static final int CONNECTION_TIMEOUT = 30000; // HTTP connection timeout in milliseconds
    private static final int SOCKET_TIMEOUT = 30000; // HTTP read timeout in milliseconds

    private static final String TAG = "CompanionUtilBaseUrlClient";

    private static final String AUTH_URL_FORMAT = "https://asm.*.community.playstation.net/asm/v1/apps/me/baseUrls/";

    private volatile HttpURLConnection mHttpURLConnection;

    private String mNpName = NP_DEFAULT;

    public CompanionUtilBaseUrlClient(String npName) {
        // A null npName keeps the default.
        if (npName != null) {
            mNpName = npName;
        }
    }

    public CompanionUtilBaseUrl getBaseUrl(String accessToken, String platform) throws
            CompanionUtilWebApiException, IOException {
        HttpURLConnection conn = null;
        try {
            // platform is URL-encoded and appended as the last path segment; URLEncoder turns a
            // space into "+".
            conn = (HttpURLConnection) new URL(getAuthUrl() + URLEncoder.encode(platform, "UTF-8")).openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // With redirects off, a 3xx reaches the error branch of handleResponse instead of
            // being followed.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(SOCKET_TIMEOUT);
            conn.addRequestProperty("Authorization", "Bearer " + accessToken);
            // Kept only while the request runs, so abortExecute can disconnect it while this call
            // is blocked.
            mHttpURLConnection = conn;

            return handleResponse(conn);

        } finally {
            // Cleared before disconnect, so a later abortExecute finds nothing to close.
            mHttpURLConnection = null;

            if (conn != null) {
                conn.disconnect();
            }
        }

    }

    public void abortExecute() {
        try {
            // Read once: getBaseUrl may clear the field at any moment on its own thread.
            final HttpURLConnection conn = mHttpURLConnection;
            if (conn != null) {
                conn.disconnect();
                mHttpURLConnection = null;
            }
        } catch (Exception e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    private String getAuthUrl() {
        // Pattern.quote is needed because "*" is a regex metacharacter; any "$" or "\" in mNpName
        // is read specially.
        return AUTH_URL_FORMAT.replaceAll(Pattern.quote("*"), mNpName);
    }

    private CompanionUtilBaseUrl handleResponse(HttpURLConnection conn) throws
            IOException {
        final int code = conn.getResponseCode();

        // Note: 2xx = success, 3xx = redirection, 4xx = client errors, 5xx = server errors
        int prefix = code / 100 * 100;
        // Rounds down to the hundred: 429 gives 400. A -1 from getResponseCode gives 0 and reaches
        // the default branch.
        switch (prefix) {
            case 200:
                CompanionUtilLogUtil.v(TAG, "got response successfully");
                return parseFromResponse(conn);

            case 100: // 1xx is not acceptable
            case 300: // 3xx is not acceptable
            case 400: // request error
            case 500: // server error
                CompanionUtilLogUtil.e(TAG, "got error response:" + code);
                throw parseErrorFromResponse(code, conn);

            default:
                CompanionUtilLogUtil.e(TAG, "got invalid response:" + code);
                throw new CompanionUtilWebApiException("unexpected status code", code);
        }
    }

    private CompanionUtilBaseUrl parseFromResponse(HttpURLConnection conn) {
        try {
            String response = getResponse(conn.getInputStream());
            if (response != null) {
                JSONObject json = new JSONObject(response);
                CompanionUtilBaseUrl baseUrl = new CompanionUtilBaseUrl();
                // Only "url" is read; if it is missing, null is returned instead of throwing.
                baseUrl.url = json.getString("url");

                return baseUrl;
            }
        } catch (Exception e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }
        return null;
    }

    private CompanionUtilWebApiException parseErrorFromResponse(int code, HttpURLConnection conn) {
        // The header is read before the body stream is consumed and closed.
        String retryAfterHeader = getHeader(code, conn);
        String response = "";
        try {
            response = getResponse(conn.getErrorStream());
            if (response != null) {
                JSONObject json = new JSONObject(response);
                JSONObject errorObj = json.getJSONObject("error");
                // Both code and message must be present, and code must parse as an int, for the
                // detailed exception; otherwise the fallback is used.
                int errorCode = Integer.parseInt(errorObj.getString("code"));
                String message = errorObj.getString("message");
                return new CompanionUtilWebApiException(response, code, errorCode, message, retryAfterHeader);
            }
        } catch (JSONException e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        } catch (Exception e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }

        return new CompanionUtilWebApiException(response, code, retryAfterHeader);
    }

    private String getResponse(InputStream in) {
        if (in != null) {
            try {
                byte[] readBuffer = new byte[1024];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    while (true) {
                        int amt = in.read(readBuffer);
                        // An empty body gives null. Decoding only after all reads keeps UTF-8
                        // characters split across 1024-byte reads intact.
                        if (amt <= 0) {
                            if (out.size() > 0) {
                                return new String(out.toByteArray(), "UTF-8");
                            }

                            break;
                        } else {
                            out.write(readBuffer, 0, amt);
                        }
                    }
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        CompanionUtilLogUtil.w(TAG, "close(in) failed:" + e.getMessage());
                    }
                    try {
                        out.close();
                    } catch (IOException e) {
                        CompanionUtilLogUtil.w(TAG, "close(out) failed:" + e.getMessage());
                    }
                }
            } catch (Exception e) {
                CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
            }
        }
        return null;
    }

    private String getHeader(int code, HttpURLConnection conn) {
        String retryAfterHeader = null;
        // Only a 429 reads X-RateLimit-Next-Available; every other code passes null.
        if (code == 429) {
            retryAfterHeader = conn.getHeaderField("X-RateLimit-Next-Available");
        }
        return retryAfterHeader;
    }
}
