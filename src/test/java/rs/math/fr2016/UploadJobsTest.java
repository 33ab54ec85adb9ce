/*
 * Runs the upload jobs end to end. Recognizing a picture, saving a face under a name and learning
 * go through MainActivity to the FaceServer started by AppTest, whose replies follow from the
 * pictures face() draws. The later tests swap in cannedServer, a plain HttpServer that answers
 * every request with cannedReply and records the body in sentRequest. With it they check how
 * UploadTask reads replies FaceServer never sends, and how the activity shows them.
 * stopCannedServer shuts that server after each test, and cannedServer has to be called before
 * start() so the activity reads its port.
 */
package rs.math.fr2016;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Jobs 6-8: recognize a picture, save a face and learn, against the stand-in server. */
public class UploadJobsTest extends AppTest {
    /**
     * Saves a stripe-4 and a stripe-16 face under two names and learns; it returns once learning
     * is done, leaving the learned message as the latest dialog.
     */
    private MainActivity trainAnaAndBob() throws Exception {
        grantStorage();
        MainActivity activity = start();
        setPerson(activity, "Ana");
        pick(activity, face("ana", 4));
        setPerson(activity, "Bob");
        pick(activity, face("bob", 16));
        click(activity, R.id.buttonLearn);
        await(activity);
        return activity;
    }

