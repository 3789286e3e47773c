// Stands in for the native library libplayer: FFmpegUtil's probing and frame extraction, done by ffprobe/ffmpeg.
package com.jalnerel.onecut.shadows.nativelib;

import com.jalnerel.onecut.nativelib.FFmpegUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(FFmpegUtil.class)
public class ShadowFFmpegUtil {
    private static final int PNG = 1;

    @RealObject
    private FFmpegUtil realUtil;
    private final AtomicLong lastParser = new AtomicLong();
    private final Map<Long, Parser> parsers = new ConcurrentHashMap<>();

    private static final class Parser {
        String source, outputDir, pattern;
        int width, height, format;
        long start, end, interval;
        boolean accurate;
        volatile boolean cancelled;
    }

    @Implementation
    protected byte[] getVideoFirstFrame(String filePath, int maxW, int maxH) {
        return FfmpegTool.frame(filePath, maxW, maxH);
    }

    @Implementation
    protected int[] getVideoSize(String filePath) {
        return FfmpegTool.size(filePath);
    }

    @Implementation
    protected long getVideoDuration(String filePath) {
        return FfmpegTool.durationMs(FfmpegTool.info(filePath), "video");
    }

    @Implementation
    protected long getAudioDuration(String filePath) {
        return FfmpegTool.durationMs(FfmpegTool.info(filePath), "audio");
    }

    /**
     * Arrays handed out here are plain Java arrays: nothing to free.
     */
    @Implementation
    protected void releaseLongArray(long[] pointer) {
    }

    @Implementation
    protected void releaseByteArray(byte[] pointer) {
    }

    /**
     * @return parser id, -2 when the source is not a file, -22 for a non-positive interval
     */
    @Implementation
    protected long createPictureParser(String sourceFile, String outputDir, String fileNamePattern,
                                       int width, int height, int pictureFormat,
                                       long startTime, long endTime, long interval, int sameFile) {
        if (!new File(sourceFile).isFile()) return -2;
        if (interval <= 0) return -22;
        Parser p = new Parser();
        p.source = sourceFile;
        p.outputDir = outputDir;
        p.pattern = fileNamePattern == null ? "" : fileNamePattern;
        p.width = width;
        p.height = height;
        p.format = pictureFormat;
        p.start = startTime;
        p.end = endTime;
        p.interval = interval;
        p.accurate = sameFile != 0;
        long id = lastParser.incrementAndGet();
        parsers.put(id, p);
        return id;
    }

    /**
     * Writes one picture every interval from start until end or the end of the video, on a worker
     * thread; each is reported to onDecodeVideoProgress (1-based), then onDecodeVideoEnd once
     * (0 done, 1 cancelled, -1 ffmpeg failed).
     */
    @Implementation
    protected int startParsePicture(long pointer) {
        Parser p = parsers.get(pointer);
        if (p == null) return -1;
        new Thread(() -> {
            int result = 0;
            new File(p.outputDir).mkdirs();
            for (long t = p.start, index = 1; t < p.end && !p.cancelled; t += p.interval, index++) {
                File out = new File(p.outputDir, p.pattern + index + (p.format == PNG ? ".png" : ".jpg"));
                List<String> cmd = new ArrayList<>(Arrays.asList(FfmpegTool.FFMPEG, "-v", "error", "-y"));
                // Seeking after -i decodes up to the exact time; before -i it starts from a key frame.
                cmd.addAll(p.accurate ? Arrays.asList("-i", p.source, "-ss", FfmpegTool.seconds(t)) : Arrays.asList("-ss", FfmpegTool.seconds(t), "-i", p.source));
                cmd.addAll(Arrays.asList("-frames:v", "1", "-q:v", "2"));
                if (p.width > 0 && p.height > 0) {
                    cmd.addAll(Arrays.asList("-vf", "scale=" + p.width + ":" + p.height
                            + ":force_original_aspect_ratio=increase,crop=" + p.width + ":" + p.height));
                }
                cmd.add(out.getPath());
                if (FfmpegTool.run(cmd.toArray(new String[0])) == null) {
                    result = -1;
                    break;
                }
                if (!out.isFile()) break; // past the end of the video
                ReflectionHelpers.callInstanceMethod(realUtil, "onDecodeVideoProgress", ClassParameter.from(long.class, pointer),
                        ClassParameter.from(int.class, (int) index), ClassParameter.from(String.class, out.getPath()));
            }
            parsers.remove(pointer);
            ReflectionHelpers.callInstanceMethod(realUtil, "onDecodeVideoEnd", ClassParameter.from(long.class, pointer),
                    ClassParameter.from(int.class, p.cancelled ? 1 : result));
        }).start();
        return 0;
    }

    @Implementation
    protected void cancelParsePicture(long pointer) {
        Parser p = parsers.get(pointer);
        if (p != null) p.cancelled = true;
    }
}
