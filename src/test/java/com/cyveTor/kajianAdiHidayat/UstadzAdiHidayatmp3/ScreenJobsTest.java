/*
 * Runs the same behaviour checks against each of six screen activities through a parameterised
 * Robolectric runner. setUp installs the Device stub for AudioService, reads the screen's title
 * and type arrays by resource name, opens the activity and records the titles and type tokens its
 * list adapter shows. Tests then drive rows, buttons, the options menu and context menus through
 * helpers that idle the device after each action, and check the results against the service, the
 * views, shared preferences, toasts and dialogs. Every opened controller is kept in one list, so
 * tearDown can pause, stop and destroy each one.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.stubs.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs every screen does the same way, run through each screen as Android drives it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class ScreenJobsTest {
    /** Context-menu groups of the screens. */
    static final int MENU_SET_AS_RINGTONE = 1;
    static final int MENU_SET_AS_NOTIFICATION_SOUND = 2;
    static final int MENU_SET_AS_ALARM_SOUND = 3;
    static final int MENU_SHARE_MEDIA_ITEM = 4;
    static final int MENU_GET_TRACK_INFO = 6;
    /**
     * Shared-preferences file where the screens keep their modes under the keys PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    static final String PREFS = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioActivity";

    /**
     * The {0} pattern labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row is a one-element array, whose single value the runner passes to the
        // constructor.
        return Arrays.asList(new Object[][] {{Audio628602.class}, {Audio628604.class}, {Audio628608.class},
                {Audio628609.class}, {Audio628611.class}, {Audio628613.class}});
    }

    final Class<? extends AndromoActivity> screenClass;
    final Application app = RuntimeEnvironment.getApplication();
    Device device;
    ActivityController<? extends AndromoActivity> controller;
    /** Every screen the test opens, stopped afterwards so no receiver outlives the test. */
    final List<ActivityController<? extends AndromoActivity>> opened = new ArrayList<>();
    AndromoActivity screen;
    List<String> resourceTitles;
    List<String> resourceTypes;
    /** The titles and types of the screen's playlist once it has started. */
    final List<String> titles = new ArrayList<>();
    final List<String> types = new ArrayList<>();

    public ScreenJobsTest(Class<? extends AndromoActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        // Installed before the screen opens, because open() and every helper below idle this
        // device.
        device = Device.install(app, AudioService.class);
        Resources res = app.getResources();
        String name = screenClass.getSimpleName();
        // The array name is built from the class's simple name, e.g. Audio628602_track_titles for
        // the launcher screen.
        resourceTitles = Arrays.asList(res.getStringArray(res.getIdentifier(name + "_track_titles", "array", app.getPackageName())));
        resourceTypes = Arrays.asList(res.getStringArray(res.getIdentifier(name + "_track_types", "array", app.getPackageName())));
        controller = open();
        screen = controller.get();
        // The adapter is read once, right after opening; tests locate rows by looking up titles
        // and type tokens such as "asset" or "url" in these lists.
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
            types.add(adapter.getItem(i).type.token());
        }
    }

    ActivityController<? extends AndromoActivity> open() {
        // setup() takes the activity through create, start and resume, so its views exist once
        // this returns.
        ActivityController<? extends AndromoActivity> opening = Robolectric.buildActivity(screenClass).setup();
        opened.add(opening);
        // Idling runs the work the screen posted while starting, before any test reads its views.
        device.idle();
        return opening;
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends AndromoActivity> screen : opened) {
            // Each recorded controller is taken through pause, stop and destroy in order.
            screen.pause().stop().destroy();
        }
    }

    AudioService service() {
        return (AudioService) device.service(new Intent(app, AudioService.class));
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int position) {
        list().scrollToPosition(position);
        device.idle();
        // Scrolling comes first, because the RecyclerView only holds view holders for laid-out
        // rows and would give null for one off screen.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        device.idle();
    }

    void menu(int id) {
        // Simulates choosing the options-menu item with this id on the activity.
        shadowOf(screen).clickMenuItem(id);
        device.idle();
    }

    /** Long-presses the row and picks the entry of the group from its context menu. */
    void contextMenu(int position, int group) {
        // Builds the menu by hand and lets the row fill it, as a long press would; the first item
        // in the group goes to the activity, and no match throws.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                device.idle();
                return;
            }
        }
        throw new AssertionError("no context entry of group " + group);
    }

    void tap(int position) {
        row(position).performClick();
        // Playback starts asynchronously, so this waits until the service reports playing.
        device.waitFor(() -> service().isPlaying());
    }

    /**
     * Each entry of the resources is a row, in order, except a feed, whose items take its place
     * (the screen's own test checks those).
     */
    @Test
    public void listsTheTracksOfItsResources() {
        // Expected rows are the resource titles with feed entries left out.
        List<String> expected = new ArrayList<>();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < resourceTitles.size(); i++) {
            if (!resourceTypes.get(i).equals("feed")) {
                expected.add(resourceTitles.get(i));
            }
        }
        for (int i = 0; i < titles.size(); i++) {
            String row = ((TextView) row(i).findViewById(android.R.id.text1)).getText().toString();
            assertEquals(titles.get(i), row);
            // With no feed, every row counts; otherwise only rows whose title is a non-feed
            // resource title count. For example, resources [feed, "A"] with rows [x, y, "A"] give
            // shown ["A"], which equals expected.
            if (!resourceTypes.contains("feed") || expected.contains(row)) {
                shown.add(row);
            }
        }
        assertEquals(expected, shown);
    }

    @Test
    public void playsATappedRowAndThePlayButton() {
        tap(0);
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertTrue(visible(R.id.pause) && !visible(R.id.play));
        assertEquals(titles.get(0), text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The seek bar's maximum is the track duration, and the total label is that duration
        // formatted by TimeFormat.
        assertEquals(service().getDuration(), seekBar.getMax());
        assertEquals(TimeFormat.format(service().getDuration()), text(R.id.time_total));

        // Stops through the options menu; next then moves to index 1 while stopped, and play
        // starts that track.
        menu(R.id.stop);
        assertTrue(service().isStopped() && visible(R.id.play));
        click(R.id.next);
        click(R.id.play);
        device.waitFor(() -> service().isPlaying());
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals(titles.get(1), text(R.id.track_title));
    }

    @Test
    public void pausesAndResumes() {
        tap(0);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(visible(R.id.play) && !visible(R.id.pause));
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertTrue(visible(R.id.pause));
    }

    @Test
    public void movesToTheNextAndPreviousTrack() {
        tap(0);
        click(R.id.next);
        device.waitFor(() -> service().isPlaying());
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals(titles.get(1), text(R.id.track_title));
        click(R.id.prev);
        device.waitFor(() -> service().isPlaying());
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertEquals(titles.get(0), text(R.id.track_title));
    }

    @Test
    public void seeksWhereTheBarIsDragged() {
        tap(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Drives the listener as a user drag to 1000 ms; the position may have moved on by the
        // time it is read, so anything up to 2000 passes, and the label reads 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        device.idle();
        assertTrue(service().getCurrentPosition() >= 1000 && service().getCurrentPosition() < 2000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void keepsShuffleAndRepeatInPreferences() {
        // The indicator turns shuffle on, stores SHUFFLE and shows a toast; the menu item then
        // stores SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", app.getSharedPreferences(PREFS, 0).getString("PLAYLIST_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", app.getSharedPreferences(PREFS, 0).getString("PLAYLIST_MODE", null));

        // The first repeat click repeats the current song and the second stores ALL_TRACKS and
        // applies it to the service; the menu then selects ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", app.getSharedPreferences(PREFS, 0).getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", app.getSharedPreferences(PREFS, 0).getString("REPEAT_MODE", null));
    }

    /** The tags of each kind of file the screen has, read from the file itself. */
    @Test
    public void showsTheTagsOfItsFiles() {
        // Checks the first row of each type; a screen without that type skips it.
        for (String type : new String[] {"asset", "url"}) {
            int position = types.indexOf(type);
            if (position < 0) {
                continue;
            }
            contextMenu(position, MENU_GET_TRACK_INFO);
            // Artist and year are expected as the tags read from the file itself.
            Dialog dialog = trackInfo(titles.get(position));
            assertEquals("Lecture Series", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
            assertEquals("2020", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
            assertTrue(dialog.findViewById(R.id.description_text).getVisibility() == View.VISIBLE);
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    /** A bundled track whose file cannot be opened still gets its dialog, from the item alone. */
    @Test
    public void showsTheItemsOwnInfoWhenItsFileIsMissing() {
        // Relies on every screen in the parameter list having at least one asset row.
        int position = types.indexOf("asset");
        AudioItem item = ((PlaylistAdapter) list().getAdapter()).getItem(position);
        // Changes the uri of the adapter's own item, so opening its file fails.
        item.uri = "missing.ogg";
        contextMenu(position, MENU_GET_TRACK_INFO);
        Dialog dialog = trackInfo(item.title);
        // With no file tags the artist row is hidden, and the description comes from the item.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals(item.description, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    /** Waits for the track-info dialog of the title. */
    Dialog trackInfo(String title) {
        // Polls until the latest dialog is a showing AlertDialog with this exact title, so an
        // earlier dialog still on record cannot satisfy the wait.
        device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString()));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void setsASoundAfterThePermissionFlow() {
        // Storage is mounted, but WRITE_SETTINGS is denied, so the screen has to send the user to
        // system settings first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        int position = types.indexOf("asset");
        contextMenu(position, MENU_SET_AS_RINGTONE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result comes back; the screen then asks for
        // WRITE_EXTERNAL_STORAGE, which is granted and answered with the same request code.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(app).grantPermissions(asked);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});
        device.idle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With both grants in place, the notification and alarm sounds are set without driving any
        // prompt.
        contextMenu(position, MENU_SET_AS_NOTIFICATION_SOUND);
        contextMenu(position, MENU_SET_AS_ALARM_SOUND);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrackAndWhatPlays() {
        // Sharing from a row's context menu starts ACTION_SEND whose text contains that row's
        // title.
        contextMenu(0, MENU_SHARE_MEDIA_ITEM);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(titles.get(0)));

        tap(0);
        // Sharing from the options menu while playing uses the listening_to text for the playing
        // title.
        menu(R.id.share);
        share = shadowOf(app).getNextStartedActivity();
        // A track with a public uri is shared with its uri after a space.
        AudioItem playing = service().getCurrentItem();
        String text = app.getString(R.string.listening_to, titles.get(0));
        assertEquals(playing.hasPublicUri() ? text + " " + playing.uri : text, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goesToTheCurrentTrack() {
        // Before anything plays there is no current track, so only a toast appears.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepsItsStateAcrossRecreation() {
        // Plays row 1 and opens row 0's info dialog, so both the playback state and the dialog
        // must survive recreation.
        tap(1);
        contextMenu(0, MENU_GET_TRACK_INFO);
        trackInfo(titles.get(0));
        // Recreation replaces the activity instance, so screen is fetched again before any helper
        // uses it.
        controller.recreate();
        screen = controller.get();
        device.idle();

        assertTrue(visible(R.id.pause));
        assertEquals(titles.get(1), text(R.id.track_title));
        // The info dialog is expected to show again, owned by the new activity.
        assertSame(screen, trackInfo(titles.get(0)).getOwnerActivity());
    }
}
