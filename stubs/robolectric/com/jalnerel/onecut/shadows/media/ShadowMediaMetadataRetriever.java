// Stands in for the platform's media metadata reader (android.media.MediaMetadataRetriever): the duration
// of a file, read by Debian's ffprobe. It replaces Robolectric's own shadow, which answers only what a test registers.
package com.jalnerel.onecut.shadows.media;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {
    private String path;

    @Implementation
    protected void setDataSource(String path) {
        this.path = path;
    }

    /**
     * The duration in ms as the platform gives it; null for other keys and for what ffprobe can't read.
     */
    @Implementation
    protected String extractMetadata(int keyCode) {
        if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION || path == null) return null;
        try {
            Process p = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "default=nw=1:nk=1", path).redirectInput(new File("/dev/null"))
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            return p.waitFor() == 0 ? String.valueOf(Math.round(Double.parseDouble(out) * 1000)) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