    @Test
    public void recognizesAPicture() throws Exception {
        MainActivity activity = trainAnaAndBob();
        click(activity, R.id.recognizeButton);
        // The same stripe width as the first saved face gives the same 16x16 signature, distance 0
        // and so confidence 1.0 from FaceServer.
        pick(activity, face("ana-again", 4));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_recog_title), shadowOf(dialog).getTitle());
        View info = shadowOf(dialog).getView();
        assertEquals("Ana", text(info.findViewById(R.id.text_person_name)));
        assertEquals(activity.getString(R.string.recognition_conf, "1.0"),
                text(info.findViewById(R.id.text_confidence)));
        // The server's picture of Ana, decoded from its data URI.
        assertEquals(64, ((BitmapDrawable) ((ImageView) info.findViewById(R.id.person_image)).getDrawable()).getBitmap().getWidth());

        pick(activity, flat("wall"));
        // FaceServer finds no face in a flat picture, and the app shows message_no_face.
        assertEquals(activity.getString(R.string.message_no_face), message());

        server.stop();
        pick(activity, face("ana-again", 4));
        // With the server gone the upload cannot connect, and the toast starts with error_send.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.error_send)));
    }

    @Test
    public void savesAFaceUnderThePersonsName() throws Exception {
        grantStorage();
        MainActivity activity = start();
        setPerson(activity, "");
        click(activity, R.id.buttonPick);
        // An empty name stops Pick with a toast and starts no gallery.
        assertEquals(activity.getString(R.string.missing_person), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        setPerson(activity, "Ana");
        pick(activity, face("ana", 4));
        assertEquals(activity.getString(R.string.message_saved), message());
        // A saved face enables Learn.
        assertTrue(activity.findViewById(R.id.buttonLearn).isEnabled());

        ((CheckBox) activity.findViewById(R.id.checkAutoLearn)).setChecked(true);
        // With auto-learn on, the save is followed by learning, so the learned message shows and
        // Learn is disabled again.
        pick(activity, face("ana-2", 5));
        assertEquals(activity.getString(R.string.message_learned), message());
        assertFalse(activity.findViewById(R.id.buttonLearn).isEnabled());
    }

    @Test
    public void learnsWhatWasSaved() throws Exception {
        grantStorage();
        MainActivity activity = start();
        click(activity, R.id.buttonLearn);
        await(activity);
        // Asked to learn with nothing saved, FaceServer answers with code 400 and a message, which
        // the toast appends to error_server after a space.
        assertEquals(activity.getString(R.string.error_server) + " No faces saved to learn from",
                ShadowToast.getTextOfLatestToast());
        // Nothing learned: the server's 404 message is shown.
        pick(activity, face("ana", 4));
        assertEquals("Nothing learned yet", message());

        // The new activity talks to the same server, which still has no saved faces, since a
        // recognize pick saves nothing.
        activity = trainAnaAndBob();
        assertEquals(activity.getString(R.string.message_learned), message());
        assertFalse(activity.findViewById(R.id.buttonLearn).isEnabled());
    }

    /**
     * The server's handler thread reads cannedReply on each request; sentRequest holds the body of
     * the last request.
     */
    private String cannedReply, sentRequest;
    private HttpServer http;

    @After
    public void stopCannedServer() {
        // http is set only in tests that called cannedServer.
        if (http != null)
            http.stop(0);
    }

    /**
     * Points the app and UploadTask at a server that gives every request cannedReply: replies the
     * stand-in never sends.
     */
    private void cannedServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            sentRequest = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = cannedReply.getBytes(StandardCharsets.UTF_8);
            // Every reply has status 200 and the canned body, so error codes can only arrive
            // inside the JSON meta.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        // Both targets are set: server.txt for the activity, which reads it on create and resume,
        // and UploadTask's static setting for direct doInBackground calls.
        pointAt(http.getAddress().getPort());
        UploadTask.configureAPI("127.0.0.1", http.getAddress().getPort(), "/fr/server/");
    }

    private RecognizerResult reply(String body, boolean withPicture) {
        cannedReply = body;
        // withPicture sends one 3-byte stream; otherwise no stream is sent at all.
        InputStream[] picture = withPicture ? new InputStream[]{new ByteArrayInputStream(new byte[]{1, 2, 3})} : new InputStream[0];
        // doInBackground runs on the test thread, so the reply has been read before this returns.
        return new UploadTask("recognize.php").doInBackground(picture);
    }

    @Test
    public void uploadTaskReadsEveryKindOfReply() throws Exception {
        cannedServer();
        RecognizerResult result = reply("{\"meta\": {\"code\": 500, \"message\": \"disk full\"}}", true);
        assertEquals(RecognizerResult.ERROR_RESPONSE, result.result());
        // A meta code other than 404 is an error, and its message becomes the response.
        assertEquals("disk full", result.response());

        result = reply("{\"meta\": {\"code\": 503}}", true);
        assertEquals(RecognizerResult.ERROR_RESPONSE, result.result());
        // Without a message, the code is kept instead.
        assertEquals(503, result.responseCode());

        result = reply("{\"meta\": {\"code\": 404}}", true);
        assertEquals(RecognizerResult.FACE_NOT_FOUND, result.result());
        // 404 means no face and still counts as a success.
        assertTrue(result.isSuccess());

        assertEquals(RecognizerResult.SUCCESS, reply("{\"meta\": {}}", false).result());
        // The same empty meta is a success only when no picture was sent; with a picture it is a
        // server failure, as are a JSON array and text that is not JSON.
        assertEquals(RecognizerResult.SERVER_FAIL, reply("{\"meta\": {}}", true).result());
        assertEquals(RecognizerResult.SERVER_FAIL, reply("[1, 2]", true).result());
        assertEquals(RecognizerResult.SERVER_FAIL, reply("<html>busy", true).result());
    }

    @Test
    public void uploadTaskSendsAPictureReadInPiecesWhole() throws Exception {
        cannedServer();
        cannedReply = "{\"face\": true}";
        byte[] picture = {1, 2, 3, 4, 5, 6, 7, 8};
        new UploadTask("save.php").doInBackground(new SequenceInputStream(
                new ByteArrayInputStream(picture, 0, 4), new ByteArrayInputStream(picture, 4, 4)));
        // Bytes 01 02 03 encode as AQID, 04 05 06 as BAUG and 07 08 as Bwg=, so the data URI holds
        // the whole picture.
        assertEquals("data:image/png;base64,AQIDBAUGBwg=", new JSONObject(sentRequest).getString("data"));
    }

    @Test
    public void oddRepliesReachTheUser() throws Exception {
        cannedServer();
        grantStorage();
        MainActivity activity = start();
        File picture = face("ana", 4);

        cannedReply = "{\"meta\": {\"code\": 503}}";
        pick(activity, picture);
        // A 503 reply with no message shows error_server followed by the code.
        assertEquals(activity.getString(R.string.error_server) + " 503", ShadowToast.getTextOfLatestToast());

        cannedReply = "not json {";
        pick(activity, picture);
        // Text that is not JSON shows error_unknown_response.
        assertEquals(activity.getString(R.string.error_unknown_response), ShadowToast.getTextOfLatestToast());

        // No name: the class id stands in for it; an unreadable confidence shows as "?".
        cannedReply = "{\"class\": \"7\", \"confidence\": \"high\"}";
        pick(activity, picture);
        View info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(activity.getString(R.string.recognition_id, "7"),
                text(info.findViewById(R.id.text_person_id)));
        assertEquals(activity.getString(R.string.recognition_conf, "?"),
                text(info.findViewById(R.id.text_confidence)));
        // The reply has no data field, so no picture is shown.
        assertEquals(View.GONE, info.findViewById(R.id.person_image).getVisibility());

        // A face, but neither name nor class: the dialog still opens.
        cannedReply = "{\"face\": true}";
        pick(activity, picture);
        info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // With no class, the id line is filled with an empty string.
        assertEquals(activity.getString(R.string.recognition_id, ""), text(info.findViewById(R.id.text_person_id)));
    }
}
