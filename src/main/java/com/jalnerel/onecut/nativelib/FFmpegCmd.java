package com.jalnerel.onecut.nativelib;

import android.support.annotation.Keep;

/**
 * 执行ffmpeg命令行
 */
@Keep
public class FFmpegCmd {
    /**
     * Called by the engine on the main thread. onCmdExec comes once for every exec that returned 0.
     */
    public interface FFmpegListener {
        void onCmdExec(int result);

        void onProgress(float progress);
    }

    /**
     * One listener for the shared instance; the last one set gets the results of later commands.
     */
    private FFmpegListener mListener;

    FFmpegCmd() {

    }

    public void setOnCmdExecListener(FFmpegListener listener) {
        mListener = listener;
    }

    /**
     * 异步执行命令, 结果由{@link FFmpegListener#onCmdExec(int)}回调, 0 成功
     *
     * @param argv 完整的命令行, argv[0]为"ffmpeg"
     * @return 0 已开始执行, 否则为错误码
     */
    public native int exec(String[] argv, int duration);
}
