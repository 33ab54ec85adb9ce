/*
 * Holds the outcome of one request to the recognition server. It keeps a status code from the
 * constants below, the raw response text and its code, and, for a recognized face, the class ID,
 * person name, confidence and an image given as a data URI. Instances come only from the static
 * factory methods, because both constructors are private.
 */
package rs.math.fr2016;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class RecognizerResult {
    /**
     * Codes above this value are normal server outcomes rather than errors, and isSuccess depends
     * on the found and not-found codes being numbered higher.
     */
    static public final int MAX_ERROR = 4;
    static public final int WORKING = 0;
    static public final int SUCCESS = 1;
    static public final int NETWORK_FAIL = 2;
    static public final int SERVER_FAIL = 3;
    static public final int ERROR_RESPONSE = 4;
    static public final int FACE_NOT_FOUND = 5;
    static public final int FACE_FOUND = 6;

    private int mResult = WORKING;
    private String mResponse;
    private int mResponseCode;
    private String mPerson = "", mClass = "";
    private String mURI = "";
    private Bitmap mImage;
    private double mConfidence = 0.0D;

    private RecognizerResult(int result) {
        mResult = result;
    }

    private RecognizerResult(int result, String response, int code) {
        mResult = result;
        mResponse = response;
        mResponseCode = code;
    }

    public int result() {
        return mResult;
    }

    public boolean isFaceFound() {
        return mResult == FACE_FOUND;
    }

    public boolean isSuccess() {
        // A not-found result also counts as success: FACE_NOT_FOUND is 5, which is above MAX_ERROR
        // of 4, while ERROR_RESPONSE at 4 is not.
        return mResult == SUCCESS || mResult > MAX_ERROR;
    }

    public String response() {
        return mResponse;
    }

    public int responseCode() {
        return mResponseCode;
    }

    public String personName() {
        return mPerson;
    }

    public String classID() {
        return mClass;
    }

    public double confidence() {
        return mConfidence;
    }

    public String imageURI() {
        return mURI;
    }

    /**
     * Decodes the Base64 text of mURI taken from its first comma onward. An empty URI, or one with
     * no comma, gives an empty array rather than null.
     */
    public byte[] imageData() {
        byte[] data;
        if (mURI.isEmpty())
            data = new byte[0];
        else {
            int offset = mURI.indexOf(",");
            if (offset >= 0) {
                String raw = mURI.substring(offset);
                data = Base64.decode(raw, Base64.DEFAULT);
            }
            else
                data = new byte[0];
        }
        return data;
    }

    public Bitmap image() {
        // The decoded bitmap is cached, so the Base64 work runs once. If decoding yields null,
        // nothing is cached and the next call decodes again.
        if (mImage == null) {
            byte[] data = imageData();
            if (data.length == 0)
                return null;
            else
                mImage = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return mImage;
    }

    static public RecognizerResult failed(int code) {
        return new RecognizerResult(code);
    }

    static public RecognizerResult failed(int code, String response, int responseCode) {
        return new RecognizerResult(code, response, responseCode);
    }

    /**
     * Marks a face as found without recognition data, so the name, class ID and URI stay empty and
     * confidence stays 0.
     */
    static public RecognizerResult saveSuccess(String response, int responseCode) {
        return new RecognizerResult(FACE_FOUND, response, responseCode);
    }

    static public RecognizerResult success(String response, int responseCode) {
        return new RecognizerResult(SUCCESS, response, responseCode);
    }

    /**
     * Only this factory fills in the recognition fields.
     */
    static public RecognizerResult recognizeSuccess(String class_id, String person, String image, double confidence, String response, int responseCode) {
        RecognizerResult result = new RecognizerResult(FACE_FOUND, response, responseCode);
        result.mClass = class_id;
        result.mPerson = person;
        result.mURI = image;
        result.mConfidence = confidence;
        return result;
    }

    static public RecognizerResult notFound(String response, int responseCode) {
        return new RecognizerResult(FACE_NOT_FOUND, response, responseCode);
    }
}
