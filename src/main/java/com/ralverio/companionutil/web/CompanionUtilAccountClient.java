package com.ralverio.companionutil.web;

import android.net.Uri;

import com.ralverio.companionutil.CompanionUtilHttpResponseException;
import com.ralverio.companionutil.CompanionUtilHttpResponseLoginException;
import com.ralverio.companionutil.CompanionUtilLogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets account information with an access token.
 */
public class CompanionUtilAccountClient {
    private static final String NP_DEFAULT = "";

    private static final int CONNECTION_TIMEOUT = 30000; // HTTP connection timeout in milliseconds
    private static final int SOCKET_TIMEOUT = 30000; // HTTP read timeout in milliseconds

    private static final String TAG = "CompanionUtilAccountClient";

    private HttpURLConnection mHttpURLConnection;

    private String mNpName = NP_DEFAULT;

    public CompanionUtilAccountClient(String npName) {
        // A null npName keeps the default.
        if (npName != null) {
            mNpName = npName;
        }
    }

    public CompanionUtilAccount getAccount(String accessToken) throws
            IOException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(getAuthUrl()).openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // With redirects off, a 3xx reaches the error branch of handleResponse instead of
            // being followed.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(SOCKET_TIMEOUT);
            conn.addRequestProperty("X-NP-ACCESS-TOKEN", accessToken);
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
            if (mHttpURLConnection != null) {
                mHttpURLConnection.disconnect();
                mHttpURLConnection = null;
            }
        } catch (Exception e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    private String getAuthUrl() {
        String baseUrl = "https://vl.api.*.km.playstation.net/vl/api/v1/mobile/users/me/info";
        // Pattern.quote is needed because "*" is a regex metacharacter; mNpName is a replacement
        // string, so any "$" or "\" in it is read specially.
        baseUrl = baseUrl.replaceAll(Pattern.quote("*"), mNpName);
        Uri.Builder builder = new Uri.Builder();
        // The whole URL is set as the path; Uri.decode undoes the percent-encoding the builder
        // applies, leaving the base URL plus "?languageSet=accountSet2".
        builder.path(baseUrl);
        builder.appendQueryParameter("languageSet", "accountSet2");
        return Uri.decode(builder.toString());
    }

    private CompanionUtilAccount handleResponse(HttpURLConnection conn) throws
            IOException {
        final int code = conn.getResponseCode();

        // Note: 2xx = success, 3xx = redirection, 4xx = client errors, 5xx = server errors
        int prefix = code / 100 * 100;
        // Rounds down to the hundred: 404 gives 400, 299 gives 200. A -1 from getResponseCode
        // gives 0 and reaches the default branch.
        switch (prefix) {
            case 200:
                CompanionUtilLogUtil.v(TAG, "got response successfully");
                // Returns null, not an exception, on an empty body or any parse failure.
                return parseFromResponse(conn);

            case 100: // 1xx is not acceptable
            case 300: // 3xx is not acceptable
            case 400: // request error
            case 500: // server error
                CompanionUtilLogUtil.e(TAG, "got error response:" + code);
                throw parseErrorFromResponse(code, conn);

            default:
                CompanionUtilLogUtil.e(TAG, "got invalid response:" + code);
                throw new CompanionUtilHttpResponseException(code, "unexpected status code: " + code);
        }
    }

    private CompanionUtilAccount parseFromResponse(HttpURLConnection conn) {
        try {
            String response = getResponse(conn.getInputStream());
            if (response != null) {
                JSONObject json = new JSONObject(response);
                CompanionUtilAccount account = new CompanionUtilAccount();
                // A missing required key makes getString throw, which yields null; language and
                // ps4Available are optional, and ps4Available then stays false.
                account.accountId = json.getString("accountId");
                account.mAccountId = json.getString("mAccountId");
                account.onlineId = json.getString("onlineId");
                account.region = json.getString("region");
                if(json.has("language")) {
                    account.language = json.getString("language");
                }
                if(json.has("ps4Available")) {
                    account.ps4Available = json.getBoolean("ps4Available");
                }
                account.jsonString = response;
                return account;
            }
        } catch (Exception e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }
        return null;
    }

    private CompanionUtilHttpResponseLoginException parseErrorFromResponse(int code, HttpURLConnection conn) {
        String response = "";
        try {
            // With no error body response becomes null, and the fallback message ends in "null".
            response = getResponse(conn.getErrorStream());
            if (response != null) {
                JSONObject json = new JSONObject(response);
                JSONObject errorObj = json.getJSONObject("error");
                // The error code arrives as a string; if it does not parse as an int, the fallback
                // without an error code is used.
                int errorCode = Integer.parseInt(errorObj.getString("code"));
                return new CompanionUtilHttpResponseLoginException(code, errorCode, "unexpected response: " + response);
            }
        } catch (JSONException e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        } catch (Exception e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }

        return new CompanionUtilHttpResponseLoginException(code, "unexpected response: " + response);
    }

    private String getResponse(InputStream in) {
        if (in != null) {
            try {
                byte[] readBuffer = new byte[1024];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    while (true) {
                        int amt = in.read(readBuffer);
                        // An empty body gives null, not an empty string. Decoding only after all
                        // reads keeps UTF-8 characters split across 1024-byte reads intact.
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

}
