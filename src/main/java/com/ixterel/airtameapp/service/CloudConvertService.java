/*
 * Runs conversion requests in an IntentService, one intent at a time. Each intent carries a target
 * URI, an HTTP verb, a Bundle of request parameters and a ResultReceiver, and onHandleIntent opens
 * an HTTPS connection to that URI. A GET reads the reply directly. A POST either sends a multipart
 * upload through the Apache client, when the input parameter is "upload", or writes the parameters
 * as a URL-encoded form and reads the reply. Replies to URLs ending in "jpg" are saved as a slide
 * file and its path is returned; other replies are read as text, and the caller gets code 0 with
 * the response or -1 with an error message or no data.
 */
package com.ixterel.airtameapp.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.helper.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class CloudConvertService extends IntentService {
    /**
     * Both values are in milliseconds: 15 s to read and 20 s to connect.
     */
    private final static int READ_TIMEOUT = 15000;
    private final static int CONNECTION_TIMEOUT = 20000;

    // Processed in the same way as POST parameters
    public static final String API_KEY = "apikey";
    /**
     * The value of INPUT also chooses the POST path: "upload" sends a multipart upload, and any
     * other value sends a URL-encoded form.
     */
    public static final String INPUT = "input";
    public static final String INPUT_FORMAT = "inputformat";
    /**
     * An OUTPUT_FORMAT of "jpg" makes uploadFile add the resize, quality and alpha converter
     * options.
     */
    public static final String OUTPUT_FORMAT = "outputformat";
    // Processed as binary input for 'upload' Input parameter
    public static final String FILE = "file";

    // 'upload' Input parameter value
    public static final String UPLOAD = "upload";
    // 'download' output JSON parameter
    public static final String DOWNLOAD = "download";

    // included in the request if downloaded
    public static final String SLIDE_KEY = "slide_key";

    /**
     * These are kept in fields so that the finally block in onHandleIntent can close whatever
     * readResponse or the POST path opened.
     */
    InputStream input = null;
    OutputStream output = null;
    HttpsURLConnection httpConn = null;
    UrlEncodedFormEntity formEntity = null;


    /**
     * The name is used for the IntentService worker thread.
     */
    public CloudConvertService() {
        super("IxterelPresent");
    }

    /**
     * Builds final url parameters from request parameters
     * @param requestParams original url request parameters
     * @return List of url request parameters
     */
    private List<BasicNameValuePair> addUrlParams(Bundle requestParams) {
        // Each non-null value becomes a string pair through toString, and null values are dropped.
        // For example, {apikey="k", input="download"} is encoded as apikey=k&input=download, in
        // keySet order.
        List<BasicNameValuePair> params = new ArrayList<>(requestParams.size());
        for (String key: requestParams.keySet()) {
            Object value = requestParams.get(key);
            if (value != null) {
                params.add(new BasicNameValuePair(key, value.toString()));
            }
        }

        return params;
    }

    /**
     * Writes the stream to the slide file whose path Utils.generateSlidePath builds from the mode
     * id and the slide key. Returns that path when writeToFile reports success. Returns null on
     * failure or on an IOException, and notifyClient then reports -1 with a null message.
     */
    private String getSlideData(Bundle params, InputStream input) {
        String slideKey = params.getString(SLIDE_KEY);
        String path = Utils.generateSlidePath(
            params.getInt("com.ixterel.airtameapp.mode_id"), slideKey);
        File file = new File(path);
        try {
            Utils.ensureExists(file);
            return Utils.writeToFile(input, file) ? file.toString() : null;

        } catch (IOException failure) {
            Log.e("IxterelPresent", "getSlideData IOException " + path);
        }
        return null;
    }

    /**
     * Code 0 carries the response. Otherwise -1 carries errorMessage, which is null unless
     * readResponse saw a 503.
     */
    private void notifyClient(ResultReceiver receiver, ServerResult result) {
        Bundle resultData = new Bundle();
        if (result.response != null) {
            resultData.putString("com.ixterel.airtameapp.response_result", result.response);
            receiver.send(0, resultData);
        } else {
            resultData.putString("com.ixterel.airtameapp.response_result", result.errorMessage);
            receiver.send(-1, resultData);
        }
    }

    /**
     * Errors and exceptions send -1 with a null Bundle, so the receiver gets no message on these
     * paths.
     */
    private void processError(ResultReceiver receiver, Error failure) {
        Log.e("IxterelPresent", "CloudConvertService error " + failure.getMessage());
        receiver.send(-1, null);
    }

    private void processException(ResultReceiver receiver, Exception failure) {
        Log.e("IxterelPresent", "CloudConvertService exception " + failure.getMessage());
        receiver.send(-1, null);
    }


    /**
     * Needs a request that is already connected or written. The choice depends on the request URL,
     * not the content type: ".../slide.jpg" is saved as a file, anything else is read as text. A
     * 200 fills response, a 503 fills errorMessage with a localized string, and any other status
     * leaves both null.
     */
    private ServerResult readResponse(Bundle params, URL url) throws IOException {
        int responseCode = httpConn.getResponseCode();
        ServerResult result = new ServerResult();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            // Stored in the field so the finally block in onHandleIntent closes it even when
            // getSlideData does not.
            input = httpConn.getInputStream();
            if (url.toString().endsWith("jpg")) {
                result.response = getSlideData(params, input);
            } else {
                // texts
                result.response = readTextResponse(input);
            }
        } else if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
            result.errorMessage = getResources().getString(R.string.error_slide_unavailable);
        }

        return result;
    }

    /**
     * Joins the lines with their line terminators removed. If an IOException happens partway, it
     * returns what was read so far, so the result is never null.
     */
    private String readTextResponse(InputStream input) {
        String response = "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        try {
            String line = reader.readLine();
            while (line != null) {
                response += line;
                line = reader.readLine();
            }
        } catch (IOException failure) {
            Log.e("IxterelPresent", "readTextResponse error " + failure.getMessage());
        } finally {
            try {
                reader.close();
            } catch (IOException failure) {
                Log.e("IxterelPresent", "readTextResponse error " + failure.getMessage());
            }
        }

        return response;
    }


    /**
     * Uses its own DefaultHttpClient instead of httpConn. Returns the entity unread, and the
     * caller turns it into a string.
     */
    private HttpEntity uploadFile(Uri uri, Bundle requestParams) throws IOException {
        String inputValue = requestParams.getString(INPUT);
        // output extension
        String outputformat = requestParams.getString(OUTPUT_FORMAT);
        // path to file to upload
        String filePath = requestParams.getString(FILE);

        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(uri.toString());

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addTextBody(INPUT, inputValue);
        builder.addTextBody(OUTPUT_FORMAT, outputformat);
        if (outputformat.equalsIgnoreCase("jpg")) {
            // set the size to full-HD
            builder.addTextBody("converteroptions[resize]", "1920x1080");
            // set quality
            builder.addTextBody("converteroptions[quality]", "90");
            // disable transparency
            builder.addTextBody("converteroptions[disable_alpha]", "true");
        }

        File attachment = new File(filePath);
        builder.addBinaryBody(FILE, attachment);
        // The UTF-8 charset applies to the text parts and to the part headers.
        Charset charSet = Charset.forName("UTF-8");
        builder.setCharset(charSet);
        post.setEntity(builder.build());

        HttpResponse response = client.execute(post);
        // An error status is a failed upload, reported as -1, not a conversion result.
        if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("upload status " + response.getStatusLine().getStatusCode());
        }
        return response.getEntity();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without a data URI, extras or a receiver are only logged, because there is no
        // receiver to tell.
        Uri uri = intent.getData();
        Bundle extras = intent.getExtras();
        if (extras == null || uri == null ||
                !extras.containsKey("com.ixterel.airtameapp.response_receiver")) {
            Log.e("IxterelPresent", "CloudConvertService invalid intent");
            return;
        }

        // A missing or unknown verb becomes UNDEFINED. Nothing is then sent over the network, and
        // notifyClient reports -1 with a null message.
        Verb verb = Verb.toVerb(extras.getString("com.ixterel.airtameapp.http_verb"));
        Bundle requestParams = extras.getParcelable("com.ixterel.airtameapp.request_params");
        ResultReceiver receiver = extras.getParcelable(
                "com.ixterel.airtameapp.response_receiver");
        ServerResult result = new ServerResult();

        Log.d("IxterelPresent", "CloudConvertService " + verb + " " + uri);
        try {
            URL url = new URL(uri.toString());
            // The URI must be https, because the connection is cast to HttpsURLConnection.
            httpConn = (HttpsURLConnection) url.openConnection();
            httpConn.setReadTimeout(READ_TIMEOUT);
            httpConn.setConnectTimeout(CONNECTION_TIMEOUT);
            httpConn.setDoInput(true);
            Utils.setupSecureConnection();
            switch (verb) {
                case GET: {
                    httpConn.setRequestMethod("GET");
                    // connect sends the request, and readResponse then waits for the status.
                    httpConn.connect();
                    result = readResponse(requestParams, url);
                    break;
                }

                case POST: {
                    // when uploading file it uses multipart post
                    httpConn.setRequestMethod("POST");
                    httpConn.setDoOutput(true);
                    String inputExt = requestParams.getString(INPUT);
                    // "upload" returns the multipart response body of a 200 directly. httpConn is
                    // set up but never connected on this path.
                    if (UPLOAD.equalsIgnoreCase(inputExt)) {
                        // upload
                        result.response = EntityUtils.toString(uploadFile(uri, requestParams));
                        break;
                    }
                    // download from supported url
                    output = httpConn.getOutputStream();
                    formEntity = new UrlEncodedFormEntity(addUrlParams(requestParams), "UTF-8");
                    formEntity.writeTo(output);
                    result = readResponse(requestParams, url);
                    break;
                }

                case UNDEFINED:
                default: {
                    // do nothing
                }
            }

            // Runs for every verb after the switch, including UNDEFINED, so each valid intent gets
            // exactly one result unless an uncaught exception escapes.
            notifyClient(receiver, result);

        } catch (java.lang.OutOfMemoryError failure) {
            // An OutOfMemoryError is reported the same way as the exceptions below: -1 with no
            // data.
            processError(receiver, failure);

        } catch (IllegalStateException failure) {
            processException(receiver, failure);

        } catch (MalformedURLException failure) {
            processException(receiver, failure);

        } catch (ProtocolException failure) {
            processException(receiver, failure);

        } catch (UnsupportedEncodingException failure) {
            processException(receiver, failure);

        } catch (IOException failure) {
            processException(receiver, failure);

        } catch (NoSuchAlgorithmException failure) {
            processException(receiver, failure);

        } catch (KeyManagementException failure) {
            processException(receiver, failure);

        } finally {
            // Runs after every outcome of the try, whether success, a caught failure or an
            // uncaught one.
            if (httpConn != null) {
                httpConn.disconnect();
            }
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }

            } catch (IOException failure) {
                Log.e("IxterelPresent", "CloudConvertService error " + failure.getMessage());
            }
        }
    }


    // internal HTTP attributes
    public enum Verb {
        GET, POST, UNDEFINED;

        /**
         * Returns null for UNDEFINED.
         */
        public static String toString(Verb verb) {
            String command = null;
            switch (verb) {
                case GET:
                    command = "GET";
                    break;

                case POST:
                    command = "POST";
                    break;

                case UNDEFINED:
                default:
                    // do nothing
            }

            return command;
        }

        /**
         * The match ignores case, so "post" gives POST. Null or any other text gives UNDEFINED.
         */
        public static Verb toVerb(String verb) {
            if (verb != null) {
                if (verb.equalsIgnoreCase("GET")) {
                    return GET;
                } else if (verb.equalsIgnoreCase("POST")) {
                    return POST;
                }
            }

            return UNDEFINED;
        }
    }


    // internal structure for parsing result
    class ServerResult {
        /**
         * readResponse fills at most one of these fields, and notifyClient checks response first.
         */
        public String response;
        public String errorMessage;
    }

}
