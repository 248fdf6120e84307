// The start command (see README): starts the app the way Android does, under Robolectric, the
// Android host here, with the stand-ins of this folder. It opens the launcher screen, or the
// screen named by -Dscreen, prints what the screen shows and writes a screenshot to
// target/screenshots/<screen>.png. It is part of no app.
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioService;
import com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.StringJoiner;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device device = Device.install(app, AudioService.class);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            launch.setClassName(app, app.getPackageName() + "." + screen);
        }
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // A condition that already holds makes waitFor run idle() once and return without
        // sleeping, so this only drains the main looper and hands started intents to their
        // services.
        device.waitFor(() -> true);

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            boolean marked = row.findViewById(android.R.id.icon).getVisibility() == View.VISIBLE;
            System.out.println((marked ? "  > " : "    ") + text(row, android.R.id.text1)
                    + "  |  " + text(row, android.R.id.text2));
        }
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        System.out.println("Now playing: " + text(root, R.id.track_title));
        System.out.println("Time: " + text(root, R.id.time_current) + " / " + text(root, R.id.time_total)
                + ", seek bar " + (seekBar.isEnabled() ? "enabled" : "disabled"));
        // The buttons in their row, as each describes itself; a lit indicator has the tint of the
        // previous button, and repeat one has its own icon.
        ImageView prev = (ImageView) root.findViewById(R.id.prev);
        ViewGroup row = (ViewGroup) prev.getParent();
        StringJoiner buttons = new StringJoiner(", ", "Buttons: ", "");
        for (int i = 0; i < row.getChildCount(); i++) {
            ImageView button = (ImageView) row.getChildAt(i);
            String shows = String.valueOf(button.getContentDescription());
            if (button.getId() == R.id.indicator_shuffle || button.getId() == R.id.indicator_repeat) {
                boolean one = shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.ic_repeat_one_black_24dp;
                shows += button.getColorFilter().equals(prev.getColorFilter()) ? (one ? " one" : " on") : " off";
            }
            if (button.getVisibility() == View.VISIBLE) {
                buttons.add(shows);
            }
        }
        System.out.println(buttons);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots", activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "";
    }
}
