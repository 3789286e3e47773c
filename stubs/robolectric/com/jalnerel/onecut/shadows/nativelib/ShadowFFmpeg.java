// Stands in for the native library libplayer: FFmpeg's native crash handler.
package com.jalnerel.onecut.shadows.nativelib;

import com.jalnerel.onecut.nativelib.FFmpeg;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(FFmpeg.class)
public class ShadowFFmpeg {
    /**
     * Java code can't crash natively, so there is nothing to catch; the dump folder is made ready.
     */
    @Implementation
    protected static void registerCrashHandler(String nativeLogDir) {
        new File(nativeLogDir).mkdirs();
    }
}
