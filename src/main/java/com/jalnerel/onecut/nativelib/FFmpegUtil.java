/*
 * Wraps native media routines so that preview frames come back as Bitmaps and frame-extraction
 * jobs report back to Java listeners. A preview call returns one byte buffer: an 8-byte big-endian
 * width and height header, then 4 bytes per pixel in A, R, G, B order. byteArray2Bitmap unpacks
 * that buffer and releases it to native code. decodeVideoToPictures creates a native parser, files
 * the listener under the parser's pointer, and then starts the parser. Native code calls
 * onDecodeVideoProgress and onDecodeVideoEnd with that pointer, and the end callback drops the
 * entry. Both listener maps are guarded by one shared monitor.
 */
package com.jalnerel.onecut.nativelib;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.util.LongSparseArray;

/**
 * FFmpeg 万能工具类
 */
@Keep
public class FFmpegUtil {
    /**
     * Callbacks for one extraction job. They run on the main thread or on the native caller's
     * thread, depending on the uiCallback flag given to decodeVideoToPictures.
     */
    public interface DecodeListener {
        void onDecodeProgress(int current, String message);

        void onDecodeEnd(int result);
    }

    public enum PictureFormat {
        PNG(1),
        JPEG(2);
        /**
         * Integer handed to createPictureParser as its pictureFormat argument.
         */
        int code;

        PictureFormat(int code) {
            this.code = code;
        }

    }

    /**
     * Listeners are keyed by decoder pointer. Entries in the ForUI map are posted to the main
     * thread. Entries in the other map are called on whichever thread the native callback arrives
     * on. Both maps are accessed only while holding mDecodeListener's monitor.
     */
    private final LongSparseArray<DecodeListener> mDecodeListenerForUI = new LongSparseArray<>();
    private final LongSparseArray<DecodeListener> mDecodeListener = new LongSparseArray<>();

    /**
     * Bound to the main looper, so runnables posted from native callback threads run on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    FFmpegUtil() {

    }

    /**
     * 获取视频预览图片
     *
     * @param filePath 视频路径
     * @return 图片
     */
    public Bitmap getVideoPreviewFrame(String filePath) {
        // Passes 0 for both size limits. byteArray2Bitmap returns null when the native call yields
        // null.
        return byteArray2Bitmap(getVideoFirstFrame(filePath, 0, 0));
    }

    /**
     * 获取视频指定大小的预览图片
     *
     * @param filePath 视频路径
     * @param maxW     最大宽度
     * @param maxH     最大高度
     * @return 图片
     */
    public Bitmap getVideoPreviewFrame(String filePath, int maxW, int maxH) {
        return byteArray2Bitmap(getVideoFirstFrame(filePath, maxW, maxH));
    }

    /**
     * Decodes a native frame buffer and always releases it afterwards, even when the pixel
     * conversion yields null.
     */
    Bitmap byteArray2Bitmap(byte[] data) {
        if (data == null) {
            return null;
        }
        // Big-endian read of the header. For example, bytes 00 00 01 40 give a width of 320.
        int width = (data[0] & 0xff) << 24
                | (data[1] & 0xff) << 16
                | (data[2] & 0xff) << 8
                | (data[3] & 0xff);
        int height = (data[4] & 0xff) << 24
                | (data[5] & 0xff) << 16
                | (data[6] & 0xff) << 8
                | (data[7] & 0xff);

        // Pixel bytes start after the 8-byte header.
        int[] pixels = convertRGBToARGB(data, 8);

        Bitmap bmp = null;
        if (pixels != null) {
            bmp = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }
        // The buffer came from native code, so it is returned there only after the Bitmap has
        // copied the pixels out.
        FFmpeg.getUtils2().releaseByteArray(data);
        return bmp;
    }

