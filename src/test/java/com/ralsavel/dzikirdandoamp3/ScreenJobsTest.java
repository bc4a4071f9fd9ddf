/*
 * Runs every launcher screen through its jobs, once per entry in MainActivity.SCREENS. It opens
 * the screen by tapping the launcher list, then uses the rows, buttons, toolbar menu and row
 * context menus as a user would. AppHost runs the intents the screen starts. Its ran list records
 * them, and tests read it to see which playlist manager actions were asked for and which service
 * intent was built last. Resource arrays are found by the screen's own name.
 */
package com.ralsavel.dzikirdandoamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Each job of every screen in the launcher, as a user runs it from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * Each run gets the launcher index and the screen's simple name, and the name labels the run.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (int i = 0; i < MainActivity.SCREENS.length; i++) {
            screens.add(new Object[] {i, MainActivity.SCREENS[i].getSimpleName()});
        }
        return screens;
    }

    private final int entry;
    private final String name;
    private final AppHost host = new AppHost();
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenJobsTest(int entry, String name) {
        this.entry = entry;
        this.name = name;
    }

    /** Taps the launcher's entry and runs what the screen starts. */
    private Activity open() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // The launcher list shows the screen's title at the same index as its class in SCREENS.
        assertEquals(launcher.getString(MainActivity.TITLES[entry]), list.getItemAtPosition(entry));
        list.performItemClick(null, entry, entry);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.SCREENS[entry].getName(), started.getComponent().getClassName());
        // The screen is built with the intent the launcher started, so it sees the same extras.
        controller = Robolectric.buildActivity(MainActivity.SCREENS[entry].asSubclass(Activity.class), started).setup();
        screen = controller.get();
        host.run();
        return screen;
    }

    private RecyclerView rows() {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measured and laid out so that row views exist before they are read or tapped.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    private String[] array(String kind) {
        // Arrays are named from the screen's name, e.g. Audio214847_track_titles for kind
        // "titles".
        return screen.getResources().getStringArray(screen.getResources().getIdentifier(name + "_track_" + kind, "array", screen.getPackageName()));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** Builds the row's context menu as the window does and picks the entry with that title. */
    private void contextMenu(int row, int title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows().getChildAt(row).createContextMenu(menu);
        MenuItem chosen = null;
        // Keeps the last item whose title matches; the assert below fails if none does.
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull(screen.getString(title), chosen);
        screen.onContextItemSelected(chosen);
        host.run();
    }

    /** The system's "modify system settings" switch for this app. */
    private void writeSettings(int mode) {
        // MODE_ERRORED takes the app's write-settings access away, and MODE_ALLOWED gives it back.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), mode);
    }

    /** What the screen asked its playlist manager to do. */
    private String managerActions() {
        StringBuilder actions = new StringBuilder();
        for (Intent intent : host.ran) {
            String action = intent.getAction();
            if (action != null && action.contains("PlaylistManager")) {
                // Keeps the part from ".action." onward and joins the parts with spaces, e.g.
                // ".action.LOAD .action.EXPAND".
                actions.append(actions.length() > 0 ? " " : "").append(action.substring(action.lastIndexOf(".action.")));
            }
        }
        return actions.toString();
    }

    private MenuItem menuItem(int id) {
        // Runs pending main-looper tasks so the toolbar menu is built before an item is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void clickMenu(int id) throws Exception {
        screen.onOptionsItemSelected(menuItem(id));
        host.run();
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    @Test
    public void opensItsTracksThroughItsManager() throws Exception {
        open();
        RecyclerView rows = rows();
        // Each screen's arrays are expected to hold three tracks.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals(array("titles")[1], ((TextView) rows.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(array("descriptions")[2], ((TextView) rows.getChildAt(2).findViewById(R.id.row_description)).getText().toString());
        // On a first open there is no saved file, so LOAD is followed by EXPAND, and the expand
        // writes the json file.
        assertEquals(".action.LOAD .action.EXPAND", managerActions());
        assertTrue(screen.getFileStreamPath(name + "_playlist.json").exists());

        controller.pause().stop().destroy();
        host.ran.clear();
        open();
        assertEquals(3, rows().getAdapter().getItemCount());
        // Reopening finds the saved file, so LOAD is enough and no EXPAND is asked for.
        assertTrue(managerActions(), managerActions().contains(".action.LOAD") && !managerActions().contains("EXPAND"));
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() throws Exception {
        open();
        rows().getChildAt(1).performClick();
        host.run();
        assertTrue(audio().isPlaying());
        assertEquals(array("files")[1], audio().getCurrentItem().uri);
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains(array("titles")[1]));
        assertEquals("0:02", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(audio().isPaused());
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // The time view is checked after two 600 ms steps, and a visibility change at either point
        // counts as blinking.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        boolean blinked = time.getVisibility() != shown;
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue("the time blinks while paused", blinked || time.getVisibility() != shown);

        click(R.id.play);
        assertTrue(audio().isPlaying());
        click(R.id.next);
        assertEquals(array("files")[2], audio().getCurrentItem().uri);
        click(R.id.prev);
        assertEquals(array("files")[1], audio().getCurrentItem().uri);

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Replays a user's drag: touch start, progress change, touch end. The seek to 1500 ms
        // happens once the touch ends.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(1500);
        drag.onProgressChanged(bar, 1500, true);
        drag.onStopTrackingTouch(bar);
        host.run();
        assertEquals(1500, audio().getPosition());

        clickMenu(R.id.stop);
        assertTrue(audio().isStopped());
    }

    @Test
    public void shuffleAndRepeatChangeWithAToastAndAreKept() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // Repeat-all comes from the toolbar menu, unlike the shuffle and repeat taps above.
        clickMenu(R.id.repeat_mode_all);

        controller.pause().stop().destroy();
        open();
        // After the screen is destroyed and reopened, the menu still shows the kept repeat and
        // shuffle settings, so the next shuffle tap turns shuffle off.
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheWaitDialogThenTheTrack() throws Exception {
        open();
        contextMenu(2, R.string.audio_context_menu_track_info);
        // Polls up to 50 times, 20 ms apart, running the host each time, until a dialog with the
        // track's title view appears.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null; i++) {
            Thread.sleep(20);
            host.run();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(array("titles")[2], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(array("descriptions")[2], ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    /**
     * Turned while the wait dialog shows: the restored wait dialog (shown again here, as Robolectric
     * restores no managed dialog) fetches before the list is back, then the held fetch shows the track.
     */
    @Test
    public void trackInfoWaitSurvivesARecreate() throws Exception {
        open();
        List<Runnable> fetches = new ArrayList<>();
        // Async tasks are queued in this list instead of run, so the fetch is held until after the
        // recreate.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        contextMenu(2, R.string.audio_context_menu_track_info);
        screen = controller.recreate().get();
        screen.showDialog(3);
        // Runs the most recently queued fetch once the recreated screen exists.
        fetches.get(fetches.size() - 1).run();
        host.run();
        assertEquals(array("titles")[2], ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void setsANotificationSoundAfterThePermissionSteps() throws Exception {
        open();
        // Without write-settings access, picking the notification-sound entry first shows a dialog
        // asking for it.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The positive button opens the system's write-settings page for this app's package.
        assertEquals("package:com.ralsavel.dzikirdandoamp3", settings.getDataString());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With access now allowed, the result from the settings page leads on to the storage
        // permission step, answered here as granted under request code 2.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        // The last intent run is the SetRingtoneService one, carrying the notification type and
        // the first row's item.
        Intent set = host.ran.get(host.ran.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals(array("files")[0], ((AudioItem) set.getParcelableExtra("com.ralsavel.dzikirdandoamp3.SetRingtoneService.AUDIO_ITEM")).uri);
    }

    @Test
    public void sharesWhatItIsListeningTo() throws Exception {
        open();
        contextMenu(1, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        // The share may come wrapped in a chooser, so the inner intent is taken from EXTRA_INTENT.
        if (Intent.ACTION_CHOOSER.equals(shared.getAction())) {
            shared = shared.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(screen.getString(R.string.listening_to, array("titles")[1]), shared.getStringExtra(Intent.EXTRA_TEXT));

        clickMenu(R.id.share);
        shared = shadowOf(screen).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(shared.getAction())) {
            shared = shared.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        // The toolbar share is only checked for the fixed part of the listening_to text before its
        // argument.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(screen.getString(R.string.listening_to, "")));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerAndGotoToasts() throws Exception {
        open();
        host.ran.clear();
        MenuItem refresh = menuItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // While the refresh runs, its menu item shows an action view, which is removed once the
        // expand is done.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertEquals(".action.EXPAND", managerActions());
        assertEquals(null, MenuItemCompat.getActionView(refresh));
        assertEquals(3, rows().getAdapter().getItemCount());

        clickMenu(R.id.goto_current_track);
        // Nothing has been played in this test, so going to the current track only shows a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
