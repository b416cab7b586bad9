/*
 * Checks the service's history storage on a RadioForegroundService built by Robolectric. It calls
 * the private saveHistoryChunk and appendHistoryAudio by reflection and reads the results through
 * historyJson, historyFile and materializeHistoryFile. The cases cover: the cap on stored chunks
 * and deletion of dropped messages' files; file names that cannot leave the history folder;
 * placing chunks by sequence, with a limit on how far ahead one may land; and rebuilding a file
 * from inline chunks behind a 44-byte WAV header.
 */
package cl.daltato.worker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The rules of the stored history and its WAV files. */
@RunWith(RobolectricTestRunner.class)
public class RadioHistoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only created, not started, so just the storage methods run.
     */
    private final RadioForegroundService service = Robolectric.buildService(RadioForegroundService.class).create().get();

    @Test
    public void keepsTheNewest120ChunksAndTheirFiles() throws Exception {
        // Five messages of 50 chunks make 250 in all. With 120 kept, E and D keep 50 each, C keeps
        // its newest 20, and A and B vanish along with their files.
        for (String message : new String[] {"A", "B", "C", "D", "E"}) {
            for (int sequence = 0; sequence < 50; sequence++) {
                ReflectionHelpers.callInstanceMethod(service, "saveHistoryChunk", ClassParameter.from(String.class, "Ana"),
                    ClassParameter.from(long.class, 1000L), ClassParameter.from(byte[].class, new byte[] {1, 2}),
                    ClassParameter.from(String.class, message), ClassParameter.from(int.class, sequence));
            }
        }
        JSONArray history = new JSONArray(RadioForegroundService.historyJson(app));
        assertEquals(3, history.length());
        assertEquals("E", history.getJSONObject(0).getString("messageId"));
        assertEquals(50, history.getJSONObject(0).getJSONArray("chunks").length());
        assertEquals(50, history.getJSONObject(1).getJSONArray("chunks").length());
        assertEquals("C", history.getJSONObject(2).getString("messageId"));
        assertEquals(20, history.getJSONObject(2).getJSONArray("chunks").length());
        assertTrue(RadioForegroundService.historyFile(app, "C").exists());
        assertFalse(RadioForegroundService.historyFile(app, "B").exists());
        assertFalse(RadioForegroundService.historyFile(app, "A").exists());
    }

    @Test
    public void historyFileNamesStayInsideTheHistoryFolder() {
        // The slash becomes an underscore, and a null id maps to a fixed legacy name.
        assertEquals("message-msg-a_b.wav", RadioForegroundService.historyFileName("msg-a/b"));
        assertEquals("message-legacy.wav", RadioForegroundService.historyFileName(null));
        File file = RadioForegroundService.historyFile(app, "../../x");
        // Even an id that climbs out with .. resolves to a file directly inside the history
        // directory.
        assertEquals(app.getDir(RadioForegroundService.HISTORY_DIR, 0), file.getParentFile());
    }

    @Test
    public void chunksLandAtTheirSequenceAndFarOnesAreRefused() throws Exception {
        byte[] chunk = new byte[RadioForegroundService.CHUNK_BYTES];
        // Sequence 3 lands at offset 3 × CHUNK_BYTES after the header. The file grows to 44 bytes
        // plus four chunks, the first three being padding.
        assertTrue(append("m", 3, chunk));
        File file = RadioForegroundService.historyFile(app, "m");
        assertEquals(44 + 4 * RadioForegroundService.CHUNK_BYTES, file.length());
        // Sequence 200 is refused, and the file keeps its size.
        assertFalse(append("m", 200, chunk));
        assertEquals(44 + 4 * RadioForegroundService.CHUNK_BYTES, file.length());
        // The data-size field at offset 40 counts the padding too.
        assertEquals(4 * RadioForegroundService.CHUNK_BYTES, header(file).getInt(40));
    }

    @Test
    public void materializePacksInlineChunksInSequenceOrder() throws Exception {
        // A file already exists for m. The inline chunks below replace its data rather than adding
        // to it.
        assertTrue(append("m", 5, new byte[] {9, 9}));
        JSONObject message = new JSONObject().put("messageId", "m").put("chunks", new JSONArray()
            .put(new JSONObject().put("sequence", 1).put("audio", "AwQ="))
            .put(new JSONObject().put("sequence", 0).put("audio", "AQI=")));
        File file = RadioForegroundService.materializeHistoryFile(app, message);
        byte[] wav = Files.readAllBytes(file.toPath());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOfRange(wav, 44, wav.length));
        // RIFF, size 36 + 4, WAVE, fmt  of 16 bytes: PCM, mono, 16000 Hz, 32000 bytes/s, align 2, 16 bits; data, 4 bytes.
        assertEquals("52494646" + "28000000" + "57415645" + "666d7420" + "10000000" + "0100" + "0100" + "803e0000"
            + "007d0000" + "0200" + "1000" + "64617461" + "04000000", hex(wav, 44));
    }

    private boolean append(String messageId, int sequence, byte[] audio) {
        return ReflectionHelpers.callInstanceMethod(service, "appendHistoryAudio", ClassParameter.from(String.class, messageId),
            ClassParameter.from(int.class, sequence), ClassParameter.from(byte[].class, audio));
    }

    /**
     * Lowercase two-digit hex of the first length bytes.
     */
    private static String hex(byte[] bytes, int length) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(String.format("%02x", bytes[i]));
        return out.toString();
    }

    private static ByteBuffer header(File file) throws Exception {
        // Read little-endian, as WAV fields are stored, so getInt(40) reads the data size.
        return ByteBuffer.wrap(Files.readAllBytes(file.toPath()), 0, 44).order(ByteOrder.LITTLE_ENDIAN);
    }
}
