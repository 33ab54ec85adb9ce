/*
 * Lets the user take or pick a photo or video and send it to a face-recognition backend, either to
 * recognize who is in it or to save it as a sample of a named person. A save can be followed by a
 * learn request. Button handlers start the camera or the gallery, and onActivityResult passes the
 * chosen file to sendFile. A photo goes up as one request that ends in onNetworkFinishedSingle. A
 * video is cut into frames that are uploaded one after another through sendOneFrame and
 * onNetworkFinishedMulti, which in the end hands its best response to onNetworkFinishedSingle. The
 * inProgress flag, set through showProgressBar, blocks a new upload while one runs. The backend
 * location is read from a small config file on create and on every resume.
 */
package rs.math.fr2016;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

public class MainActivity extends AppCompatActivity {
    /**
     * Request codes that onActivityResult uses to tell the gallery result from the camera result.
     */
    private static final int REQUEST_GALLERY_PICK = 1;
    private static final int REQUEST_CAMERA = 2;

    /**
     * Defaults passed to UploadTask.configureAPI when server.txt is missing, cannot be read or
     * leaves a key unset.
     */
    private static final String backendAddress = "fr-server.example";
    private static final int backendPort = 80;
    private static final String backendAPI = "/fr/server/";

    /**
     * ACTION_SAVE is used when the train radio button is checked and ACTION_RECOGNIZE otherwise.
     * The action picks the endpoint (save.php or recognize.php), whether a "person" parameter is
     * sent, and how many frames a video run targets.
     */
    private static final int ACTION_SAVE = 1;
    private static final int ACTION_RECOGNIZE = 2;

    /**
     * True while the progress overlay is shown. startCameraIntent, startGallery, sendFile and
     * learnModel return at once while it is set. showProgressBar sets it, and
     * onNetworkFinishedSingle clears it directly only to chain learnModel.
     */
    private boolean inProgress = false;
    /**
     * Absolute path handed to the camera app as EXTRA_OUTPUT. onActivityResult reads it to find
     * the capture, it survives recreation through onSaveInstanceState, and it is cleared once the
     * upload has started.
     */
    private String captureFileName = null;
    private View rootView;
    private View progressWindow;

    private RadioButton radioRecognize;
    private RadioButton radioTrain;
    private ImageView logo;
    private ImageView framePreview;
    private View personNamePanel;
    private View trainControls;
    private EditText personNameEdit;
    private CheckBox checkAutoLearn;
    private Button buttonLearn;
    private Button buttonPick;
    private Button buttonCapture;
    private Button buttonRecord;
    private Button buttonStopMultiSave;
    private TextView multiSaveProgress;

    /**
     * Per-run counters, reset in sendFile and again in sendFrames. sentFrames counts only
     * successful responses, failedFrames counts unsuccessful ones, and recognizedFrames counts
     * successes that found a face. They feed the progress text and the stop test in
     * onNetworkFinishedMulti.
     */
    private int sentFrames = 0, failedFrames = 0, recognizedFrames = 0;

    // How many good frames we need to accept when recognizing video frames
    private int frameRecognizeCount = 5;

    // Number of frames we need to use for training from a video
    private int frameTrainCount = 20;
    /**
     * Response that a video run reports at its end. onNetworkFinishedMulti seeds it with the first
     * response and upgrades it. sendFile resets it to null, so for a single image it stays null,
     * which onNetworkFinishedSingle uses to pick its save message.
     */
    private RecognizerResult bestResult = null;
    /**
     * Set by the stop button and checked only when the next frame response arrives, so the frame
     * already in flight still completes and counts.
     */
    private boolean shouldStopMultiSave = false;
    /**
     * Video frame source of the current run. sendFrames creates it, and onNetworkFinishedMulti
     * pulls frames from it and calls finish() when the run ends.
     */
    private VideoSampler frameFetcher = null;

