/*
 * Base class for the Robolectric tests. Before each test it starts a FaceServer on a free loopback
 * port and writes server.txt into the app's external files folder, so that MainActivity, once
 * start() builds it, sends its uploads there; after each test the server is stopped. The static
 * helpers drive the screen as a user would: each click is followed by running the main looper, a
 * gallery pick is answered with a chosen Uri, and await polls until the progress screen is gone.
 * face and flat write test PNGs into the same folder as server.txt, and shows and message read
 * back what the app displayed.
 */
package rs.math.fr2016;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import javax.imageio.ImageIO;

import frserver.FaceServer;

/** Starts the stand-in server and MainActivity pointed at it, as a user's phone would run them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected FaceServer server;
    protected Application app;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which pointAt then writes; the root given here
        // has to be the same root pointAt writes.
        server = new FaceServer(0, "/fr/server/");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // This runs before any test calls start(), so the setting file already exists when the
        // activity first reads it.
        pointAt(server.port());
    }

    /** Writes server.txt, as a user does to point the app at a server. */
    protected void pointAt(int port) throws IOException {
        try (FileWriter out = new FileWriter(new File(app.getExternalFilesDir(null), "server.txt"))) {
            // One line of space-separated key and value pairs, so a server on port 43210 is
            // written as the loopback ip, "port 43210" and the root; FileWriter replaces any
            // earlier file rather than appending to it.
            out.write("ip 127.0.0.1 port " + port + " root /fr/server/\n");
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected MainActivity start() {
        // setup() takes the activity through create, start and resume, so the server setting and
        // the network check both run here; the controller is kept for tests that later recreate,
        // pause or resume the activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Storage is granted only on request, so a test that leaves this out sees the app ask for it.
     */
    protected void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Running the main looper lets whatever the click posted (dialogs, toasts, started
        // activities) happen before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void setPerson(MainActivity activity, String name) {
        // Switching to training first shows the person field, then the name is typed into it; an
        // empty name is allowed and is how the missing-name case is reached.
        click(activity, R.id.trainButton);
        ((TextView) activity.findViewById(R.id.personNameEdit)).setText(name);
    }

    /** Presses Pick and answers the gallery with the picked Uri. */
    protected static void choose(MainActivity activity, Uri picked) {
        click(activity, R.id.buttonPick);
        // getNextStartedActivity takes the gallery intent off the queue, and receiveResult answers
        // that request with RESULT_OK and the Uri as its data.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Chooses the file, then waits for the uploads to end. */
    protected static void pick(MainActivity activity, File file) {
        choose(activity, Uri.fromFile(file));
        await(activity);
    }

    /** Runs the main looper until the progress screen is hidden, that is until the uploads end. */
    protected static void await(MainActivity activity) {
        // The uploads run off the main thread, so one idle is not enough: the loop idles, checks,
        // sleeps 5 ms and repeats for up to 20 s, then fails the test. If the progress screen is
        // already hidden at the first check it returns at once, so it only waits for work that
        // showed the screen before the call.
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.findViewById(R.id.progressScreen).getVisibility() == View.GONE)
                return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("uploads did not end");
    }

    protected static String text(View label) {
        return ((TextView) label).getText().toString();
    }

    protected static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown yet; otherwise the dialog's message as a
        // String.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** A picture the stand-in takes for a face: stripes of the given width. */
    protected File face(String name, int stripe) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // Columns where x / stripe is even are dark; the others are light and lose 1 per colour
        // channel on each row, from E0D0C0 at the top to A19181 at row 63. With stripe 4, columns
        // 0-3 are dark and 4-7 light. Different widths give pictures FaceServer tells apart, and
        // since the picture is not one flat colour FaceServer finds a face in it.
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                image.setRGB(x, y, (x / stripe) % 2 == 0 ? 0x203040 : 0xE0D0C0 - y * 0x010101);
        return write(image, name);
    }

    protected File flat(String name) throws IOException {
        // A new TYPE_INT_RGB image is all black, one flat colour, which FaceServer reports as
        // holding no face.
        return write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), name);
    }

    private File write(BufferedImage image, String name) throws IOException {
        // Pictures go into the same folder as server.txt as name plus .png; reusing a name
        // overwrites the earlier picture.
        File file = new File(app.getExternalFilesDir(null), name + ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Whether a view under root shows the text, as a snackbar or a label does. */
    protected static boolean shows(View root, String text) {
        // Searches depth first from root and matches only a TextView whose whole text equals the
        // given text; String.valueOf turns a null text into a string that can be compared.
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText())))
            return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (shows(((ViewGroup) root).getChildAt(i), text))
                    return true;
        return false;
    }
}
