/*
 * Supplies decoded audio and its format (sample rate, sample size, channel count) from a file
 * chosen by its extension. WAV files are opened by a native library through a handle kept in cPtr.
 * MP3 and AAC-family files use the inner Decoder, which runs the Android MediaExtractor and
 * MediaCodec. sourceInit must run first, because its result decides which of the two paths later
 * calls take. getData is then called repeatedly to pull PCM bytes, and sourceClose releases the
 * native handle or the decoder. A static block loads the native library when the class is loaded.
 */
package com.ixdavan.gnsdk;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Handles processing of audio files.
 * <p>
 * GnAudioFile is an implementation of IGnAudioSource that
 * supports .wav, .mp3, and .aac audio file formats.
 * For Android 4.1 (SDK 16) or later, GnAudioFile uses the Android
 * MediaExtractor and MediaCodec classes to process audio.
 *
 * Notes
 * ------------------------------
 * This class provides an interface to the Android MediaExtractor and
 * MediaCodec APIs. For more information, see the Google developer reference material at:
 * https://developer.android.com/reference/index.html
 */
public class GnAudioFile implements IGnAudioSource {

    /**
     * Source kinds picked from the file extension; SRC_UNKNOWN marks a file that sourceInit
     * rejects with error 1.
     */
    private enum GnFileType {
        SRC_UNKNOWN,
        SRC_WAV,
        SRC_MP3,
        SRC_AAC,
    }

    /**
     * Extensions are stored lowercase with the leading dot, because getFileType compares them
     * against the lowercased text from the last '.' onward.
     */
    private static List<String> mp3TypeExtenstions = Arrays.asList(".mp3");
    private static List<String> aacTypeExtenstions = Arrays.asList(".mp4", ".m4a", ".3gp", ".3gpp", ".3gpp2", ".3g2");
    private static List<String> wavTypeExtenstions = Arrays.asList(".wav");
    private File file;
    /**
     * Native handle for an open WAV file; a nonzero value routes the metadata calls to the native
     * side, and sourceClose resets it to 0.
     */
    private long cPtr;
    /**
     * Native PCM buffer for the WAV path; its position records how far earlier getData calls have
     * read.
     */
    private ByteBuffer rawAudio;
    private Decoder decoder;
    /**
     * When true, Decoder.sourceInit first checks that a MediaPlayer accepts the file and aborts
     * decoding if it does not.
     */
    private boolean safeMode;


    /**
     * GnAudioFile constructor.
     * @param file The audio file instance.
     */
    public GnAudioFile(File file)
    {
        this.file = file;
        this.safeMode = true;
    }
    public GnAudioFile(File file, boolean safeMode)
    {
        this.file = file;
        this.safeMode = safeMode;
    }


    /**
     * Returns 0 on success and nonzero on failure. A WAV file gets a native handle; MP3 and AAC
     * get a Decoder whose own init result is returned.
     */
    public long sourceInit()
    {
        long err = 0;
        GnFileType type = getFileType(file.getAbsolutePath());
        if (type == GnFileType.SRC_UNKNOWN){
            err = 1;
        } else if (type == GnFileType.SRC_WAV) {
            cPtr = audioFileOpen(file.getAbsolutePath(), typeToNativeInt(type));
        } else if (Build.VERSION.SDK_INT >= 16) {
            decoder = new Decoder();
            return decoder.sourceInit(file);
        }
        return err;
    }

    public void sourceClose()
    {
        if (cPtr != 0) {
            audioFileClose(cPtr);
            cPtr = 0;
        } else if (decoder != null ) {
            decoder.close();
        }
    }

    public long samplesPerSecond()
    {
        long sampleRate = 0;
        if (cPtr != 0) {
            sampleRate = audioFileGetSampleRate(cPtr);
        } else if (decoder != null && decoder.initError == 0) {
            sampleRate = decoder.samplesPerSecond();
        }
        return sampleRate;
    }

    public long sampleSizeInBits()
    {
        long bits = 0;
        if (cPtr != 0) {
            bits = audioFileGetSampleSize(cPtr);
        } else if (decoder != null && decoder.initError == 0 ) {
            bits = decoder.sampleSizeInBits();
        }
        return bits;
    }

