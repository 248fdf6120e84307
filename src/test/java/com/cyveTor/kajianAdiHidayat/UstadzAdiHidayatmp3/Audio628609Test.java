package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.stubs.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The podcast screen's own job: its playlist is its feed, expanded by its playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio628609Test {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<Audio628609> controller;
    Audio628609 screen;
    /**
     * For each expansion, whether the refresh spinner was on while it ran. Screens other tests
     * left open hear the same broadcasts, so only this screen's share of them is asserted.
     */
    final List<Boolean> spinning = new ArrayList<>();
    final BroadcastReceiver expansions = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            spinning.add(refresh().isActionViewExpanded());
        }
    };

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(expansions);
        controller.pause().stop().destroy();
    }

    MenuItem refresh() {
        return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
    }

    List<String> rows() {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /**
     * The first start finds no saved playlist and expands the feed, with the spinner on, into the
     * rows and a saved file; the next start loads that file; the refresh item expands again.
     */
    @Test
    public void expandsItsFeedLoadsTheSavedPlaylistAndRefreshes() throws Exception {
        Device device = Device.install(app, AudioService.class);
        File saved = app.getFileStreamPath("Audio628609_playlist.json");
        assertFalse(saved.exists());
        // Registered before the screen's receiver, so it hears each expansion before the screen.
        IntentFilter filter = new IntentFilter(
                "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(expansions, filter);
        List<String> feed = Arrays.asList("Episode 1: Patience", "Episode 2: Gratitude", "Podcast Introduction");

        controller = Robolectric.buildActivity(Audio628609.class).setup();
        screen = controller.get();
        device.idle();
        assertTrue(spinning.get(0));
        assertFalse(refresh().isActionViewExpanded());
        assertEquals(feed, rows());
        assertTrue(saved.exists());

        int expanded = spinning.size();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio628609.class).setup();
        screen = controller.get();
        device.idle();
        assertEquals(expanded, spinning.size());
        assertEquals(feed, rows());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        device.idle();
        assertEquals(Arrays.asList(true), spinning.subList(expanded, spinning.size()));
        assertFalse(refresh().isActionViewExpanded());
        assertEquals(feed, rows());
    }
}
