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

/** Where this screen's own track-info path differs from the launcher's. */
@RunWith(RobolectricTestRunner.class)
public class Audio628611Test {
    ActivityController<Audio628611> controller;

    /** Stops the screen, so its receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** A bundled track whose file cannot be opened still gets its dialog, from the item alone. */
    @Test
    public void showsTheItemsOwnInfoWhenItsAssetIsMissing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device device = Device.install(app, AudioService.class);
        controller = Robolectric.buildActivity(Audio628611.class).setup();
        Audio628611 screen = controller.get();
        device.idle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(0).uri = "missing.ogg";
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        screen.onContextItemSelected(menu.findItem(0));
        device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Friday Sermon", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("The sermon of the first Friday.",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