    public long numberOfChannels()
    {
        long channels = 0;
        if (cPtr != 0) {
            channels = audioFileGetNumChannels(cPtr);
        } else if (decoder != null && decoder.initError == 0) {
            channels = decoder.numberOfChannels();
        }
        return channels;
    }

    /**
     * The decoder path is tried before the native path. An exception thrown while decoding leaves
     * the result at 0.
     */
    public long getData(ByteBuffer destination, long maxSize)
    {
        long totalBytes = 0;
        if (decoder != null && decoder.initError == 0) {
            try {
                totalBytes = decoder.getData(destination, maxSize);
            } catch (Exception e) {
            }
        } else if (cPtr != 0) {
            // The native path always writes from the start of destination, discarding whatever
            // position the caller left there.
            destination.position(0);
            if (rawAudio == null) {
                rawAudio = audioFileGetRawAudio(cPtr);
            }
            if (rawAudio != null) {
                int startPos = rawAudio.position();
                int length = rawAudio.limit();
                // Clamps the read to maxSize by lowering the limit for the copy. For example, with
                // position 0, limit 10000 and maxSize 4096, 4096 bytes are copied and the limit
                // goes back to 10000, so the next call starts at 4096.
                if (maxSize < (length - startPos)) {
                    rawAudio.limit((int) maxSize + startPos);
                }
                destination.put(rawAudio);
                totalBytes = rawAudio.position() - startPos;
                rawAudio.limit(length);
                // Once fully read, the buffer is dropped, so a later call asks the native side for
                // raw audio again.
                if (!rawAudio.hasRemaining()) {
                    rawAudio = null;
                }
            }
        }
        return totalBytes;
    }

    /**
     * Returns the name of the audio file.
     * @return The file name.
     */
    public String filename()
    {
        return file.getAbsolutePath();
    }

    /**
     * Releases the source when the object is collected, ignoring any Throwable raised while doing
     * so.
     */
    public void finalize()
    {
        try {
            super.finalize();
            sourceClose();
        } catch (Throwable e) {
        }
    }

    public static boolean isFileFormatSupported(String filePath)
    {
        return getFileType(filePath) != GnFileType.SRC_UNKNOWN;
    }

    /**
     * Maps only WAV to native type 1; every other kind becomes 0.
     */
    private int typeToNativeInt(GnFileType type)
    {
        int nativeType = 0;
        switch (type) {
            case SRC_WAV:
                //SOURCE_TYPE_WAV
                nativeType = 1;
                break;
            default:
                break;
        }
        return nativeType;
    }

    /**
     * Takes the text from the last '.' and lowercases it with Locale.US so the match does not
     * depend on the device locale. For example, "/sdcard/Song.MP3" gives ".mp3", which is SRC_MP3
     * on SDK 16 or later. A path such as "/a.b/c" gives ".b/c", which stays SRC_UNKNOWN.
     */
    private static GnFileType getFileType(String filePath)
    {
        GnFileType type = GnFileType.SRC_UNKNOWN;
        if (filePath != null && filePath.length() > 0) {
                int index = filePath.lastIndexOf(".");
                if (index != -1) {
                    String fileExt = filePath.substring(index, filePath.length());
                    fileExt = fileExt.toLowerCase(Locale.US);
                    if (fileExt != null && fileExt.length() > 0) {
                        if (wavTypeExtenstions.contains(fileExt)) {
                            type = GnFileType.SRC_WAV;
                        } else if (Build.VERSION.SDK_INT >= 16) {
                            if (mp3TypeExtenstions.contains(fileExt)) {
                                type = GnFileType.SRC_MP3;
                            } else if (aacTypeExtenstions.contains(fileExt)) {
                                type = GnFileType.SRC_AAC;
                            }
                        } else {
                            type = GnFileType.SRC_UNKNOWN;
                        }
                    }
                }
        }
        return type;
    }

