// Stands in for the platform's media metadata reader (android.media.MediaMetadataRetriever): the duration
// of a file, read by Debian's ffprobe, and a frame of it, decoded by ffmpeg. It replaces Robolectric's own shadow, which answers only what a test registers.
package com.jalnerel.onecut.shadows.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.jalnerel.onecut.shadows.nativelib.FfmpegTool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {
    private String path;

    @Implementation
    protected void setDataSource(String path) {
        this.path = path;
    }

    /**
     * The descriptor's bytes from the offset, at most length of them, become the source (a temporary file);
     * the descriptor stays open and its position unchanged, as the caller owns it.
     */
    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        File copy = File.createTempFile("retriever", null);
        copy.deleteOnExit();
        FileChannel in = new FileInputStream(fd).getChannel();
        try (FileChannel out = new FileOutputStream(copy).getChannel()) {
            long end = offset + Math.min(length, in.size() - offset);
            for (long at = offset; at < end; ) at += in.transferTo(at, end - at, out);
        }
        path = copy.getPath();
    }

    /**
     * The source's first frame at its own size (the time and option are not used: its callers here ask for
     * any frame); null when ffmpeg can't decode one.
     */
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        return FfmpegTool.bitmap(FfmpegTool.frame(path, 0, 0));
    }

    /**
     * The duration in ms as the platform gives it; null for other keys and for what ffprobe can't read.
     */
    @Implementation
    protected String extractMetadata(int keyCode) {
        if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION) return null;
        try {
            return String.valueOf(Math.round(Double.parseDouble(FfmpegTool.probe(path, "format=duration").get("format.duration")) * 1000));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