    /**
     * Packs each group of 4 bytes, starting at loff, into one ARGB int, with the first byte as
     * alpha. It returns null only when the array is shorter than loff.
     */
    private static int[] convertRGBToARGB(byte[] rgb, int loff) {
        int length = rgb.length - loff;
        if (length < 0) {
            return null;
        }
        // A tail of 1 to 3 bytes still gets its own int. For example, 10 pixel bytes give size 2,
        // leftover 2, and an array of 3 ints.
        int leftover = length % 4;
        boolean unalignedTail = leftover != 0;
        int size = length / 4;
        int[] argb = new int[unalignedTail ? size + 1 : size];
        int i, r, g, b, a;

        if (unalignedTail) {
            for (i = 0; i < size; i++) {
                int offset = i * 4;
                a = (convertByteToInt(rgb[offset + loff]));
                r = (convertByteToInt(rgb[offset + 1 + loff]));
                g = (convertByteToInt(rgb[offset + 2 + loff]));
                b = (convertByteToInt(rgb[offset + 3 + loff]));
                argb[i] = a << 24 | r << 16 | g << 8 | b;
            }
            // The tail bytes fill alpha first, then red, then green, and any missing channels stay
            // 0. With leftover 2, the last int takes bytes 8 and 9 as A and R.
            if (leftover == 1) {
                a = (convertByteToInt(rgb[length - 1 + loff]));
                r = (0);
                g = (0);
                b = (0);
            } else if (leftover == 2) {
                a = (convertByteToInt(rgb[length - 2 + loff]));
                r = (convertByteToInt(rgb[length - 1 + loff]));
                g = (0);
                b = (0);
            } else {// 3
                a = (convertByteToInt(rgb[length - 3 + loff]));
                r = (convertByteToInt(rgb[length - 2 + loff]));
                g = (convertByteToInt(rgb[length - 1 + loff]));
                b = (0);
            }
            argb[size] = r << 16 | a << 24 | g << 8 | b;
        } else {
            for (i = 0; i < size; i++) {
                int offset = i * 4;
                a = (convertByteToInt(rgb[offset + loff]));
                r = (convertByteToInt(rgb[offset + 1 + loff]));
                g = (convertByteToInt(rgb[offset + 2 + loff]));
                b = (convertByteToInt(rgb[offset + 3 + loff]));
                argb[i] = a << 24 | r << 16 | g << 8 | b;
            }
        }

        return argb;
    }

