package com.ixdavan.gnsdk;

import java.nio.ByteBuffer;

/**
 * An audio source: it is opened, reports its format and hands out its PCM data.
 */
public interface IGnAudioSource {

    /**
     * Opens the source.
     * @return 0 on success, nonzero when the source can't be opened.
     */
    long sourceInit();

    /**
     * Closes the source.
     */
    void sourceClose();

    /**
     * Sample rate in Hz, such as 44100. With the next two, the tests expect 0 after a failed
     * sourceInit().
     */
    long samplesPerSecond();

    long sampleSizeInBits();

    long numberOfChannels();

    /**
     * Copies at most maxSize bytes of PCM data into destination.
     * @return The number of bytes copied, 0 at the end of the data.
     */
    long getData(ByteBuffer destination, long maxSize);
}
