package com.ixdavan.gnsdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * The library's example: opens an audio file as a caller of an audio source does, and prints its
 * format and the number of PCM bytes that it hands out. Not part of the default test run:
 * mvn -q test -Dtest=GnAudioFileExample -Daudio=PATH
 */
@RunWith(RobolectricTestRunner.class)
public class GnAudioFileExample {

    @Test
    public void run()
    {
        // Without -Daudio the path is empty, which has no supported extension.
        IGnAudioSource source = new GnAudioFile(new File(System.getProperty("audio", "")));
        long error = source.sourceInit();
        if (error != 0) {
            System.out.println("sourceInit() returned error " + error);
            return;
        }
        System.out.println("sample rate: " + source.samplesPerSecond() + " Hz");
        System.out.println("sample size: " + source.sampleSizeInBits() + " bits");
        System.out.println("channels:    " + source.numberOfChannels());
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        long total = 0, bytes;
        // getData copies at most the capacity and returns 0 at the end, which ends the loop.
        while ((bytes = source.getData(buffer, buffer.capacity())) > 0) {
            total += bytes;
            // clear() puts the position back to 0 and the limit to capacity for the next round.
            buffer.clear();
        }
        System.out.println("PCM bytes:   " + total);
        source.sourceClose();
    }
}
