/*
 * Tests GnAudioFile as an audio source under Robolectric: each test writes a real file into a
 * temporary folder, and for compressed formats it registers a fake track with the shadow media
 * extractor and a verdict with the shadow media player. WAV files are built byte by byte and read
 * without those fakes. The tests check the extension rule, the failures (unsupported extension, a
 * file the player refuses, a file with no track), and that the PCM bytes come back whole and in
 * order, followed by 0.
 */
package com.ixdavan.gnsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** All under the one Robolectric config (sdk=35), since the native library binds to one class loader. */
@RunWith(RobolectricTestRunner.class)
public class GnAudioFileTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so file names can repeat
     * across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, byte[] content) throws IOException {
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /**
     * Builds bytes that are easy to tell apart. For example, i = 251 gives 1757 + 1 = 1758, and
     * the byte cast keeps 1758 mod 256 = 222. The i / 251 term breaks the 256-byte period of i *
     * 7, so a block read from the wrong offset is unlikely to match.
     */
    private static byte[] pattern(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i * 7 + i / 251);
        }
        return bytes;
    }

    /** The file's descriptor is keyed by its path, under which its track is added to the extractor. */
    private static void addTrack(File file, MediaFormat format, byte[] samples) {
        String path = file.getAbsolutePath();
        // The transform is global and maps every descriptor to this one path, so the last file set
        // up is the one that resolves.
        DataSource.setFileDescriptorTransform((fd, offset) -> path);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, samples);
    }

    private static void acceptInMediaPlayer(File file) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo());
    }

    /** Calls getData with a fresh destination of maxSize bytes until it returns 0. */
    private static byte[] readAll(IGnAudioSource source, int maxSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The round cap ends the loop even if a source never returns 0.
        for (int round = 0; round < 10000; round++) {
            ByteBuffer destination = ByteBuffer.allocate(maxSize);
            long bytes = source.getData(destination, maxSize);
            if (bytes == 0) {
                break;
            }
            // Only the first bytes written by getData count; the rest of the buffer is left out.
            out.write(destination.array(), 0, (int) bytes);
        }
        return out.toByteArray();
    }

    @Test
    public void formatCheckGoesByTheExtensionInAnyCase() {
        for (String ext : new String[] {".wav", ".mp3", ".mp4", ".m4a", ".3gp", ".3gpp", ".3gpp2", ".3g2"}) {
            assertTrue(ext, GnAudioFile.isFileFormatSupported("/music/song" + ext));
            assertTrue(ext, GnAudioFile.isFileFormatSupported("/music/song" + ext.toUpperCase(Locale.US)));
        }
        assertFalse(GnAudioFile.isFileFormatSupported("/music/song.ogg"));
        // An extension in a directory name doesn't count, only the file name's own ending.
        assertFalse(GnAudioFile.isFileFormatSupported("/music.mp3/song"));
        assertFalse(GnAudioFile.isFileFormatSupported("/music/song"));
        assertFalse(GnAudioFile.isFileFormatSupported(""));
    }

    @Test
    public void unsupportedFileOpensNothing() throws IOException {
        GnAudioFile source = new GnAudioFile(write("notes.txt", pattern(100)));
        // A failed open returns 1, and every getter afterwards reads 0.
        assertEquals(1, source.sourceInit());
        assertEquals(0, source.samplesPerSecond());
        assertEquals(0, source.sampleSizeInBits());
        assertEquals(0, source.numberOfChannels());
        assertEquals(0, source.getData(ByteBuffer.allocate(100), 100));
    }

    @Test
    public void decodesMp3TrackIntoPcmInOrder() throws IOException {
        File file = write("song.mp3", pattern(64));
        byte[] samples = pattern(5000);
        addTrack(file, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2), samples);
        acceptInMediaPlayer(file);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        IGnAudioSource source = new GnAudioFile(file);
        assertEquals(0, source.sourceInit());
        // the player that checked the file is released
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(44100, source.samplesPerSecond());
        assertEquals(2, source.numberOfChannels());
        // 16 bits is expected even though the track format gives only the rate and the channel
        // count.
        assertEquals(16, source.sampleSizeInBits());
        // With 5000 bytes read 700 at a time, there are seven full reads and a last read of 100,
        // which tests a short final chunk.
        assertArrayEquals(samples, readAll(source, 700));
        assertEquals(0, source.getData(ByteBuffer.allocate(700), 700));
        source.sourceClose();
    }

    @Test
    public void safeModeRefusesWhatMediaPlayerRefuses() throws IOException {
        File file = write("refused.m4a", pattern(64));
        addTrack(file, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 22050, 1), pattern(2000));
        // The shadow player throws for this path, so a check with the player fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(file.getAbsolutePath()), new IOException("refused"));

        // The one-argument constructor checks the file with the player; passing false skips that
        // check, so the extractor alone opens it.
        assertEquals(1, new GnAudioFile(file).sourceInit());
        GnAudioFile unchecked = new GnAudioFile(file, false);
        assertEquals(0, unchecked.sourceInit());
        assertEquals(22050, unchecked.samplesPerSecond());
        unchecked.sourceClose();
    }

    @Test
    public void fileWithNoTrackFailsToOpen() throws IOException {
        File noTrack = write("silent.3gp", pattern(64));
        acceptInMediaPlayer(noTrack);
        // No track is added, but descriptors still map to this path, so the extractor opens the
        // file and finds no track in it.
        DataSource.setFileDescriptorTransform((fd, offset) -> noTrack.getAbsolutePath());

        GnAudioFile source = new GnAudioFile(noTrack);
        assertEquals(1, source.sourceInit());
        assertEquals(0, source.samplesPerSecond());
        assertEquals(0, source.getData(ByteBuffer.allocate(100), 100));
    }

    private static byte[] wav(int channels, int sampleRate, int bits, byte[] pcm) {
        byte[] other = "other".getBytes();
        // The sizes are a 12-byte RIFF header, a 24-byte fmt chunk, a LIST chunk of 8 + 5 + 1 pad
        // bytes, and the 8-byte data header plus the PCM. For 4000 PCM bytes that is 4058 in all,
        // and the RIFF size field is 4050.
        ByteBuffer wav = ByteBuffer.allocate(12 + 24 + 8 + other.length + 1 + 8 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(wav.capacity() - 8).put("WAVE".getBytes());
        // For 2 channels at 22050 Hz and 16 bits, the byte rate is 88200 and the block align is 4.
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort((short) bits);
        // a chunk of odd size, padded to an even one, before the data chunk
        wav.put("LIST".getBytes()).putInt(other.length).put(other).put((byte) 0);
        wav.put("data".getBytes()).putInt(pcm.length).put(pcm);
        return wav.array();
    }

    @Test
    public void readsWavThroughTheNativeLibrary() throws IOException {
        byte[] pcm = pattern(4000);
        IGnAudioSource source = new GnAudioFile(write("tone.wav", wav(2, 22050, 16, pcm)));
        assertEquals(0, source.sourceInit());
        assertEquals(22050, source.samplesPerSecond());
        assertEquals(16, source.sampleSizeInBits());
        assertEquals(2, source.numberOfChannels());
        // Reads of 1500 come back as 1500, 1500 and 1000.
        assertArrayEquals(pcm, readAll(source, 1500));
        assertEquals(0, source.getData(ByteBuffer.allocate(1500), 1500));
        source.sourceClose();
        // Calling close a second time must not throw.
        source.sourceClose();
    }
}
