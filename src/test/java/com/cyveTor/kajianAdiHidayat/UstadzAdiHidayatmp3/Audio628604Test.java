package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.stubs.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Audio628604's own track-info path for a bundled file it cannot open (its Audio628604$18). */
@RunWith(RobolectricTestRunner.class)
public class Audio628604Test {
    ActivityController<Audio628604> controller;

    /** Stops the screen, so its receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void showsTheItemsOwnInfoWhenItsFileCannotBeOpened() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device device = Device.install(app, AudioService.class);
        controller = Robolectric.buildActivity(Audio628604.class).setup();
        Audio628604 screen = controller.get();
        device.idle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(0);
        item.uri = "missing.ogg";
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        screen.onContextItemSelected(menu.findItem(0));
        device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(item.title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals(item.description, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
