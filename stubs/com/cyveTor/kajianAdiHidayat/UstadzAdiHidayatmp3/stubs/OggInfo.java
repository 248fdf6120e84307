// Part of the stand-ins for the device's media framework (see Device): reads what a device's
// decoder would report of an Ogg Vorbis file, its tags and its length. It is part of no app.
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The Vorbis comments (keys upper-cased) and the duration of an Ogg Vorbis file. */
public final class OggInfo {
    public final Map<String, String> tags = new HashMap<>();
    public final int durationMillis;

    public OggInfo(byte[] file) {
        ByteBuffer buffer = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        int identification = indexOf(file, "\u0001vorbis", 0);
        long sampleRate = buffer.getInt(identification + 12) & 0xffffffffL;
        int comments = indexOf(file, "\u0003vorbis", identification);
        int at = comments + 7;
        at += 4 + buffer.getInt(at);
        int count = buffer.getInt(at);
        at += 4;
        for (int i = 0; i < count; i++) {
            int length = buffer.getInt(at);
            String comment = new String(file, at + 4, length, StandardCharsets.UTF_8);
            int equals = comment.indexOf('=');
            tags.put(comment.substring(0, equals).toUpperCase(Locale.ROOT), comment.substring(equals + 1));
            at += 4 + length;
        }
        int lastPage = file.length;
        do {
            lastPage = lastIndexOf(file, "OggS", lastPage - 1);
        } while (buffer.getLong(lastPage + 6) < 0);
        durationMillis = (int) (buffer.getLong(lastPage + 6) * 1000 / sampleRate);
    }

    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    private static int indexOf(byte[] data, String text, int from) {
        byte[] pattern = text.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = from; i <= data.length - pattern.length; i++) {
            if (matches(data, pattern, i)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Not an Ogg Vorbis file");
    }

    private static int lastIndexOf(byte[] data, String text, int from) {
        byte[] pattern = text.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = Math.min(from, data.length - pattern.length); i >= 0; i--) {
            if (matches(data, pattern, i)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Not an Ogg file");
    }

    private static boolean matches(byte[] data, byte[] pattern, int at) {
        for (int j = 0; j < pattern.length; j++) {
            if (data[at + j] != pattern[j]) {
                return false;
            }
        }
        return true;
    }
}