    /**
     * Flattens a Bitmap into 4 bytes per pixel (A, R, G, B), row by row, without the width and
     * height header that byteArray2Bitmap reads.
     */
    byte[] bitmap2byteArray(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, bitmap.getWidth(), h);
        byte[] rgb = new byte[pixels.length * 4];
        int index = 0;
        for (int p : pixels) {
            // The arithmetic shift leaves sign bits above bit 7, and the byte cast drops them. For
            // example, 0x80FF0000 gives an alpha byte of 0x80.
            rgb[index++] = (byte) ((p & 0xff000000) >> 24);// A
            rgb[index++] = (byte) ((p & 0xff0000) >> 16);// R
            rgb[index++] = (byte) ((p & 0xff00) >> 8);// G
            rgb[index++] = (byte) ((p & 0xff));// B
        }
        return rgb;
    }

    /**
     * Returns the unsigned value 0 to 255 of a byte. For example, byte -1 (0xFF) becomes 15*16+15
     * = 255.
     */
    private static int convertByteToInt(byte data) {
        return ((data & 0xf0) >> 4) * 16 + (data & 0x0f);
    }

    /**
     * 解码视频帧
     *
     * @param sourceFile      视频文件路径
     * @param outputDir       图片的输出路径
     * @param fileNamePattern 图片文件的命名模式
     * @param width           图片宽
     * @param height          图片高
     * @param PictureFormat   输出文件的格式
     * @param startTime       开始抽帧的时间
     * @param endTime         结束抽帧的时间
     * @param interval        每隔多少时间采样一次
     * @param listener        解码进度回调
     * @param uiCallback      {@literal listener}是否回调UI线程
     * @return 解码器对象指针
     */
    public long decodeVideoToPictures(String sourceFile, String outputDir, String fileNamePattern,
                                      int width, int height, PictureFormat PictureFormat,
                                      long startTime, long endTime, long interval,
                                      boolean accurate,
                                      DecodeListener listener, boolean uiCallback) {
        // A negative pointer is returned to the caller unchanged as an error code. The accurate
        // flag is passed as 1 or 0.
        long pointer = createPictureParser(sourceFile, outputDir, fileNamePattern, width, height, PictureFormat.code,
                startTime, endTime, interval, accurate ? 1 : 0);
        if (pointer < 0) {
            return pointer;
        }
        // The listener is filed before the parser starts, so callbacks fired as soon as it starts
        // can find it.
        synchronized (mDecodeListener) {
            if (listener != null) {
                if (uiCallback) {
                    mDecodeListenerForUI.put(pointer, listener);
                } else {
                    mDecodeListener.put(pointer, listener);
                }
            }
        }
        // A negative status means the job never ran, so the listener entry is taken back out and
        // the status is returned in place of a pointer.
        int status = startParsePicture(pointer);
        if (status < 0) {
            synchronized (mDecodeListener) {
                if (listener != null) {
                    if (uiCallback) {
                        mDecodeListenerForUI.remove(pointer);
                    } else {
                        mDecodeListener.remove(pointer);
                    }
                }
            }
            return status;
        }

        return pointer;
    }

    /**
     * 取消解码
     *
     * @param pointer 解码器对象指针
     */
    public void cancelPictureDecode(long pointer) {
        // The entries are removed before the native cancel, so callbacks that look up this pointer
        // afterwards find no listener. Runnables already posted to the main thread still run.
        synchronized (mDecodeListener) {
            mDecodeListenerForUI.remove(pointer);
            mDecodeListener.remove(pointer);
        }
        cancelParsePicture(pointer);
    }

    /**
     * 视频解码进度回调
     */
    void onDecodeVideoProgress(long pointer, final int progress, final String path) {
        DecodeListener listener;
        DecodeListener backgroundListener;
        // Both listeners are read under the lock, but they are invoked outside it, so listener
        // code never holds the monitor.
        synchronized (mDecodeListener) {
            listener = mDecodeListenerForUI.get(pointer);
            backgroundListener = mDecodeListener.get(pointer);
        }
        // A UI listener takes precedence. The background listener is used only when no UI listener
        // is filed for this pointer.
        if (listener != null) {
            mHandler.post(() -> listener.onDecodeProgress(progress, path));
        } else {
            if (backgroundListener != null) {
                backgroundListener.onDecodeProgress(progress, path);
            }
        }
    }

    /**
     * 视频解码结束回调
     */
    void onDecodeVideoEnd(long pointer, int result) {
        DecodeListener listener;
        DecodeListener backgroundListener;
        // The end callback also removes the entries, so later callbacks for this pointer reach no
        // listener.
        synchronized (mDecodeListener) {
            listener = mDecodeListenerForUI.get(pointer);
            backgroundListener = mDecodeListener.get(pointer);
            mDecodeListenerForUI.remove(pointer);
            mDecodeListener.remove(pointer);
        }
        if (listener != null) {
            mHandler.post(() -> listener.onDecodeEnd(result));
        } else {
            if (backgroundListener != null) {
                backgroundListener.onDecodeEnd(result);
            }
        }
    }

    /**
     * 获取视频预览图
     *
     * @param filePath 视频路径
     * @param maxW     最大宽度
     * @param maxH     最大高度
     * @return 图片数据的字节数组
     */
    private native byte[] getVideoFirstFrame(String filePath, int maxW, int maxH);

    /**
     * 获取视频尺寸
     *
     * @param filePath 视频文件路径
     */
    public native int[] getVideoSize(String filePath);

    /**
     * 获取视频时长
     *
     * @param filePath 视频文件路径
     */
    public native long getVideoDuration(String filePath);

    /**
     * 获取音频时长
     *
     * @param filePath 音频文件路径
     */
    public native long getAudioDuration(String filePath);

    /**
     * 释放native层返回的long数组
     */
    public native void releaseLongArray(long[] pointer);

    /**
     * 释放native层返回的byte数组
     */
    public native void releaseByteArray(byte[] pointer);


    /**
     * 创建解码器
     *
     * @param sourceFile      源文件
     * @param outputDir       输出路径
     * @param fileNamePattern 文件命名
     * @param width           输出文件宽度
     * @param height          输出文件高度
     * @param pictureFormat   输出文件格式
     * @param startTime       开始抽帧时间
     * @param endTime         结束抽帧时间
     * @param interval        间隔抽帧的时间
     * @return 解码器指针
     */
    private native long createPictureParser(String sourceFile,
                                            String outputDir,
                                            String fileNamePattern,
                                            int width,
                                            int height,
                                            int pictureFormat,
                                            long startTime,
                                            long endTime,
                                            long interval,
                                            int sameFile);

    /**
     * Decodes the pointer's job. A negative result is treated as a failure to start.
     */
    private native int startParsePicture(long pointer);

    private native void cancelParsePicture(long pointer);

}
