import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import org.junit.After;
import org.junit.Test;

/** The rules the jobs rest on: inflating, Huffman tables, clipping, culling and the key check. */
public class RulesTest
{
    private Page page;

    @After
    public void close() throws InterruptedException
    {
        if(page != null)
            page.close();
    }

    /** A gzip member around deflate data made by the parts' levels, flushed between parts. */
    static byte[] gzip(byte[] data, int[] levels, int[] ends)
    {
        Deflater deflater = new Deflater(levels[0], true);
        ByteArrayOutputStream out = header(new Bits());
        byte[] buffer = new byte[100000];
        for(int part = 0, start = 0; part < levels.length; start = ends[part++])
        {
            if(part > 0)
                deflater.setLevel(levels[part]);
            deflater.setInput(data, start, ends[part] - start);
            if(part == levels.length - 1)
                deflater.finish();
            for(int n; (n = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH)) > 0;)
                out.write(buffer, 0, n);
        }
        return trailer(out, data);
    }

    static byte[] trailer(ByteArrayOutputStream out, byte[] data)
    {
        CRC32 crc = new CRC32();
        crc.update(data);
        for(long value : new long[] {crc.getValue(), data.length})
            for(int shift = 0; shift < 32; shift += 8)
                out.write((int)(value >> shift));
        return out.toByteArray();
    }

    static byte[] inflate(byte[] gzip)
    {
        anfy3d applet = new anfy3d();
        applet.inflateGzip(gzip);
        return applet.decodeData();
    }

    @Test
    public void inflatesStoredFixedAndDynamicBlocksAndBackReferences()
    {
        Random random = new Random(7);
        byte[] noise = new byte[20000];
        random.nextBytes(noise);
        byte[] text = "a fixed block for a short text, a fixed block".getBytes();
        byte[] words = new byte[50000];
        for(int i = 0; i < words.length; i++)
            words[i] = (byte)"etaoin shrdlu".charAt(random.nextInt(13) * random.nextInt(13) / 13);
        byte[] run = new byte[3000];
        Arrays.fill(run, (byte)'a');
        byte[] repeated = new byte[60000];
        for(int i = 0; i < repeated.length; i++)
            repeated[i] = noise[i % noise.length];
        int none = Deflater.NO_COMPRESSION, best = Deflater.BEST_COMPRESSION;
        // data, block type of the first block (null: any), levels and ends of the parts
        Object[][] cases = {
            {text, 1, new int[] {best}, new int[] {text.length}},
            {words, 2, new int[] {best}, new int[] {words.length}},
            {repeated, 0, new int[] {none}, new int[] {repeated.length}},
            // distance 1: each copied byte is one the copy has just written
            {run, null, new int[] {best}, new int[] {run.length}},
            // distance 20000 with the 32K window wrapping under the copies
            {repeated, null, new int[] {best}, new int[] {repeated.length}}};
        for(Object[] c : cases)
        {
            byte[] data = (byte[])c[0];
            byte[] gzip = gzip(data, (int[])c[2], (int[])c[3]);
            if(c[1] != null)
                assertEquals(c[1], gzip[10] >> 1 & 3);
            assertArrayEquals(data, inflate(gzip));
        }
        // a stored "abc", then a fixed block copying it: length 3 (code 257), distance 3 (code 2), end
        Bits bits = new Bits().put(0, 8).put(3, 16).put(0xfffc, 16).put('a', 8).put('b', 8).put('c', 8);
        bits.put(1, 1).put(1, 2).code(1, 7).code(2, 5).code(0, 7).put(0, 6);
        assertArrayEquals("abcabc".getBytes(), inflate(trailer(header(bits), "abcabc".getBytes())));
    }

    static ByteArrayOutputStream header(Bits bits)
    {
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        gzip.write(new byte[] {31, -117, 8, 0, 0, 0, 0, 0, 0, -1}, 0, 10);
        gzip.write(bits.out.toByteArray(), 0, bits.out.size());
        return gzip;
    }

    /** Writes bits least significant first, and Huffman codes most significant bit first. */
    static class Bits
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer, count;

        Bits put(int value, int bits)
        {
            for(int i = 0; i < bits; i++, count++)
            {
                buffer |= (value >> i & 1) << count;
                if(count == 7)
                {
                    out.write(buffer);
                    buffer = 0;
                    count = -1;
                }
            }
            return this;
        }

        Bits code(int code, int bits)
        {
            for(int i = bits - 1; i >= 0; i--)
                put(code >> i & 1, 1);
            return this;
        }
    }

    @Test
    public void decodesWithAnIncompleteDistanceCode()
    {
        // One dynamic block: literal 'a' (code 0), end (10) and length 3 (11); a single distance
        // code of one bit, so half of that code's table is unused.
        Bits bits = new Bits().put(1, 1).put(2, 2).put(1, 5).put(0, 5).put(14, 4);
        // code length code lengths in their order 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1: 18 gets 1, 2 and 1 get 2
        int[] order = {0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2};
        for(int length : order)
            bits.put(length, 3);
        // 97 zeros, 1, 158 zeros, 2, 2 for the literals and lengths, then 1 for the distance
        bits.code(0, 1).put(86, 7).code(2, 2).code(0, 1).put(127, 7).code(0, 1).put(9, 7).code(3, 2).code(3, 2).code(2, 2);
        bits.code(0, 1).code(3, 2).code(0, 1).code(2, 2).put(0, 7);
        assertArrayEquals("aaaa".getBytes(), inflate(trailer(header(bits), "aaaa".getBytes())));
    }

    @Test
    public void clipsFacesCrossingTheNearLeftAndTopEdges() throws Exception
    {
        // a floor and a ceiling, each a triangle with two corners behind the camera, reaching past every side of the view
        SceneWriter scene = new SceneWriter();
        int material = scene.material(0x80c040, 255, "");
        scene.camera(scene.target(0, 0, 0), 0, -10, 0);
        scene.node("", "", 0, material, SceneWriter.TRIM, SceneWriter.mesh(new float[] {
            -30, -20, -1, 30, -20, -1, 0, 30, -1, -30, -20, 1, 30, -20, 1, 0, 30, 1}, null, new int[] {0, 1, 2, 3, 5, 4}), 0, 0, 0);
        page = new Page(scene).param("shading", "none").open();
        int[] frame = page.frame();
        for(int p : new int[] {0, 80, 159, 119 * 160, 119 * 160 + 80, 119 * 160 + 159})
            assertTrue(AppletTest.near(0x7fbf3f, frame[p], 2));
        assertEquals(0xff000000, frame[60 * 160 + 80]);
        assertEquals(0xff000000, frame[60 * 160]);
    }

    @Test
    public void culledBoxOutsideOneSideIsNeitherProjectedNorDrawn() throws Exception
    {
        SceneWriter scene = AppletTest.scene(0xc08040);
        int outside = scene.node("", "", 0, 0, SceneWriter.TRIM, SceneWriter.square(1, false), -20, 0, 0);
        page = new Page(scene).open();
        page.frame();
        assertTrue(page.applet.nodeVisible[AppletTest.SQUARE]);
        assertFalse(page.applet.nodeVisible[outside]);
        for(float[] vertex : page.applet.viewVertices[outside])
            assertEquals(0, vertex[3], 0);
    }

    @Test
    public void keyCheckGoesThroughSeveralKeysAndEnds() throws Exception
    {
        page = new Page(AppletTest.scene(0xc08040)).from("http://www.example.invalid/index.html")
            .param("regcode", "www.example.invalid00000000+example.invalid12345678+another.host87654321").open();
        assertNotNull(page.applet.loader);
        assertNotEquals(0, page.pixel(80, 60));
    }
}
