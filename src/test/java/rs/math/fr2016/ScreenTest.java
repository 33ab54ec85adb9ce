/*
 * Checks the parts of MainActivity that need no upload. These are the widgets visible at start;
 * the reading of server.txt into UploadTask's static address, port and root on create and on
 * resume; the Train and Recognize radios; the About dialog opened from the logo; and the notices
 * shown on resume for no network and for a metered one. Tests build the activity with start() or
 * with their own controller, after the AppTest setup has written server.txt.
 */
package rs.math.fr2016;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileWriter;

/** Jobs 1-5: the start screen, the server setting, the mode switch, About and the network notices. */
public class ScreenTest extends AppTest {
    @Test
    public void startsOnTheRecognizeScreen() {
        MainActivity activity = start();
        assertTrue(((RadioButton) activity.findViewById(R.id.recognizeButton)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.trainButton)).isChecked());
        // Pick, Capture, Record and the logo are shown at start; the training widgets and the
        // progress screen are hidden.
        for (int id : new int[]{R.id.buttonPick, R.id.buttonCapture, R.id.buttonRecord, R.id.logo})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        for (int id : new int[]{R.id.personSpecifier, R.id.trainControls, R.id.progressScreen})
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
    }

    @Test
    public void serverSettingIsReadOnCreateAndResume() throws Exception {
        File setting = new File(app.getExternalFilesDir(null), "server.txt");
        // The file that startServer wrote has to exist for the delete to succeed.
        assertTrue(setting.delete());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // With no file, the activity keeps UploadTask's built-in server, on port 80 with its
        // default root.
        assertEquals("fr-server.example:80/fr/server/", aim());

        try (FileWriter out = new FileWriter(setting)) {
            out.write("ip 127.0.0.1 port 8123 root /x/");
        }
        // Pausing and resuming rereads the file, so the new port and root take effect without
        // rebuilding the activity.
        controller.pause().resume();
        assertEquals("127.0.0.1:8123/x/", aim());

        // A port that is not a number keeps the default, and the reading goes on.
        try (FileWriter out = new FileWriter(setting)) {
            // The keys may come in any order. The port ends at 80, not at the 8123 read before, so
            // each read starts again from the defaults.
            out.write("port none ip 127.0.0.2 root /y/");
        }
        controller.pause().resume();
        assertEquals("127.0.0.2:80/y/", aim());
    }

    private static String aim() {
        // UploadTask's fields are static, so they show whatever the last read set.
        return UploadTask.serverAddress + ":" + UploadTask.serverPort + UploadTask.apiRoot;
    }

    @Test
    public void modeRadiosShowAndHideTheTrainControls() {
        MainActivity activity = start();
        click(activity, R.id.trainButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.personSpecifier).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trainControls).getVisibility());
        click(activity, R.id.recognizeButton);
        assertEquals(View.GONE, activity.findViewById(R.id.personSpecifier).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.trainControls).getVisibility());
    }

    @Test
    public void logoOpensAbout() {
        MainActivity activity = start();
        click(activity, R.id.logo);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.app_title), shadowOf(dialog).getTitle());
        assertTrue(shows(shadowOf(dialog).getView(), activity.getString(R.string.about_text)));
    }

    @Test
    public void resumeTellsOffAndMeteredNetworks() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network counts as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        MainActivity activity = start();
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.offline_notice)));

        // A connected mobile network is treated as metered.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Each start builds a fresh activity, whose resume shows the notice for the network as it
        // is now.
        activity = start();
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.metered_notice)));

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity = start();
        // On connected Wi-Fi neither notice is shown.
        assertFalse(shows(activity.getWindow().getDecorView(), activity.getString(R.string.metered_notice)));
        assertFalse(shows(activity.getWindow().getDecorView(), activity.getString(R.string.offline_notice)));
    }
}
