/*
 * Drives the camera, video and permission paths of MainActivity under Robolectric. startWithCamera
 * registers MediaScanner for the media store, turns the camera feature on and grants camera and
 * storage permissions before building the activity. Each camera test then presses a button and
 * reads, from the started intent, the output file the camera app is to fill. It writes a picture
 * there with ImageIO, or registers video metadata and frames for it with
 * ShadowMediaMetadataRetriever, answers RESULT_OK through cameraDone and waits with await for the
 * uploads. VideoSampler is also checked on its own for its frame step and count.
 */
package rs.math.fr2016;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

/** Jobs 9-12: camera photo, video recognize and save, and the permission requests. */
public class CameraVideoTest extends AppTest {
    /**
     * The phone's media scanner. Starting the camera app for an app that targets less than API 30
     * makes the platform create the output file and hand the camera the Uri that the scanner gives
     * for it; this one gives back the file's own Uri.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * The path in arg is turned straight back into a file Uri under EXTRA_STREAM, so the
         * EXTRA_OUTPUT that the camera intent carries is a file Uri whose path camera() can use as
         * a File.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Every query finds no rows: the cursor has the asked columns and is empty, which is what
         * makes a picked media-store Uri unreadable.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(projection);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert gives no Uri, and delete and update report 0 rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MainActivity startWithCamera() {
        // Registered under MediaStore.AUTHORITY, so content calls to the media store reach
        // MediaScanner.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // Without this feature the Capture button shows error_camera_support and starts nothing,
        // as the end of capturesAPhoto checks.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // All three are granted up front so no permission request comes between a button press and
        // the camera or gallery intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        return start();
    }

    /** Presses the button and returns the file that the started camera app is told to write. */
    private static File camera(MainActivity activity, int button, String action) {
        click(activity, button);
        // peek leaves the camera intent in the queue, so cameraDone can take that same intent and
        // answer it.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        assertEquals(action, intent.getAction());
        // If the intent carries no EXTRA_OUTPUT the Uri is null and this throws, failing the test.
        return new File(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    private static void cameraDone(MainActivity activity) {
        // The result carries no data Intent, so the app has to find the output through the file it
        // named itself; idling then lets the handling of the result run.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the video decoder: the video lasts durationMs and has the frames every stepMs from 50 µs. */
    private void video(File file, int durationMs, int stepMs, Bitmap... frames) throws IOException {
        // The file has to exist for the app to open it; createNewFile leaves an existing file
        // alone. The shadow keys metadata and frames by the DataSource built from this file Uri,
        // so the app only sees them when it opens the same Uri.
        file.createNewFile();
        DataSource source = DataSource.toDataSource(app, Uri.fromFile(file));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        for (int i = 0; i < frames.length; i++)
            ShadowMediaMetadataRetriever.addFrame(source, 50 + i * stepMs * 1000L, frames[i]);
    }

    private Bitmap frame(File picture) {
        return BitmapFactory.decodeFile(picture.getPath());
    }

    @Test
    public void capturesAPhoto() throws Exception {
        MainActivity activity = startWithCamera();
        setPerson(activity, "Ana");
        File photo = camera(activity, R.id.buttonCapture, MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo goes into the app's media save directory; in training mode its name is the
        // person's name, then 14 digits, then .jpg.
        assertEquals(new File(MainActivity.getMediaSaveDirectory(), photo.getName()), photo);
        assertTrue(photo.getName().matches("Ana\\d{14}\\.jpg"));
        // This line plays the camera app: the face PNG is re-encoded as JPEG into the very path
        // the camera intent named.
        ImageIO.write(ImageIO.read(face("ana", 4)), "jpg", photo);
        // The phone turns while the camera app is open: the new screen gets the photo.
        activity = controller.recreate().get();
        // controller now hands out the recreated activity, which receives the result, so the
        // pending output file has to outlive the old activity.
        cameraDone(activity);
        await(activity);
        assertEquals(activity.getString(R.string.message_saved), message());

        // A camera app that gives up leaves no file, not even the empty one the platform made.
        click(activity, R.id.recognizeButton);
        photo = camera(activity, R.id.buttonCapture, MediaStore.ACTION_IMAGE_CAPTURE);
        // In recognize mode the name has no person prefix, only the 14 digits.
        assertTrue(photo.getName().matches("\\d{14}\\.jpg"));
        assertTrue(photo.delete());
        cameraDone(activity);
        // The error appears as text in the window's views, not as a dialog, so the view tree is
        // searched.
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.error_camera_fail)));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        click(activity, R.id.buttonCapture);
        assertEquals(activity.getString(R.string.error_camera_support), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void picksThatCannotBeReadAreReported() throws Exception {
        MainActivity activity = startWithCamera();
        // gone.png is never written, so the pick names a missing file, and the toast has to name
        // it.
        pick(activity, new File(app.getExternalFilesDir(null), "gone.png"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("gone.png"));

        // The media store has no row for the picked picture.
        choose(activity, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"));
        await(activity);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("/external/images/media/7"));

        File broken = new File(app.getExternalFilesDir(null), "broken.mp4");
        // The retriever throws when given this file's data source, so no frame can be taken and
        // the app shows error_get_frame in a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, Uri.fromFile(broken)),
                new IllegalArgumentException("setDataSource failed"));
        pick(activity, broken);
        assertEquals(activity.getString(R.string.error_get_frame), message());
    }

    @Test
    public void recognizesAVideoByItsMostConfidentFrame() throws Exception {
        MainActivity activity = startWithCamera();
        setPerson(activity, "Ana");
        // One face with stripe 4 is saved and learned, so a frame with stripe 4 matches it at
        // distance 0.
        pick(activity, face("ana", 4));
        click(activity, R.id.buttonLearn);
        await(activity);

        click(activity, R.id.recognizeButton);
        // The flat wall has no face, stripe 5 is near the learned face, and stripe 4 is the
        // learned picture itself.
        Bitmap none = frame(flat("wall")), near = frame(face("near", 5)), exact = frame(face("exact", 4));
        // 1000 ms at 100 ms steps gives ten frames: one without a face, four near and five exact.
        video(camera(activity, R.id.buttonRecord, MediaStore.ACTION_VIDEO_CAPTURE), 1000, 100,
                none, near, near, exact, near, near, exact, exact, exact, exact);
        cameraDone(activity);
        await(activity);
        View info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Ana", text(info.findViewById(R.id.text_person_name)));
        // Confidence 1.0 comes only from an exact frame, so the dialog shows the most confident
        // frame's reply rather than that of the first or the last frame sent.
        assertEquals(activity.getString(R.string.recognition_conf, "1.0"),
                text(info.findViewById(R.id.text_confidence)));
        assertEquals(activity.getString(R.string.video_recognize_progress, 6, 5, 5, 0),
                text(activity.findViewById(R.id.saveProgress)));

        // 400 ms hold fewer than 5 frames: nothing is sent.
        File shortVideo = new File(app.getExternalFilesDir(null), "short.mp4");
        video(shortVideo, 400, 100, exact, exact, exact, exact);
        pick(activity, shortVideo);
        // The app refuses with video_short in a dialog instead of uploading.
        assertEquals(activity.getString(R.string.video_short), message());
    }

    @Test
    public void savesFramesOfAVideoUntilTwentyOrStop() throws Exception {
        MainActivity activity = startWithCamera();
        setPerson(activity, "Ana");
        Bitmap[] frames = new Bitmap[26];
        frames[0] = frame(flat("wall"));
        for (int i = 1; i < frames.length; i++)
            frames[i] = frame(face("ana" + i, 3 + i % 4));
        // 5000 ms at 200 ms steps spans the 26 frames, more than the 20 the app saves.
        video(camera(activity, R.id.buttonRecord, MediaStore.ACTION_VIDEO_CAPTURE), 5000, 200, frames);
        cameraDone(activity);
        await(activity);
        assertEquals(activity.getString(R.string.message_saved), message());
        assertEquals(activity.getString(R.string.multi_save_progress, 21, 20, 0),
                text(activity.findViewById(R.id.saveProgress)));

        File again = new File(app.getExternalFilesDir(null), "again.mp4");
        video(again, 5000, 200, frames);
        // No await here: the loop below has to see the Stop button while the run is still going.
        choose(activity, Uri.fromFile(again));
        View stop = activity.findViewById(R.id.buttonStopMultiSave);
        // Runs the main looper until Stop becomes visible, failing the test after 20 s.
        for (long end = System.currentTimeMillis() + 20000; stop.getVisibility() != View.VISIBLE; ) {
            assertTrue("Stop never showed", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        click(activity, R.id.buttonStopMultiSave);
        await(activity);
        // Splits the progress text on runs of non-digits; when the text starts with a non-digit
        // the first piece is empty, so index 2 is the second number, read here as the count of
        // frames saved before Stop.
        int saved = Integer.parseInt(text(activity.findViewById(R.id.saveProgress)).split("\\D+")[2]);
        assertTrue(saved < 20);
        assertEquals(activity.getString(R.string.message_saved_multi, saved), message());
    }

    @Test
    public void videoSamplerTakesAFrameEvery100MsUnder2SecondsElse200() throws Exception {
        Bitmap[] frames = new Bitmap[15];
        for (int i = 0; i < frames.length; i++)
            frames[i] = frame(face("f" + i, 2 + i));
        // Each case is {length in ms, expected step in ms, frames read}: 1000 ms gives a 100 ms
        // step and 10 frames, 2800 ms a 200 ms step and 14 frames.
        int[][] cases = {{1000, 100, 10}, {2800, 200, 14}};
        for (int[] clip : cases) {
            File file = new File(app.getExternalFilesDir(null), clip[0] + ".mp4");
            video(file, clip[0], clip[1], frames);
            VideoSampler sampler = new VideoSampler(app, Uri.fromFile(file), 0);
            assertEquals(clip[1], sampler.getTimeOffset());
            // The available count is one less than the number of frames that come back, so 10
            // frames report 9.
            assertEquals(clip[2] - 1, sampler.getAvailableFrames());
            for (int i = 0; i < clip[2]; i++)
                assertTrue(frames[i].sameAs(sampler.getNextFrame()));
            // After the last frame, getNextFrame gives null.
            assertNull(sampler.getNextFrame());
            sampler.finish();
        }

        File sound = new File(app.getExternalFilesDir(null), "sound.mp4");
        assertTrue(sound.createNewFile());
        // This file has a length but no HAS_VIDEO key and no frames, so the sampler yields no
        // frame.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(sound)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        assertNull(new VideoSampler(app, Uri.fromFile(sound), 0).getNextFrame());

        // 40 minutes: the length in µs is beyond an int.
        File film = new File(app.getExternalFilesDir(null), "film.mp4");
        // 2400000 ms at a 200 ms step is 12000 steps, reported as 11999 available; in µs the
        // length is 2400000000, above Integer.MAX_VALUE of 2147483647.
        video(film, 2400000, 200, frames[0]);
        VideoSampler sampler = new VideoSampler(app, Uri.fromFile(film), 0);
        assertEquals(11999, sampler.getAvailableFrames());
        assertTrue(frames[0].sameAs(sampler.getNextFrame()));
    }

    @Test
    public void asksForMissingPermissions() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The camera exists but no permission is granted, and only the camera has a rationale to
        // show.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        MainActivity activity = start();
        // Storage has no rationale set, so Pick asks for it at once instead of opening the
        // gallery.
        click(activity, R.id.buttonPick);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertOnlyPermissionRequested(activity);

        click(activity, R.id.buttonCapture);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.perm_need_camera), shadowOf(rationale).getMessage());
        // Accepting the rationale is what sends the camera permission request.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertOnlyPermissionRequested(activity);
    }

    private static void assertOnlyPermissionRequested(MainActivity activity) {
        // Takes every started activity off the queue and requires each to be the permission
        // request, so a gallery or camera intent sent alongside it fails the test.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started.getAction());
    }
}
