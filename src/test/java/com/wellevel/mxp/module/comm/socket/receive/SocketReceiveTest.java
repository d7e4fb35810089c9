/*
 * Tests SocketReceiveManager, which buffers incoming chunks, cuts frames by their length field,
 * picks an item layout through selector conditions and decodes the fields into a JSONObject.
 * manager() sets up frames with 3 header bytes and a 2-byte length at offset 0, no condition
 * groups, and the given selectors and item layouts. receive returns null until a whole frame has
 * been taken. The shared listener collects onJson calls in errors, which is how a frame that no
 * selector takes is reported.
 */
package com.wellevel.mxp.module.comm.socket.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wellevel.mxp.module.comm.callback.KeyValuePair.DataListener;
import com.wellevel.mxp.module.comm.engine.Plugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.Deflater;

@RunWith(RobolectricTestRunner.class)
public class SocketReceiveTest {

    /** A rule plugin: the field's int times the rule's "factor". */
    public static class Multiply implements Plugin {
        /**
         * leftOperand carries the field's raw bytes, read as a big-endian int; factor is the
         * rule's own key, so 14 with factor 3 gives 42.
         */
        @Override
        public Object execute(HashMap params) {
            return ByteBuffer.wrap((byte[]) params.get("leftOperand")).getInt() * (Integer) params.get("factor");
        }
    }

    private final List<JSONObject> errors = new ArrayList<>();

    private final DataListener listener = new DataListener() {
        public void onProgress(int curSize, int totalSize) { }
        public void onJson(JSONObject json) { errors.add(json); }
        public void onBytes(byte[] bytes) { }
        public void onMessage(JSONObject msg) { }
    };

    /** Frames of a 2-byte length, a type byte and the body. */
    private static SocketReceiveManager manager(String selectors, String items) throws Exception {
        SocketReceiveManager manager = new SocketReceiveManager();
        // With header 3, a frame is 3 header bytes plus the body length read from bytes 0 and 1.
        manager.parseFrames(new JSONArray("[{header:3,length:{offset:0,length:2}}]"));
        manager.parseConditionGroups(new JSONArray("[]"));
        manager.parseSelectors(new JSONArray(selectors));
        manager.parseFallbackGroups(new JSONArray(items));
        return manager;
    }

    private static byte[] frame(char type, byte[] body) {
        // Writes the layout set up in manager(): a big-endian short body length, the type byte,
        // then the body, 3 + n bytes in all.
        return ByteBuffer.allocate(3 + body.length).putShort((short) body.length).put((byte) type).put(body).array();
    }

    @Test
    public void framesSplitOverChunksAreCutSelectedByTheirTypeByteAndDecoded() throws Exception {
        // Selectors compare the type byte at offset 2: 'A' picks layout 0, a 4-byte int at 3 and a
        // string running from 7 to the end; 'Z' picks layout 1, whose string from 3 is unzipped.
        SocketReceiveManager manager = manager(
                "[{condition:{operator:'==',leftOperand:{offset:2,length:1},rightOperand:'A'},selectIndex:0},"
                        + "{condition:{operator:'==',leftOperand:{offset:2,length:1},rightOperand:'Z'},selectIndex:1}]",
                "[[{name:'id',offset:3,length:4,type:'int'},{name:'text',offset:7,type:'string'}],"
                        + "[{name:'text',offset:3,type:'string',command:{operator:'unzip'}}]]");
        // The UTF-8 text is 13 bytes, so the first frame's body is 17 bytes and the frame 20; 258
        // is stored as 00 00 01 02.
        byte[] text = "héllo wörld".getBytes(StandardCharsets.UTF_8);
        byte[] first = frame('A', ByteBuffer.allocate(4 + text.length).putInt(258).put(text).array());
        Deflater deflater = new Deflater();
        deflater.setInput("zipped text".getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        // Deflater's default output is zlib-wrapped; 100 bytes is room enough for 11 input bytes,
        // and copyOf keeps only the count deflate returns.
        byte[] zipped = new byte[100];
        byte[] second = frame('Z', Arrays.copyOf(zipped, deflater.deflate(zipped)));
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.write(first);
        both.write(second);
        byte[] stream = both.toByteArray();

        // 5 bytes hold only the header and 2 body bytes, so nothing comes back. The next chunk
        // ends at byte 24, completing the first 20-byte frame plus 4 bytes of the second, and it
        // returns the first message.
        assertNull(manager.receive(Arrays.copyOfRange(stream, 0, 5), listener));
        JSONObject message = manager.receive(Arrays.copyOfRange(stream, 5, first.length + 4), listener);
        assertEquals(258, message.getInt("id"));
        assertEquals("héllo wörld", message.getString("text"));
        // The rest completes the 'Z' frame, and it returns on its own without needing another
        // chunk.
        message = manager.receive(Arrays.copyOfRange(stream, first.length + 4, stream.length), listener);
        assertEquals("zipped text", message.getString("text"));
        assertEquals(0, errors.size());
    }

    @Test
    public void aFrameNoSelectorTakesIsReportedAndDropped() throws Exception {
        // Both operands are cut from the frame: it is taken when its first body byte is its type.
        SocketReceiveManager manager = manager(
                "[{condition:{operator:'==',leftOperand:{offset:3,length:1},rightOperand:{offset:2,length:1}}}]",
                "[[{name:'pair',offset:3,length:2,type:'string'}]]");

        // Frame 'P' has 'x' at offset 3, so it is dropped and reported once with code -3. Frame
        // 'x' matches, and with no selectIndex layout 0 applies, reading "xy" from offset 3.
        assertNull(manager.receive(frame('P', "xy".getBytes(StandardCharsets.UTF_8)), listener));
        assertEquals(1, errors.size());
        assertEquals(-3, errors.get(0).getInt("code"));
        assertEquals("xy", manager.receive(frame('x', "xy".getBytes(StandardCharsets.UTF_8)), listener).getString("pair"));
    }

    @Test
    public void aPluginRuleGetsTheFieldAndTheRuleKeys() throws Exception {
        // The empty selector has no condition, so it takes every frame; the plugin rule loads
        // Multiply by its "android" class name and passes the rule's factor.
        SocketReceiveManager manager = manager("[{}]",
                "[[{name:'n',offset:3,length:4,type:'int',command:{operator:'plugin',factor:3,"
                        + "class:{android:'" + Multiply.class.getName() + "'}}}]]");

        assertEquals(42, manager.receive(frame('N', ByteBuffer.allocate(4).putInt(14).array()), listener).getInt("n"));
    }
}
