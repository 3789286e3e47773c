// Stands in for the platform's media metadata reader (android.media.MediaMetadataRetriever): the duration
// of a file, read by Debian's ffprobe. It replaces Robolectric's own shadow, which answers only what a test registers.
package com.jalnerel.onecut.shadows.media;

import android.media.MediaMetadataRetriever;

import com.jalnerel.onecut.shadows.nativelib.Ff;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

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
        if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION) return null;
        try {
            return String.valueOf(Math.round(Double.parseDouble(Ff.probe(path, "format=duration").get("format.duration")) * 1000));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