    /**
     * Public DCIM subfolder where getNewMediaFile places camera photos and videos.
     * startCameraIntent creates it on demand.
     */
    public static File getMediaSaveDirectory() {
        return new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
            "FR Captures");
    }

    /**
     * Reads whitespace-separated tokens from server.txt in the app's external files directory. A
     * key ("ip", "port" or "root") is followed by its value, and any other token is skipped on its
     * own. For "port" with a non-integer after it, the key is consumed and that token is then read
     * as the next key. A later key overrides an earlier one, so "port 8080 port 9090" yields 9090.
     */
    private void updateIPSettings() {
        String addr = backendAddress;
        String api = backendAPI;
        int port = backendPort;
        File dir = getExternalFilesDir(null);
        if(dir != null && dir.exists()) {
            File file = new File(dir, "server.txt");
            if(file.exists()){
                Scanner sc = null;
                try {
                    // Only this constructor can throw here (FileNotFoundException). In that case
                    // nothing was read, the log line is skipped and the defaults remain.
                    sc = new Scanner(file);
                    while(sc.hasNext()) {
                        String name = sc.next();
                        if("ip".equals(name)){
                            if(sc.hasNext()) {
                                addr = sc.next();
                            }
                        } else if("port".equals(name)) {
                            if (sc.hasNextInt()){
                                port = sc.nextInt();
                            }
                        } else if("root".equals(name)) {
                            if(sc.hasNext()) {
                                api = sc.next();
                            }
                        }
                    }
                    Log.i("FR", String.format("Updating server as per configuration: IP = %s, port = %d, API path = %s", addr, port, api));
                } catch(IOException ex) {
                    // ignore - use defaults
                } finally {
                    if(sc != null) sc.close();
                }
            }
        }

        // Runs whether or not the file existed, so the upload API is always configured, with
        // defaults when nothing was read.
        UploadTask.configureAPI(addr, port, api);
    }

    /**
     * Looks up the views and wires their listeners. It must run after setContentView, because
     * every findViewById here depends on the inflated layout.
     */
    private void initializeUI(Bundle savedState) {
        rootView = findViewById(R.id.mainContent);
        progressWindow = findViewById(R.id.progressScreen);
        // Raises the overlay above the main content so that, while visible, it covers the buttons
        // beneath it.
        progressWindow.bringToFront();

        buttonStopMultiSave = (Button) findViewById(R.id.buttonStopMultiSave);
        multiSaveProgress = (TextView) findViewById(R.id.saveProgress);
        radioRecognize = (RadioButton) findViewById(R.id.recognizeButton);
        radioTrain = (RadioButton) findViewById(R.id.trainButton);
        logo = (ImageView) findViewById(R.id.logo);
        framePreview = (ImageView) findViewById(R.id.framePreview);
        personNamePanel = findViewById(R.id.personSpecifier);
        personNameEdit = (EditText) findViewById(R.id.personNameEdit);
        trainControls = findViewById(R.id.trainControls);
        checkAutoLearn = (CheckBox) findViewById(R.id.checkAutoLearn);
        buttonLearn = (Button) findViewById(R.id.buttonLearn);
        // Learn stays disabled until onNetworkFinishedSingle sees a successful save that found a
        // face.
        buttonLearn.setEnabled(false);
        // Restores the camera output path, so that onActivityResult in a recreated activity can
        // still locate the capture.
        if (savedState != null)
            captureFileName = savedState.getString("captureFileName");

        // Panel visibility follows the radio state, which may have been restored from savedState,
        // rather than a fixed default.
        personNamePanel.setVisibility(radioTrain.isChecked() ? View.VISIBLE : View.GONE);
        trainControls.setVisibility(personNamePanel.getVisibility());

        // Also resets inProgress to false and hides the stop button and the progress text.
        showProgressBar(false);

        // The button only hides itself and raises the flag. onNetworkFinishedMulti ends the run
        // once the next frame response arrives.
        buttonStopMultiSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
                shouldStopMultiSave = true;
            }
        });

        radioRecognize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                personNamePanel.setVisibility(View.GONE);
                trainControls.setVisibility(View.GONE);
            }
        });

        radioTrain.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                personNamePanel.setVisibility(View.VISIBLE);
                trainControls.setVisibility(View.VISIBLE);
            }
        });

        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The OK handler is empty, because the dialog dismisses itself when the button is
                // tapped.
                AlertDialog.Builder bld = new AlertDialog.Builder(MainActivity.this).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                bld.setTitle(R.string.app_title);
                View dlgView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                        inflate(R.layout.about, null);
                bld.setView(dlgView).create().show();
            }
        });

        buttonLearn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                learnModel();
            }
        });

        buttonPick = (Button) findViewById(R.id.buttonPick);
        buttonCapture = (Button) findViewById(R.id.buttonCapture);
        buttonRecord = (Button) findViewById(R.id.buttonRecord);

        buttonPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startGallery();
            }
        });

        buttonCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCamera();
            }
        });

        buttonRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startVideoCamera();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The server config is loaded before the layout, since it touches no views.
        updateIPSettings();
        setContentView(R.layout.activity_main);
        initializeUI(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may outlive this activity, so its output path is kept for the new one.
        outState.putString("captureFileName", captureFileName);
    }

    /**
     * TargetApi(16) marks isActiveNetworkMetered as needing API 16. The caller checks SDK_INT
     * before calling this method.
     */
    @TargetApi(16)
    private void notifyMeteredConnection(ConnectivityManager conMgr) {
        if(conMgr.isActiveNetworkMetered()) {
            Log.i("FR", "Metered connection detected");
            Snackbar.make(rootView, R.string.metered_notice, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("FR", "OnResume()");
        // Reloads server.txt on every resume, so edits to the file take effect when the user
        // returns to the app.
        updateIPSettings();

        // checkPermission may show a prompt. Its result is only logged here, and resume continues
        // either way.
        if(!checkPermission(Manifest.permission.INTERNET, getString(R.string.perm_need_internet))) {
            Log.w("FR", "Internet permission not granted!");
        }

        // Any exception from the connectivity service is logged and swallowed, so that a
        // connectivity check can never abort onResume.
        try {
            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = conMgr.getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                Log.w("FR", "No network connection!");
                Snackbar.make(rootView, R.string.offline_notice, Snackbar.LENGTH_LONG).show();
            } else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notifyMeteredConnection(conMgr);
                }
            }
        } catch (Exception e) {
            Log.e("FR", "ConnectivityManager error: "+e.getClass().getName()+" "+e.getMessage());
        }
    }

    /**
     * Returns integer code of one of the two modes of operation (train, recognize)
     */
    private int getCurrentMode() {
        return radioTrain.isChecked() ? ACTION_SAVE : ACTION_RECOGNIZE;
    }

    private String getPersonNameToSave() {
        return personNameEdit.getText() == null ? null : personNameEdit.getText().toString();
    }

    public void startCamera() {
        startCameraIntent(false);
    }

    public void startVideoCamera() {
        startCameraIntent(true);
    }

    /**
     * Checks run in this order: busy, missing person name in save mode, no camera, missing
     * permissions. Each failed check returns before anything is launched. In save mode the person
     * name becomes the file name prefix; in recognize mode the prefix is empty.
     */
    public void startCameraIntent(boolean video) {
        if(inProgress) return;

        if (getCurrentMode() == ACTION_SAVE &&
             TextUtils.isEmpty(getPersonNameToSave())) {
            Toast.makeText(this, R.string.missing_person, Toast.LENGTH_SHORT).show();
            return;
        }

        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Log.e("FR", "WTF, no camera support!");
            Toast toast = Toast.makeText(this, getString(R.string.error_camera_support), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // The && short-circuits, so storage write permission is checked or requested only once
        // camera permission is already granted. A first-time user may need to tap twice to clear
        // both prompts.
        boolean havePerms =
            checkPermission(Manifest.permission.CAMERA, getString(R.string.perm_need_camera)) &&
            checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.perm_need_sd_write));

        if(!havePerms) {
            Log.w("FR", "Camera or Write External Storage permission not granted!");
            return;
        }

        String name = "";
        if(getCurrentMode() == ACTION_SAVE)
            name = getPersonNameToSave();
        File outputFile = getNewMediaFile(video, name);

        // Creates the DCIM subfolder when it is missing. If mkdirs fails, a snackbar is shown and
        // the camera is not launched.
        if(!outputFile.getParentFile().isDirectory() && !outputFile.getParentFile().mkdirs()) {
            Log.e("FR", "Unable to make directory "+outputFile.getParentFile().getAbsolutePath());
            Snackbar.make(rootView, R.string.error_create_dir, Snackbar.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
            Log.i("FR", "Started camera. Will save to "+Uri.fromFile(outputFile).toString());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
            // Stored before launching, because the result comes back later through
            // onActivityResult, possibly to a recreated instance.
            captureFileName = outputFile.getAbsolutePath();
            startActivityForResult(intent, REQUEST_CAMERA);
        }
    }

    /**
     * Opens a chooser for a media pick. The guards match startCameraIntent, except that it needs
     * only read permission. The pick returns through onActivityResult under REQUEST_GALLERY_PICK.
     */
    public void startGallery() {
        if(inProgress) return;

        if (getCurrentMode() == ACTION_SAVE &&
             TextUtils.isEmpty(getPersonNameToSave())) {
                Toast.makeText(this, R.string.missing_person, Toast.LENGTH_SHORT).show();
                return;
        }

        if(!checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.perm_need_sd_read))) {
            Log.w("FR", "Storage access permission not granted!");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/* video/*");
        startActivityForResult(Intent.createChooser(intent,getString(R.string.chooser_label)), REQUEST_GALLERY_PICK);
    }

    private void errorToast(RecognizerResult result) {
        String message = result.response();
        // Only NETWORK_FAIL, SERVER_FAIL and ERROR_RESPONSE show a toast. Any other failure code
        // is not shown to the user.
        switch(result.result()) {
                case RecognizerResult.NETWORK_FAIL:
                    // The generic send error is followed, on a new line, by the response text
                    // carried in the result.
                    Toast.makeText(this, getString(R.string.error_send) + "\n" + result.response(), Toast.LENGTH_LONG).show();
                    break;

                case RecognizerResult.SERVER_FAIL: // unknown response
                    // An empty server message is replaced by a generic text, and for ERROR_RESPONSE
                    // by the HTTP response code.
                    if (TextUtils.isEmpty(message)) message = getString(R.string.error_unknown_response);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    break;

                case RecognizerResult.ERROR_RESPONSE:
                    if (TextUtils.isEmpty(message)) message = Integer.toString(result.responseCode());
                    Toast.makeText(this, getString(R.string.error_server) + " " + message, Toast.LENGTH_LONG).show();
                    break;
        }
    }

    /**
     * Sends a learn.php request with no file body and reuses the progress text to show a learn
     * message. On success it shows a confirmation and disables Learn until another saved face
     * enables it. On failure it shows errorToast. The overlay is hidden in both cases, which also
     * ends an auto-learn chain that started in onNetworkFinishedSingle.
     */
    private void learnModel() {
        if(inProgress) return;

        showProgressBar(true);
        multiSaveProgress.setVisibility(View.VISIBLE);
        multiSaveProgress.setText(R.string.learn_progress);

        UploadTask learn = new UploadTask("learn.php") {
            @Override
            protected void onPostExecute(RecognizerResult result) {
                super.onPostExecute(result);

                if(result.isSuccess()) {
                    Log.d("FR", "Learn result (should be empty because of success): "+result.response());
                    AlertDialog.Builder bld = new AlertDialog.Builder(MainActivity.this).
                            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).
                            setMessage(R.string.message_learned);
                    bld.create().show();
                    buttonLearn.setEnabled(false);

                } else {
                    errorToast(result);
                }
                showProgressBar(false);
            }
        };
        // An empty stream array means the request carries no file, only the endpoint name.
        learn.execute(new InputStream[0]);
    }

    /**
     * Fills the face_info dialog. An empty personName hides the name (INVISIBLE keeps its space)
     * and shows the class ID instead; a non-empty name removes the ID row. A negative confidence
     * prints "?", so -1 shows "?" while 0.87 shows "0.87". personName() must not return null,
     * since isEmpty is called on it.
     */
    private void setUpFaceInfo(View dlgView, RecognizerResult result) {
        if (result.personName().isEmpty()) {
            dlgView.findViewById(R.id.text_person_name).setVisibility(View.INVISIBLE);
            ((TextView) dlgView.findViewById(R.id.text_person_id)).
                    setText(getString(R.string.recognition_id, result.classID()));
        } else {
            ((TextView) dlgView.findViewById(R.id.text_person_name)).setText(result.personName());
            dlgView.findViewById(R.id.text_person_id).setVisibility(View.GONE);
        }
        ((TextView) dlgView.findViewById(R.id.text_confidence)).setText(
                getString(R.string.recognition_conf,
                        result.confidence() >= 0.0 ?
                                Double.toString(result.confidence()) :
                                "?"));
        if (result.image() == null) {
            dlgView.findViewById(R.id.person_image).setVisibility(View.GONE);
        }

        ((ImageView) dlgView.findViewById(R.id.person_image)).setImageBitmap(result.image());
    }

    /**
     * Final step for a single image and for the end of a video run. On success it shows a dialog:
     * face details when recognizing, a save message when saving, or the no-face text. On failure
     * it shows errorToast. A save that found a face then enables Learn and may chain learnModel;
     * otherwise the overlay is hidden here.
     */
    private void onNetworkFinishedSingle(final RecognizerResult result, final int action) {

        if(result.isSuccess()) {
                Log.d("FR", "Final result: "+result.response());
                AlertDialog.Builder bld = new AlertDialog.Builder(MainActivity.this).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                if(result.isFaceFound()) {
                    if (action == ACTION_RECOGNIZE) {
                        bld.setTitle(R.string.message_recog_title);
                        View dlgView = ((LayoutInflater) bld.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                                inflate(R.layout.face_info, null);
                        setUpFaceInfo(dlgView,result);
                        bld.setView(dlgView);
                    } else {
                        // Only a video run leaves bestResult non-null here. A run stopped at, say,
                        // 7 of 20 face frames reports the count 7; a completed run or a single
                        // image gets the plain saved message.
                        if(recognizedFrames < frameTrainCount && bestResult != null) {
                            bld.setMessage(getString(R.string.message_saved_multi, recognizedFrames));
                        } else {
                            bld.setMessage(R.string.message_saved);
                        }
                    }
                } else {
                    String message = result.response();
                    // A "NOT_FOUND" response or an empty one is replaced by the localized no-face
                    // text; any other text is shown as sent.
                    if("NOT_FOUND".equals(message) || TextUtils.isEmpty(message)) {
                        message = getString(R.string.message_no_face);
                    }
                    bld.setMessage(message);
                }
                bld.create().show();
            } else {
        errorToast(result);
            }

        // All finished!
        boolean learn = false;

        if ((action == ACTION_SAVE) && result.isFaceFound()) {
            buttonLearn.setEnabled(true);
            if (checkAutoLearn.isChecked()) {
                // inProgress must be cleared first, because learnModel returns at once while it is
                // true. The overlay stays up, and learnModel hides it when its request completes.
                inProgress = false;
                learn = true;
                learnModel();
            }
        }

        // With auto-learn chained, hiding the overlay here would clear inProgress while the learn
        // request is still running.
        if(!learn) {
            showProgressBar(false);
        }
    }

    /**
     * Chooses between a single upload and a frame-by-frame video upload, based on the MIME type
     * derived from the path's extension. "clip.mp4" maps to video/mp4 and goes to sendFrames,
     * while "photo.jpg" maps to image/jpeg and is sent whole. A path whose extension has no known
     * type is sent whole as application/octet-stream.
     */
    private void sendFile(String imagePath, final int action) {

        if(inProgress) return;

        if (action == ACTION_SAVE &&
             TextUtils.isEmpty(getPersonNameToSave())) {
            Toast.makeText(this, R.string.missing_person, Toast.LENGTH_SHORT).show();
            return;
        }

        showProgressBar(true);
        // Clears the counters and bestResult of any earlier run. For a single image, bestResult
        // staying null decides the save message in onNetworkFinishedSingle.
        recognizedFrames = 0;
        failedFrames = 0;
        sentFrames = 0;
        bestResult = null;

        File file = new File(imagePath);
        String extension = MimeTypeMap.getFileExtensionFromUrl(imagePath);
        String mime = null;
        if(extension != null) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        if(mime != null && mime.startsWith("video/")) {
            sendFrames(file, action);
        } else {
            if(mime == null) mime = "application/octet-stream";
            final String fileName = file.getName();
            UploadTask task = new UploadTask(action == ACTION_RECOGNIZE ? "recognize.php" : "save.php") {
                @Override
                protected void onPostExecute(RecognizerResult result) {
                    super.onPostExecute(result);
                    onNetworkFinishedSingle(result, action);
                }
            };
            task.setContentType(mime);
            task.addParameter("name", fileName);
            if(action == ACTION_SAVE)
                task.addParameter("person",getPersonNameToSave());
            try {
                // The decoded bitmap serves only as the preview; the upload streams the original
                // file bytes. An open failure is reported as NETWORK_FAIL with response code -1
                // through onNetworkFinishedSingle, which also hides the overlay.
                Bitmap bmp = BitmapFactory.decodeFile(imagePath);
                framePreview.setImageBitmap(bmp);
                InputStream imageStream = new FileInputStream(imagePath);
                task.execute(imageStream);
            } catch(IOException ie) {
                onNetworkFinishedSingle(RecognizerResult.failed(RecognizerResult.NETWORK_FAIL, ie.getMessage(), -1), action);
            }
        }
    }

    /**
     * Runs after each frame response. Only one frame is in flight at a time, and the next is
     * fetched only here. In a recognize run, a success with no face seeds bestResult, the first
     * face result at 0.6 replaces it, 0.8 replaces that, and a later 0.7 does not. Failed frames
     * show a toast but do not stop the run.
     */
    private void onNetworkFinishedMulti(RecognizerResult result, int action, String imageName) {
        if(bestResult == null) {
            // The first response of the run seeds bestResult even if it failed, so bestResult is
            // never null below.
            bestResult = result;
        }
        if(result.isSuccess()) {
            Log.d("FR", "Multi - final result: "+result.response());
            // Use this if we did not set bestResult before
            if(!bestResult.isSuccess()) bestResult = result;
            sentFrames++;
            // Face found - probably good.

            if(result.isFaceFound()) {
                recognizedFrames++;
                // recognizing - try to get most confident result.
                // Or, if we have a successful but no-face result already, replace it with this success result.
                if (action == ACTION_RECOGNIZE) {
                    // The strict > keeps the earlier result when two confidences tie.
                    if (!bestResult.isFaceFound() || result.confidence() > bestResult.confidence()) {
                        bestResult = result;
                    }
                } else {
                    // When saving, only the first face result is kept; confidence plays no part.
                    if(!bestResult.isFaceFound()) {
                        bestResult = result;
                    }
                }
            }
        } else {
            failedFrames++;
            errorToast(result);
        }

        // The progress text appears only after at least one successful response. showProgressBar
        // had hidden it when the run started.
        if(sentFrames > 0)
            multiSaveProgress.setVisibility(View.VISIBLE);

        if(action == ACTION_SAVE) {
            multiSaveProgress.setText(
                getString(R.string.multi_save_progress, sentFrames, recognizedFrames, failedFrames));
        } else {
            multiSaveProgress.setText(
                getString(R.string.video_recognize_progress, sentFrames, recognizedFrames,
                    frameRecognizeCount, failedFrames));
        }

        int frameCount = action == ACTION_RECOGNIZE ? frameRecognizeCount : frameTrainCount;

        // A run ends in one of three ways: the user pressed stop, the face-frame target was
        // reached (5 when recognizing, 20 when training), or the sampler returned no more frames.
        // In each case the sampler is finished before the final dialog.
        if(shouldStopMultiSave || recognizedFrames >= frameCount) {
            frameFetcher.finish();
            onNetworkFinishedSingle(bestResult, action);
        } else {
            // The stop button appears only in save mode, and only once a response has succeeded.
            if (sentFrames > 0 && action == ACTION_SAVE)
                buttonStopMultiSave.setVisibility(View.VISIBLE);

            Bitmap frame = frameFetcher.getNextFrame();
            if (frame == null) {
                frameFetcher.finish();
                onNetworkFinishedSingle(bestResult, action);
            } else {
                sendOneFrame(frame, action, imageName);
            }
        }
    }

    /**
     * Encodes the frame to PNG in memory and uploads it to the endpoint for the action. The task's
     * completion feeds onNetworkFinishedMulti, which keeps the chain going. A null frame is logged
     * and dropped, which would leave the run with nothing in flight.
     */
    private void sendOneFrame(Bitmap frame, final int action, final String name) {
        if(null == frame) {
            Log.wtf("FR","BUG!! Frame is null - should not have reached sendOneFrame()");
            return;
        }

        UploadTask frameUploader = new UploadTask(action == ACTION_RECOGNIZE ? "recognize.php" : "save.php") {
            @Override
            protected void onPostExecute(RecognizerResult result) {
                super.onPostExecute(result);
                onNetworkFinishedMulti(result, action, name);
            }
        };
        // An empty name falls back to "frame". For a video run the name is the video file name
        // plus "_frame", for example "clip.mp4_frame".
        frameUploader.addParameter("name", TextUtils.isEmpty(name) ? "frame" : name);
        frameUploader.setContentType("image/png");
        if (action == ACTION_SAVE)
            frameUploader.addParameter("person",getPersonNameToSave());
        framePreview.setImageBitmap(frame);

        ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, pngBytes);
        ByteArrayInputStream pngStream = new ByteArrayInputStream(pngBytes.toByteArray());
        frameUploader.execute(pngStream);
    }

    /**
     * Starts a video run. It opens the sampler, checks that the video holds enough frames for the
     * target, and sends the first frame; each later frame is sent from onNetworkFinishedMulti.
     * Each failure path shows a dialog and hides the overlay, since no upload callback will do it.
     */
    private void sendFrames(File videoFile, int action) {
        try {
            frameFetcher = new VideoSampler(this, Uri.fromFile(videoFile),0);
        } catch (RuntimeException ex) {
            new AlertDialog.Builder(this).setMessage(R.string.error_get_frame).
                    setPositiveButton(android.R.string.ok, null).create().show();
            showProgressBar(false);
            return;
        }
        int frameCount = action == ACTION_RECOGNIZE ? frameRecognizeCount : frameTrainCount;

        // A video with fewer available frames than the target is rejected before anything is sent.
        // For example, a recognize run needs 5, so 3 available frames show the video_short dialog.
        if(frameFetcher.getAvailableFrames() < frameCount) {
            new AlertDialog.Builder(this).setMessage(R.string.video_short).
                setPositiveButton(android.R.string.ok, null).create().show();
            showProgressBar(false);
        } else {
            recognizedFrames = 0;
            failedFrames = 0;
            sentFrames = 0;
            bestResult = null;
            // Clears a stop request left over from an earlier run; without this, the new run would
            // end after its first response.
            shouldStopMultiSave = false;

            Bitmap frame = frameFetcher.getNextFrame();
            if(null == frame) {
                new AlertDialog.Builder(this).setMessage(R.string.error_get_frame).
                        setPositiveButton(android.R.string.ok, null).create().show();
                showProgressBar(false);
            } else {
                sendOneFrame(frame, action, videoFile.getName()+ "_frame");
            }
        }
    }

    /**
     * Shows or hides the overlay and is the usual setter of inProgress. Both directions hide the
     * stop button and the progress text, so callers re-show them afterwards. Hiding also clears
     * the preview and re-enables the person name field.
     */
    private void showProgressBar(boolean show) {
        inProgress = show;
        if(!show) {
            framePreview.setImageDrawable(null);
        }
        personNameEdit.setEnabled(!show);
        buttonStopMultiSave.setVisibility(View.GONE);
        multiSaveProgress.setVisibility(View.GONE);

        int visibility = show ? View.VISIBLE :  View.GONE;
        progressWindow.setVisibility(visibility);
    }

    /**
     * Routes both request codes into sendFile, using the mode selected now rather than the one at
     * launch. Cancelled results and a missing camera output start no upload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_GALLERY_PICK:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Uri selectedUri = data.getData();
                        String selectedPath = getMediaPath(selectedUri);

                        sendFile(selectedPath, getCurrentMode());
                    }
                }
                break;
            case REQUEST_CAMERA: {
                if (resultCode == RESULT_OK) {
                    // The camera may report success without writing the file. Then only a snackbar
                    // is shown, and captureFileName is kept.
                    if(!(new File(captureFileName).exists())) {
                        Log.w("FR", "Expected output file NOT created by camera!");
                        Snackbar.make(rootView, R.string.error_camera_fail, Snackbar.LENGTH_SHORT).show();
                        break;
                    } else {
                        sendFile(captureFileName, getCurrentMode());
                        // Cleared only after sendFile has started the upload.
                        captureFileName = null;
                    }
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Turns a picked content URI into a file system path for sendFile. A null URI returns null.
     */
    public String getMediaPath(Uri uri) {
        String path = null;

        if (uri != null) {
                String[] filePathColumn = { MediaStore.MediaColumns.DATA };
                // Only the first row of the DATA column is read. Without a cursor or a path in it,
                // the path part of the URI is used as is.
                Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                if (cursor != null) {
                        try {
                                int column_index = cursor.getColumnIndex(filePathColumn[0]);
                                if (column_index >= 0 && cursor.moveToFirst())
                                        path = cursor.getString(column_index);
                        } finally {
                                cursor.close();
                        }
                }
                if (path == null) {
                        path = uri.getPath();
                }
        }

        return path;
    }

    /**
     * Builds a unique capture path in the DCIM subfolder. The name is the person name followed by
     * a 14-digit timestamp with second resolution, plus .mp4 for video or .jpg for a photo, e.g.
     * "guest" + timestamp + ".jpg". If that file exists, the loop tries timestamp + "-1", then
     * "-2" and so on, and these retries drop the name prefix.
     */
    public File getNewMediaFile(boolean isVideo, String name){
        File dir = getMediaSaveDirectory();
        File destination = null;

        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());

        destination = new File(dir, (name == null ? "" : name) + timeStamp+(isVideo ?
                ".mp4" : ".jpg"));
        int count = 1;
        while(destination.exists()) {
            destination = new File(dir, timeStamp + String.format(Locale.getDefault(), "-%d", count) +
                    (isVideo ? ".mp4" : ".jpg"));
            count++;
        }
        return destination;
    }

    /**
     * Checks to see if the given permission is granted. If the permission is not granted,
     * it requests that permission from the user.
     *
     * This can be called from (almost) any place when a certain permission becomes necessary.
     *
     * @param permission The permission in question
     * @param requestMessage A messages to display in a dialog asking for the permission
     * @return true if the permission is already granted
     */
    private boolean checkPermission(final String permission, String requestMessage) {
        // Below API 23 it returns true at once. On newer versions it returns false whenever a
        // request or a rationale dialog was started, without waiting for the answer, so the caller
        // aborts and the user has to retry after granting.
        boolean haveIt = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){
                // The rationale dialog appears only when the system reports that an explanation
                // should be shown. The request is sent only if OK is tapped, and cancelling sends
                // none.
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)){
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setCancelable(true).
                            setTitle(R.string.permission_title).
                            setMessage(requestMessage);
                    alertBuilder.setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{permission},
                                        123);
                            }
                        });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                } else {
                    // The request code 123 is shared by every permission request in this class.
                    ActivityCompat.requestPermissions(this, new String[]{permission}, 123);
                }
            } else {
                haveIt = true;
            }
        } else {
            haveIt = true;
        }
        return haveIt;
    }
}
