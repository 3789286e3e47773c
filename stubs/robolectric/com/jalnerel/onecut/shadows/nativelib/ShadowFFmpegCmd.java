// Stands in for the native library libplayer: FFmpegCmd's command runner, handing the command line to ffmpeg.
package com.jalnerel.onecut.shadows.nativelib;

import com.jalnerel.onecut.nativelib.FFmpegCmd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@Implements(FFmpegCmd.class)
public class ShadowFFmpegCmd {
    @RealObject
    private FFmpegCmd realCmd;

    /**
     * Runs argv (argv[0] names the program, as in ffmpeg's main) on a worker thread. Progress (ms
     * of output written) and then the exit code go on the main thread to the listener that was set
     * when exec was called.
     *
     * @return 0 started, -22 empty command, -1 ffmpeg could not be started
     */
    @Implementation
    protected int exec(String[] argv, int duration) {
        if (argv == null || argv.length == 0) return -22;
        FFmpegCmd.FFmpegListener listener = ReflectionHelpers.getField(realCmd, "mListener");
        String[] cmd = argv.clone();
        cmd[0] = FfmpegTool.FFMPEG;
        Process process;
        try {
            process = FfmpegTool.start(cmd);
        } catch (IOException e) {
            return -1;
        }
        new Thread(() -> {
            int result = FfmpegTool.waitFor(process, ms -> {
                if (listener != null) FfmpegTool.post(() -> listener.onProgress(ms));
            });
            if (listener != null) FfmpegTool.post(() -> listener.onCmdExec(result));
        }).start();
        return 0;
    }
}
