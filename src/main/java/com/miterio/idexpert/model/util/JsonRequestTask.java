/*
 * Sends a string body as an HTTPS POST on a background thread and routes the text response, on the
 * main thread, to one of three callback schemes. doInBackground calls sendRequest, which returns
 * either the joined response lines or a text starting with "Http error:" for a non-200 status or
 * an I/O or TLS failure. onPostExecute picks listener mode when a ResultListener and a success
 * callback are set, start mode when start supplied all three callbacks, and otherwise success-only
 * mode. Each mode parses the text as JSON and treats an integer under codeKey equal to 0 as
 * success, so codeKey must be set before the task runs.
 */
package com.miterio.idexpert.model.util;

import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequestTask extends AsyncTask<String, Integer, String> {

    private String url;
    private String body;
    /**
     * Name of the integer field whose value 0 means success; if it is absent or not numeric,
     * getInt throws JSONException.
     */
    private String codeKey;
    /**
     * Name of the string field that is read only when the code is nonzero.
     */
    private String messageKey;
    private ResultListener listener;
    private SuccessCallback successCallback;
    private ErrorCallback errorCallback;
    private StartCallback startCallback;

    /**
     * Leaves the keys and callbacks null; without setters or start, onPostExecute matches no
     * branch and reports nothing.
     */
    public JsonRequestTask(String url, String body) {
        this.url = url;
        this.body = body;
    }

    public JsonRequestTask(String url, String body, String codeKey, String messageKey, ResultListener listener, SuccessCallback successCallback) {
        this.url = url;
        this.body = body;
        this.codeKey = codeKey;
        this.messageKey = messageKey;
        this.listener = listener;
        this.successCallback = successCallback;
    }

    /**
     * Unless setListener or start is also used, results reach the last branch of onPostExecute, so
     * only code-0 responses produce a callback.
     */
    public JsonRequestTask(String url, String body, String codeKey, String messageKey, SuccessCallback successCallback) {
        this.url = url;
        this.body = body;
        this.codeKey = codeKey;
        this.messageKey = messageKey;
        this.successCallback = successCallback;
    }

    @Override
    protected String doInBackground(String... args) {
        // The varargs are ignored; the URL and body come from the fields. If sendRequest throws,
        // null is passed to onPostExecute, which the modes treat as empty.
        String result = null;
        try {
            result = sendRequest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // The order of the checks decides the mode: a listener takes precedence even when start
        // has also set callbacks.
        if (listener != null && successCallback != null) {
            dispatchResult(result);
            return;
        }
        if (startCallback != null && successCallback != null && errorCallback != null) {
            dispatchCallbacks(result);
            return;
        }
        // In success-only mode, null and empty results end here without any callback.
        if (successCallback != null && result != null) {
            if (result.length() == 0) return;
            dispatchSuccessOnly(result);
        }
    }

    /**
     * Listener mode: onRequestFinished always fires first, then exactly one outcome callback.
     */
    private void dispatchResult(String result) {
        listener.onRequestFinished();

        // The empty check runs before the marker check, so a null result never reaches contains.
        if (result == null || result.equals("")) {
            listener.onEmptyResult();
        } else if (result.contains("Http error")) {
            listener.onHttpError();
        } else {

            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.getInt(codeKey);
                if (code == 0) {
                    successCallback.onSuccess(jsonObject);
                } else {
                    // If messageKey is missing, the JSONException reports this server error
                    // through onParseError.
                    String message = jsonObject.getString(messageKey);
                    listener.onServerError(code, message);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                listener.onParseError("JSONException");
            }
        }
    }

    // Local failures are reported with negative codes: -1 HTTP, -2 JSON, -3 empty result
    private void dispatchCallbacks(String result) {
        // onStart is called here, after the response has arrived, and is followed by exactly one
        // onSuccess or onError.
        startCallback.onStart();

        if (result == null || result.equals("")) {
            errorCallback.onError(-3, "Result Empty");
        } else if (result.contains("Http error")) {
            // The whole marker text, e.g. "Http error:404", becomes the message.
            errorCallback.onError(-1, result);
        } else {

            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.getInt(codeKey);
                if (code == 0) {
                    successCallback.onSuccess(jsonObject);
                } else {
                    String message = jsonObject.getString(messageKey);
                    errorCallback.onError(code, message);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.onError(-2, e.getLocalizedMessage());
            }
        }
    }

    private void dispatchSuccessOnly(String result) {

        // Error markers, nonzero codes and parse errors all produce no callback in this mode.
        if (result.contains("Http error")) {
            return;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.getInt(codeKey);
                if (code == 0) {
                    successCallback.onSuccess(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Overwrites any success callback given to the constructor. AsyncTask allows execute only once
     * per instance, so start cannot be called a second time.
     */
    public void start(StartCallback startCallback, SuccessCallback successCallback, ErrorCallback errorCallback) {
        this.startCallback = startCallback;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;

        execute();
    }

    private String sendRequest() throws NoSuchAlgorithmException {
        HttpsURLConnection connection = null;
        InputStreamReader is = null;
        OutputStreamWriter os = null;
        BufferedReader reader = null;
        BufferedWriter writer = null;
        PinnedTrustManager trustManager = null;
        try {
            trustManager = new PinnedTrustManager(null);
        } catch (KeyStoreException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }


        // Collects either the response lines or a single "Http error:" marker, and both are
        // returned as plain text.
        StringBuilder out = new StringBuilder(200);
        try {
            connection = (HttpsURLConnection) (new URL(url)).openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // A chunk length of 0 selects the default chunk size, so the body is streamed without
            // a known length.
            connection.setChunkedStreamingMode(0);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            TrustManager[] tmlist = {trustManager};

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.getServerSessionContext().setSessionTimeout(0);

            // The context uses only the trust manager built above, and its socket factory replaces
            // the connection's default one.
            sslContext.init(null, tmlist, null);

            connection.setSSLSocketFactory(sslContext.getSocketFactory());

            os = new OutputStreamWriter(connection.getOutputStream());
            writer = new BufferedWriter(os);
            writer.write(body);
            // Closing the writer flushes the body. getResponseCode then completes the request and
            // reads the status.
            writer.close();

            int resCode = connection.getResponseCode();
            FirebaseCrashlytics.getInstance().log("Connection: responseCode = " + resCode);
            // Any status other than 200, including 201, becomes a marker such as "Http error:500".
            if (resCode == HttpURLConnection.HTTP_OK) {
                is = new InputStreamReader(connection.getInputStream());
                reader = new BufferedReader(is);

                String line = null;
                // readLine removes line breaks, so a multi-line JSON response is joined into one
                // line, which still parses.
                while ((line = reader.readLine()) != null) {
                    out.append(line);
                }
                connection.getInputStream().close();

            } else {
                out.append("Http error:" + resCode);
            }

        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            // Failures are returned as text rather than thrown, so onPostExecute finds the same
            // prefix it checks for.
            out.append("Http error:" + e.getLocalizedMessage());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            out.append("Http error:" + e.getLocalizedMessage());
        } catch (KeyManagementException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            out.append("Http error:" + e.getLocalizedMessage());
        } finally {

            // Wrappers are closed before the streams they wrap. The writer closed earlier is
            // closed again here, which has no effect, and close errors are only printed.
            closeQuietly(reader);
            closeQuietly(writer);
            closeQuietly(is);
            closeQuietly(os);
            if (connection != null) connection.disconnect();
        }

        return out.toString();
    }

    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    public void setCodeKey(String codeKey) {
        this.codeKey = codeKey;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }


    public void setSuccessCallback(SuccessCallback successCallback) {
        this.successCallback = successCallback;
    }

    /**
     * Receives the parsed response whose code is 0.
     */
    public interface SuccessCallback {
        void onSuccess(JSONObject jsonObject);
    }

    /**
     * errorCode is the server's code, or -1, -2 or -3 for local failures in start mode.
     */
    public interface ErrorCallback {
        void onError(int errorCode, String errorMessage);
    }

    public interface StartCallback {
        void onStart();
    }
}
