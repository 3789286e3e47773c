// Stands in for the native library libplayer: its decoding work, handed to Debian's ffmpeg and ffprobe.
package com.jalnerel.onecut.shadows.nativelib;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FfmpegTool {
    static final String FFMPEG = "/usr/bin/ffmpeg";
    static final String FFPROBE = "/usr/bin/ffprobe";
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(\\.\\d+)?)");

    private FfmpegTool() {
    }

    /**
     * Starts a command with no input and its output dropped; its stderr is left to read.
     */
    static Process start(String... cmd) throws IOException {
        return new ProcessBuilder(cmd).redirectInput(new File("/dev/null"))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    /**
     * The command's stdout, or null when it could not run or exited non-zero.
     */
    static byte[] run(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectInput(new File("/dev/null"))
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] out = p.getInputStream().readAllBytes();
            return p.waitFor() == 0 ? out : null;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    /**
     * Waits for an ffmpeg process, handing each time= of its stats line to progress (ms).
     *
     * @return its exit code, -1 when interrupted or unreadable
     */
    static int waitFor(Process p, LongConsumer progress) {
        try (Reader r = new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8)) {
            StringBuilder line = new StringBuilder();
            for (int c; (c = r.read()) >= 0; ) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                Matcher m = TIME.matcher(line);
                if (m.find()) {
                    progress.accept(Math.round((Long.parseLong(m.group(1)) * 3600
                            + Long.parseLong(m.group(2)) * 60 + Double.parseDouble(m.group(3))) * 1000));
                }
                line.setLength(0);
            }
            return p.waitFor();
        } catch (IOException | InterruptedException e) {
            p.destroy();
            return -1;
        }
    }

    /**
     * ffprobe's entries for the file, keyed as its flat writer names them
     * (streams.stream.0.codec_type, format.duration, ...); empty when it can't be read.
     */
    public static Map<String, String> probe(String path, String entries) {
        Map<String, String> values = new HashMap<>();
        byte[] out = path == null ? null : run(FFPROBE, "-v", "error", "-show_entries", entries, "-of", "flat", path);
        if (out != null) {
            for (String line : new String(out, StandardCharsets.UTF_8).split("\n")) {
                int eq = line.indexOf('=');
                if (eq > 0) values.put(line.substring(0, eq), line.substring(eq + 1).replace("\"", ""));
            }
        }
        return values;
    }

    static Map<String, String> info(String path) {
        return probe(path, "stream=codec_type,duration:format=duration");
    }

    /**
     * Index of the first stream of the type ("video", "audio") in probe values, -1 if none.
     */
    static int stream(Map<String, String> info, String type) {
        for (int i = 0; info.containsKey("streams.stream." + i + ".codec_type"); i++) {
            if (type.equals(info.get("streams.stream." + i + ".codec_type"))) return i;
        }
        return -1;
    }

    /**
     * Duration in ms of the first stream of the type (the file's when the stream has none),
     * -1 without such a stream.
     */
    static long durationMs(Map<String, String> info, String type) {
        int i = stream(info, type);
        if (i < 0) return -1;
        String d = info.get("streams.stream." + i + ".duration");
        try {
            return Math.round(Double.parseDouble(d == null || d.equals("N/A") ? info.get("format.duration") : d) * 1000);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Display size {width, height} of the first video stream (turned by its rotation), null if none.
     */
    static int[] size(String path) {
        Map<String, String> info = probe(path, "stream=codec_type,width,height:stream_tags=rotate:stream_side_data=rotation");
        int i = stream(info, "video");
        if (i < 0) return null;
        String prefix = "streams.stream." + i + ".";
        int w = Integer.parseInt(info.get(prefix + "width"));
        int h = Integer.parseInt(info.get(prefix + "height"));
        for (Map.Entry<String, String> e : info.entrySet()) {
            if (e.getKey().startsWith(prefix) && e.getKey().matches(".*\\.rotat(e|ion)")
                    && Math.abs(Integer.parseInt(e.getValue())) % 180 == 90) {
                return new int[]{h, w};
            }
        }
        return new int[]{w, h};
    }

    /**
     * The first frame scaled down to fit maxW x maxH (0 = no bound): width and height as two
     * big-endian ints, then w*h*4 bytes A,R,G,B; null when it can't be decoded.
     */
    public static byte[] frame(String path, int maxW, int maxH) {
        int[] size = size(path);
        if (size == null) return null;
        double scale = Math.min(1, Math.min(maxW > 0 ? (double) maxW / size[0] : 1, maxH > 0 ? (double) maxH / size[1] : 1));
        int w = Math.max(1, (int) Math.round(size[0] * scale));
        int h = Math.max(1, (int) Math.round(size[1] * scale));
        byte[] pixels = run(FFMPEG, "-v", "error", "-i", path, "-frames:v", "1", "-vf", "scale=" + w + ":" + h,
                "-f", "rawvideo", "-pix_fmt", "argb", "-");
        if (pixels == null || pixels.length != w * h * 4) return null;
        return ByteBuffer.allocate(8 + pixels.length).putInt(w).putInt(h).put(pixels).array();
    }

    /**
     * A frame laid out as {@link #frame} gives it, as a bitmap.
     */
    public static Bitmap bitmap(byte[] frame) {
        if (frame == null) return null;
        ByteBuffer buffer = ByteBuffer.wrap(frame);
        int w = buffer.getInt(), h = buffer.getInt();
        int[] argb = new int[w * h];
        buffer.asIntBuffer().get(argb);
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    static String seconds(long ms) {
        return String.format(java.util.Locale.ROOT, "%.3f", ms / 1000.0);
    }

    /**
     * The engine's callbacks arrive on the main thread.
     */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
