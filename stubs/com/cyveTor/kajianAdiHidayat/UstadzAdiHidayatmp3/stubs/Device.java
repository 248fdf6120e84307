// Stand-in for the parts of an Android device that Robolectric, the Android host here, does not
// run: the media decoder's view of each track (MediaPlayer durations, MediaMetadataRetriever tags,
// read from the real files), the system media provider (MediaStoreProvider), and the system's
// service host, which creates the services the app starts or binds and hands the started ones their
// intents.
// It also starts the stand-in media server. Tests and the start command install it; it is part of
// no app.
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class Device {
    private final Application app;
    private final Map<DataSource, Integer> durations = new HashMap<>();
    private final Map<String, Service> services = new HashMap<>();
    public final MediaServer mediaServer;

    /** Installs the stand-ins for one run; a bound service is the one started intents reach. */
    public static Device install(Application app, Class<? extends Service> bound) throws IOException {
        return new Device(app, bound);
    }

    private Device(Application app, Class<? extends Service> bound) throws IOException {
        this.app = app;
        mediaServer = MediaServer.start();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Each asset lies at its own offset in the app's package file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        registerAssets(app.getAssets(), "");
        for (File file : MediaServer.MEDIA.listFiles()) {
            register(DataSource.toDataSource(MediaServer.HOST + "/audio/" + file.getName()),
                    Files.readAllBytes(file.toPath()));
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            if (durations.containsKey(source)) {
                return new ShadowMediaPlayer.MediaInfo(durations.get(source), 0);
            }
            // A source the decoder does not know, such as a live stream, has no length and no
            // end. Robolectric's player completes once no event is left, so the completion gives
            // way to an event that does nothing, at the last position a player reaches (24 days).
            ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
            live.events.clear();
            live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
            return live;
        });
        Service service = service(new Intent(app, bound));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, bound),
                service.onBind(new Intent(app, bound)));
    }

    private void registerAssets(AssetManager assets, String folder) throws IOException {
        for (String name : assets.list(folder)) {
            String path = folder.isEmpty() ? name : folder + "/" + name;
            if (name.endsWith(".ogg")) {
                try (AssetFileDescriptor afd = assets.openFd(path)) {
                    register(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength()), OggInfo.read(assets.open(path)));
                }
            } else if (name.startsWith("Audio") || folder.startsWith("Audio")) {
                registerAssets(assets, path);
            }
        }
    }

    private void register(DataSource source, byte[] file) {
        OggInfo info = new OggInfo(file);
        durations.put(source, info.durationMillis);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, info.tags.get("TITLE"));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, info.tags.get("ARTIST"));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, info.tags.get("ALBUM"));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, info.tags.get("YEAR"));
    }

    /** The running instance of the intent's service, created on first use. */
    public Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                        .create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        return service;
    }

    /**
     * Robolectric's Instrumentation shadow, which keeps the intent of a bindService call among the
     * started ones; this one also notes it, so that idle() hands on started intents only.
     * robolectric.properties installs it.
     */
    @Implements(Instrumentation.class)
    public static class DeviceInstrumentation extends ShadowInstrumentation {
        private final List<Intent> bound = new ArrayList<>();

        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            boolean bindable = super.bindService(intent, connection, flags);
            if (bindable) {
                bound.add(intent);
            }
            return bindable;
        }
    }

    /**
     * Hands each started intent to its service, and runs the main thread's pending work, until
     * both are done. An IntentService does its work here, in order, rather than on a worker thread
     * of its own.
     */
    public void idle() {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            // Intent keeps Object's equals: this finds the very intent of a bindService call.
            if (((DeviceInstrumentation) Shadow.extract(ShadowInstrumentation.getInstrumentation())).bound.remove(intent)) {
                continue;
            }
            Service service = service(intent);
            if (service instanceof IntentService) {
                handle(service, intent);
            } else {
                service.onStartCommand(intent, 0, 0);
            }
        }
    }

    private static void handle(Service service, Intent intent) {
        try {
            Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Idles until the condition holds, giving background work (network, tasks) up to 10 s. */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        for (idle(); !condition.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