    @TargetApi(16)
    private static MediaCodecInfo selectCodec(String mimeType){
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)){
                    return codecInfo;
                }
            }
        }
        return null;
    }

    static {
        // The library name is extended with the product version cut at its last '.', when a
        // version is present. A load failure is only logged, so the class still loads.
        for (String libName :  new String [] {"gnmc_decoder"} ) {
            String version = GnManager.productVersion();
            if( version.length() != 0 ) {
                libName = libName + "." + version.substring(0, version.lastIndexOf("."));
            }
            try
            {
                System.loadLibrary(libName);
            } catch (UnsatisfiedLinkError ex) {
                Log.e("JNI", "WARNING: Could not load lib" + libName + ".so");
            }
        }
    }
    /**
     * Native WAV routines; each one after the open call takes the handle that audioFileOpen
     * returned.
     */
    private native long audioFileOpen(String filename, int filetype);
    private native int audioFileClose(long cPtr);
    private native int audioFileGetSampleRate(long cPtr);
    private native int audioFileGetSampleSize(long cPtr);
    private native int audioFileGetNumChannels(long cPtr);
    private native ByteBuffer audioFileGetRawAudio(long cPtr);

    /**
     * Decodes MP3 or AAC to PCM with MediaExtractor and MediaCodec, keeping decoded bytes that did
     * not fit in remainder for the next read.
     */
    class Decoder
    {
        MediaExtractor extractor;
        MediaCodec codec;

        ByteBuffer[] codecInputBuffers;
        ByteBuffer[] codecOutputBuffers;

        FileInputStream fileInputStream = null;
        MediaFormat fmt;
        /**
         * Decoded bytes not yet given to a caller; they are copied out before any new decoding.
         */
        ByteBuffer remainder;
        /**
         * Stays 1 until the codec has started, and every public query on the decoder path checks
         * it.
         */
        long initError = 1;

        Decoder() {
            fmt = null;
            remainder = null;
            extractor = null;
        }

        @TargetApi(16)
        long sourceInit(File file) {
            // setDataSource is only a probe; the player is released in finally whether or not it
            // succeeded.
            if (safeMode ) {
                MediaPlayer mp = null;
                try {
                    mp = new MediaPlayer();
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp.setDataSource(file.getAbsolutePath());
                } catch (Exception e) {
                    Log.e("GnAudioFile", "MediaPlayer could not be created from audio file " + file.getAbsolutePath() + ", \"" + e.getMessage() + "\"");
                    Log.e("GnAudioFile", "Decoding aborted");
                    return initError;
                } finally {
                    if (mp != null) {
                        mp.release();
                    }
                }
            }
            try {
                fileInputStream = new FileInputStream(file);
                extractor = new MediaExtractor();
                extractor.setDataSource(fileInputStream.getFD());
                fmt = extractor.getTrackFormat(0);
                // Only files with exactly one track are accepted; the format has already been read
                // from track 0.
                if (extractor.getTrackCount() != 1) {
                    throw new Exception();
                }
                String mime = fmt.getString(MediaFormat.KEY_MIME);
                // Only on SDK 16 is a matching decoder looked up before creating one, and setup
                // fails if none is found.
                if (Build.VERSION.SDK_INT == 16 && GnAudioFile.selectCodec(mime) == null) {
                    throw new Exception();
                }
                codec = MediaCodec.createDecoderByType(mime);
                codec.configure(fmt, null, null, 0);
                codec.start();

                codecInputBuffers  = codec.getInputBuffers();
                codecOutputBuffers = codec.getOutputBuffers();

                extractor.selectTrack(0);

                // Set before the probe read because getData returns 0 while initError is nonzero.
                initError = 0;
                // Decodes up to 1000 bytes so that an output format change can update fmt before
                // the sample rate or channel count is asked for. The probed bytes are kept in
                // remainder, so the caller still receives them.
                ByteBuffer probe = ByteBuffer.allocate(1000);
                long bytes = getData(probe, 1000);
                probe.position(0);
                probe.limit((int)bytes);
                if (remainder == null) {
                    remainder = probe;
                } else {
                    // If the probe left its own overflow in remainder, the probed bytes go first
                    // and the overflow follows, keeping stream order.
                    ByteBuffer merged = ByteBuffer.allocate((int)bytes + remainder.remaining());
                    merged.put(probe).put(remainder);
                    remainder = merged;
                    remainder.position(0);
                }

            } catch (Exception e) {
            }
            return initError;
        }

        @TargetApi(16)
        long samplesPerSecond() {
            if (fmt != null) {
                // Reads from fmt, which holds the track format or the codec output format once the
                // codec has reported a change.
                return fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            } else {
                return 0;
            }
        }

        @TargetApi(16)
        long numberOfChannels() {
            if (fmt != null) {
                return fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } else {
                return 0;
            }
        }
        long sampleSizeInBits()
        {
            // A fixed 16 whenever init succeeded; nothing here reads it from the format.
            return (initError == 0) ? 16 : 0;
        }

        @TargetApi(16)
        long getData(ByteBuffer destination, long maxSize) {
            if (initError != 0) { return 0; }
            long totalBytes = 0, length;
            boolean sawInputEOS = false, sawOutputEOS = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int count = 0;
            try {
                // consume any previously decoded output
                if (remainder != null) {
                    if (remainder.remaining() <= maxSize) {
                        length = remainder.remaining();
                        destination.put(remainder);
                        totalBytes += length;
                        remainder = null;
                    } else {
                        // The remainder is larger than the request: the limit is narrowed to copy
                        // exactly maxSize bytes, then restored. For example, 3000 pending bytes
                        // with maxSize 1000 copies 1000 and leaves 2000 for the next call.
                        int origLimit = remainder.limit();
                        remainder.limit(remainder.position() + (int) maxSize);
                        length = maxSize;
                        destination.put(remainder);
                        totalBytes += length;
                        remainder.limit(origLimit);
                    }
                    if ( totalBytes == maxSize ) {
                        return totalBytes;
                    }
                }
                // count limits the loop to 50 rounds without decoded output; each 5000 microsecond
                // dequeue timeout bounds a round, and any decoded output resets the count.
                while (!sawOutputEOS && count < 50 && totalBytes < maxSize) {
                    ++count;
                    // pull any encoded input and write it to the decoder
                    int inputBufIndex;
                    if (!sawInputEOS) {
                        inputBufIndex = codec.dequeueInputBuffer(5000);
                        if (inputBufIndex >= 0) {
                            ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                            int sampleSize = extractor.readSampleData(dstBuf, 0);
                            long presentationTimeUs = 0;
                            // A negative read means the extractor is out of samples; an empty
                            // buffer flagged END_OF_STREAM is queued so the codec flushes its last
                            // output.
                            if (sampleSize < 0) {
                                sawInputEOS = true;
                                sampleSize = 0;
                            } else {
                                presentationTimeUs = extractor.getSampleTime();
                            }
                            codec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                            if (!sawInputEOS) {
                                extractor.advance();
                            }
                        }
                    }
                    // pull decoded output bytes
                    int outputBufIndex = codec.dequeueOutputBuffer(info, 5000);
                    if (outputBufIndex >= 0) {
                        if (info.size > 0) {
                            count = 0; // we got some signal
                        }
                        ByteBuffer buf = codecOutputBuffers[outputBufIndex];
                        if (info.size > 0) {
                            // Output that does not fit in destination is split: the part that fits
                            // is copied, and the rest goes into a new remainder for the next call.
                            if (destination.remaining() >= info.size) {
                                buf.limit(info.size);
                                totalBytes += info.size;
                                destination.put(buf);
                            } else {
                                buf.limit(destination.remaining());
                                totalBytes += destination.remaining();
                                destination.put(buf);
                                buf.limit(info.size);
                                remainder = ByteBuffer.allocate(buf.remaining());
                                remainder.put(buf);
                                remainder.position(0);
                            }
                            // The buffer is cleared and handed back to the codec after its bytes
                            // have been copied out.
                            buf.clear();
                            codec.releaseOutputBuffer(outputBufIndex, false);
                        }
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            sawOutputEOS = true;
                        }
                    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // The cached output buffer array is refreshed so later indexes point at
                        // the codec's current buffers.
                        codecOutputBuffers = codec.getOutputBuffers();
                    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // Subsequent data will conform to the new format.
                        fmt = codec.getOutputFormat();
                    } else {
                        Log.d("Decoder", "dequeueOutputBuffer returned " + outputBufIndex);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // After any exception the call reports 0, even if some bytes were already written
                // to destination.
                totalBytes = 0;
            }
            return totalBytes;
        }

        @TargetApi(16)
        public void close() {
            if (codec != null) {
                codec.stop();
                codec.release();
            }
            if (extractor != null) {
                extractor.release();
            }
            try {
                if ( fileInputStream != null ) {
                    fileInputStream.close();
                }
            } catch (IOException ex) {
            }
        }
    }

}
