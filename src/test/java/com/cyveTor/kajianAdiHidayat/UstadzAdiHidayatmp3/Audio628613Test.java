package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.stubs.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** 613's own track-info fallback, which runs through its ShowTrackInfoRunnable. */
@RunWith(RobolectricTestRunner.class)
public class Audio628613Test {
    ActivityController<Audio628613> controller;

    /** Stops the screen, so its receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void showsTheItemsOwnInfoWhenItsAssetCannotBeOpened() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device device = Device.install(app, AudioService.class);
        controller = Robolectric.buildActivity(Audio628613.class).setup();
        Audio628613 screen = controller.get();
        device.idle();
        screen.pendingItem = new AudioItem("missing.ogg", "Missing", "Not in the assets.", AudioItem.Type.ASSET);
        screen.showDialog(3);
        device.idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Missing", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Not in the assets.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }
}
