/*
 * Sends one JSON POST to the recognition server on a background thread and turns the reply into a
 * RecognizerResult. The server location is static and shared by every task, so configureAPI must
 * run before any task executes. Each task carries its own path, parameters and content type, which
 * must be set before execute. doInBackground turns the optional image stream into a Base64 data
 * URI, adds the parameters, posts the body, and classifies the JSON reply by the keys it contains.
 */
package rs.math.fr2016;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class UploadTask extends AsyncTask<InputStream, Integer, RecognizerResult> {
    static public String serverAddress;
    static public int serverPort;
    static public String apiRoot;

    private String apiPath;
    private final OkHttpClient httpClient = new OkHttpClient();
    private final Gson gson = new Gson();
    private HashMap<String, String> parameters = new HashMap<String, String>();
    private String mimeType = "image/png";

    static public void configureAPI(String address, int port, String path) {
        serverAddress = address;
        serverPort = port;
        apiRoot = path;
    }

    public UploadTask(String path) {
        apiPath = path;
    }

    public void setContentType(String contentType) {
        mimeType = contentType;
    }

    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    /**
     * Reads the whole stream into memory in 15000-byte chunks and builds
     * "data:<mime>;base64,<payload>", using NO_WRAP so the payload has no line breaks. The stream
     * is closed in every case, and a return of null on a read error signals failure to the caller.
     */
    private String createDataURI(InputStream stream) {
        StringBuilder builder = new StringBuilder("data:");
        builder.append(mimeType).append(";base64,");
        int IO_BUFFER_SIZE = 15000;
        byte[] buf = new byte[IO_BUFFER_SIZE];

        try {
            int count;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while ((count = stream.read(buf)) > 0)
                bytes.write(buf, 0, count);
            builder.append(Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
            return builder.toString();
        } catch (IOException ex) {
            Log.e("FR:Uploader", "Stream exception: " + ex.getClass().getName() + " " + ex.getMessage());
            ex.printStackTrace();
            return null;
        } finally {
            try {
                stream.close();
            } catch (IOException ex) {
                // ignore closing exception
            }
        }
    }

    @Override
    protected RecognizerResult doInBackground(InputStream... streams) {
        RecognizerResult result;
        try {
            // A missing or null first stream means a request without an image, and this flag later
            // decides how a bare meta reply is read.
            boolean isImageAttached = streams.length > 0 && streams[0] != null;
            JSONObject jsonReq = new JSONObject();
            if (isImageAttached) {
                String data = createDataURI(streams[0]);
                // A null data URI becomes an IOException, which the generic catch below reports as
                // NETWORK_FAIL.
                if (data == null)
                    throw new IOException("Unable to read the image");
                jsonReq.put("data", data);
            }
            // Parameters are put after the image, so a parameter named "data" replaces it.
            for (String key : parameters.keySet())
                jsonReq.put(key, parameters.get(key));

            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonReq.toString());
            // The path is a plain concatenation, so apiRoot "/api" and apiPath "/recognize" give
            // the path /api/recognize.
            URL url = new URL("http", serverAddress, serverPort, apiRoot + apiPath);

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            Response response = httpClient.newCall(request).execute();

            Log.d("FR", "Server response status: " + Integer.toString(response.code()) );
            Log.d("FR", "Server response length: " + Long.toString(response.body().contentLength()) );

            // The body is read once here. The HTTP status is only logged and never affects the
            // result.
            String resString = response.body().string();
            if (resString.length() > 2000)
                Log.v("FR", "Server response preview: " + resString.substring(0, 2000));
            else
                Log.v("FR", "Server response: " + resString);

            // An empty body, or a JSON value that is not an object, ends as SERVER_FAIL.
            JsonElement el = gson.fromJson(resString, JsonElement.class);
            if (el != null && el.isJsonObject()) {
                JsonObject obj = el.getAsJsonObject();
                if (obj == null)
                    result = RecognizerResult.failed(RecognizerResult.SERVER_FAIL);
                else if (obj.has("class") || obj.has("name")) {
                    String klass = obj.has("class")? obj.get("class").getAsString() : "";
                    String confidence = obj.has("confidence")? obj.get("confidence").getAsString() : "unknown";
                    String name = obj.has("name")? obj.get("name").getAsString() : "";
                    String data = obj.has("data")? obj.get("data").getAsString() : "";

                    double val;
                    try {
                        // A missing confidence becomes "unknown", which fails to parse, so a
                        // missing value and a malformed value both give -1.
                        val = Double.parseDouble(confidence);
                    } catch (NumberFormatException ex) {
                        val = -1.0D;
                    }
                    // The response text and code are fixed to "FOUND" and 200, whatever the server
                    // sent.
                    result = RecognizerResult.recognizeSuccess(klass, name, data, val, "FOUND", 200);
                } else if (obj.has("face")) {
                    boolean isFaceFound = obj.get("face").getAsBoolean();
                    if (isFaceFound)
                        result = RecognizerResult.saveSuccess("FOUND", 200);
                    else
                        result = RecognizerResult.notFound("NOT_FOUND", 404);
                } else if (obj.has("meta")) {
                    JsonObject metaObj = obj.get("meta").getAsJsonObject();
                    if (metaObj.has("code")) {
                        JsonElement metaCode = metaObj.get("code");
                        // Meta code 404 maps to FACE_NOT_FOUND, and any other code maps to
                        // ERROR_RESPONSE carrying that code.
                        if (metaCode.getAsInt() == 404) {
                            String message = metaObj.has("message") ? metaObj.get("message").getAsString() : "NOT_FOUND";
                            result = RecognizerResult.notFound(message, 404);
                        } else if (metaObj.has("message")) {
                            String message = metaObj.get("message").getAsString();
                            result = RecognizerResult.failed(RecognizerResult.ERROR_RESPONSE, message, metaCode.getAsInt());
                        } else
                            result = RecognizerResult.failed(RecognizerResult.ERROR_RESPONSE, "", metaCode.getAsInt());
                    } else if (!isImageAttached)
                        result = RecognizerResult.success("", 200);
                    else
                        result = RecognizerResult.failed(RecognizerResult.SERVER_FAIL);
                } else
                    result = RecognizerResult.failed(RecognizerResult.SERVER_FAIL);
            } else
                result = RecognizerResult.failed(RecognizerResult.SERVER_FAIL);
        } catch (JsonSyntaxException ex) {
            result = RecognizerResult.failed(RecognizerResult.SERVER_FAIL);
        } catch (Exception ex) {
            // Any other exception, including a JSON field of the wrong type whose getAs call
            // throws, is reported as NETWORK_FAIL with code -1 and the exception's class and
            // message.
            result = RecognizerResult.failed(RecognizerResult.NETWORK_FAIL, ex.getClass().getName() + " " + ex.getMessage(), -1);
        }
        return result;
    }
}
