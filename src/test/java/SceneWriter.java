/*
 * Builds an animated scene in memory and writes it as one big-endian byte array through
 * DataOutputStream. The material and node methods serialize their chunk at once, append it to a
 * list and return its index; parent edits a list kept parallel to the nodes. Each node also gets a
 * Track in a list at the same index, whose keys stay editable until bytes() joins everything into
 * the header, MAT0, node, HIER and ANIM chunks. The main method builds an example, gzips it to a
 * file and draws its PNG texture.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;

/**
 * Writes scene files in the applet's format: a header, then MAT0, NODE, HIER and ANIM chunks.
 * Every node gets an animation track that holds it at its position until keys are added.
 * Run as a program, it writes the example scene and its texture: java SceneWriter example
 */
class SceneWriter
{
    /**
     * Each tag goes out through writeInt, so it lands in the file as four bytes, most significant
     * first.
     */
    static final int A3D0 = 0x41334430, SCEN = 0x5343454e, MAT0 = 0x4d415430, MATS = 0x4d415453,
        NODE = 0x4e4f4445, HIER = 0x48494552, ANIM = 0x414e494d, LNOD = 0x4c4e4f44, CAM0 = 0x43414d30,
        CAMT = 0x43414d54, OMNI = 0x4f4d4e49, TRIM = 0x5452494d, REF0 = 0x52454630, REF1 = 0x52454631;

    /**
     * Animation range written to ANIM; start is also the time of each node's first keys, read when
     * node() runs, so set it before adding nodes.
     */
    int start = 0;
    int end = 16000;
    /**
     * Finished chunks, in the order they are written; parents and tracks share the nodes' indices.
     */
    private final List<byte[]> materials = new ArrayList<byte[]>();
    private final List<byte[]> nodes = new ArrayList<byte[]>();
    private final List<Integer> parents = new ArrayList<Integer>();
    final List<Track> tracks = new ArrayList<Track>();

    /** Keys of one node; the lists hold {time, values...} rows. */
    static class Track
    {
        final List<float[]> position = new ArrayList<float[]>();
        final List<float[]> rotation = new ArrayList<float[]>();
        final List<float[]> scale = new ArrayList<float[]>();
        final List<List<float[]>> curves = new ArrayList<List<float[]>>();

        /**
         * Returns the track so calls chain; row[0] is the time, later truncated to an int when
         * written.
         */
        Track key(List<float[]> keys, float... row)
        {
            keys.add(row);
            return this;
        }
    }

    interface Body
    {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * ByteArrayOutputStream does not throw, so the checked IOException from the Body signature is
     * rethrown unchecked.
     */
    static byte[] bytes(Body body)
    {
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            body.write(new DataOutputStream(buffer));
            return buffer.toByteArray();
        }
        catch(IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * writeBytes keeps only the low byte of each char, then a zero byte ends the string.
     */
    static void text(DataOutputStream out, String text) throws IOException
    {
        out.writeBytes(text);
        out.writeByte(0);
    }

    /** Alpha under 50 makes the material additive. */
    int material(int color, int alpha, String texture)
    {
        materials.add(bytes(out -> {
            out.writeInt(MATS);
            // Sizes count their own four bytes: size field, color, alpha, the texture's chars and
            // its terminator, so "texture.png" gives 4 + 4 + 1 + 11 + 1 = 21.
            out.writeInt(4 + 4 + 1 + texture.length() + 1);
            out.writeInt(color);
            out.writeByte(alpha);
            text(out, texture);
        }));
        return materials.size() - 1;
    }

    /** Adds a node; the label shows on hover, the link opens on a click. Returns its index. */
    int node(String link, String label, int color, int material, int type, byte[] data, float x, float y, float z)
    {
        nodes.add(bytes(out -> {
            out.writeInt(NODE);
            // The lambda runs inside bytes() before nodes.add, so the name carries the new node's
            // own index: node0, node1 and so on.
            text(out, "node" + nodes.size());
            text(out, link);
            text(out, label);
            out.writeInt(color);
            out.writeInt(material);
            out.writeByte(0);
            out.writeByte(0);
            out.writeInt(type);
            // Plus four for the size field itself, as in the other chunks.
            out.writeInt(data.length + 4);
            out.write(data);
        }));
        // Minus one marks a root until parent() replaces it.
        parents.add(-1);
        Track track = new Track();
        // Rotation rows are time then a quaternion x, y, z, w, so (0, 0, 0, 1) is no rotation;
        // scale 1 keeps the mesh size.
        track.key(track.position, start, x, y, z).key(track.rotation, start, 0, 0, 0, 1).key(track.scale, start, 1, 1, 1);
        tracks.add(track);
        return nodes.size() - 1;
    }

    int camera(int target, float x, float y, float z)
    {
        // The camera's data is the index of the node it looks at.
        return node("", "", 0, -1, CAM0, bytes(out -> out.writeInt(target)), x, y, z);
    }

    int target(float x, float y, float z)
    {
        return node("", "", 0, -1, CAMT, new byte[0], x, y, z);
    }

    int omni(float intensity, float flare, float range, float x, float y, float z)
    {
        return node("", "", 0, -1, OMNI, bytes(out -> {
            out.writeInt(0);
            out.writeFloat(intensity);
            out.writeFloat(flare);
            out.writeFloat(range);
        }), x, y, z);
    }

    /**
     * A node at the origin whose data is another node's index.
     */
    int ref(int type, int source)
    {
        return node("", "", 0, -1, type, bytes(out -> out.writeInt(source)), 0, 0, 0);
    }

    /** A mesh with vertices (x, y, z), optional texture coordinates (u, v, indexed like the vertices) and faces. */
    static byte[] mesh(float[] vertices, float[] uvs, int[] faces)
    {
        return bytes(out -> {
            // The untextured mask leaves out the 8, 16 and 128 bits that the textured one sets.
            out.writeInt(uvs == null ? 1 | 2 | 32 | 64 : 1 | 2 | 8 | 16 | 32 | 64 | 128);
            // Counts whole vertices; the arrays should hold multiples of three (and two for uvs)
            // or the counts and the floats written disagree.
            out.writeInt(vertices.length / 3);
            out.writeByte(0);
            for(float value : vertices)
                out.writeFloat(value);
            if(uvs != null)
            {
                out.writeInt(uvs.length / 2);
                out.writeByte(0);
                for(float value : uvs)
                    out.writeFloat(value);
            }
            out.writeInt(faces.length / 3);
            // With uvs the same face list is written twice, since texture coordinates share the
            // vertex indices; without them only once; writeShort keeps only the low 16 bits of
            // each index.
            for(int pass = uvs == null ? 1 : 0; pass < 2; pass++)
            {
                out.writeByte(4);
                for(int index : faces)
                    out.writeShort(index);
            }
        });
    }

    /** A square of side 2 * half in the x-z plane, facing a camera on the -y side. */
    static byte[] square(float half, boolean textured)
    {
        // Four corners in the y = 0 plane, split into triangles 0-1-2 and 0-2-3.
        return mesh(new float[] {-half, 0, -half, half, 0, -half, half, 0, half, -half, 0, half},
            textured ? new float[] {0, 1, 1, 1, 1, 0, 0, 0} : null, new int[] {0, 1, 2, 0, 2, 3});
    }

    void parent(int child, int parent)
    {
        parents.set(child, parent);
    }

    byte[] bytes()
    {
        return bytes(out -> {
            out.writeInt(A3D0);
            out.writeInt(0);
            out.writeInt(SCEN);
            out.writeInt(0);
            // Chunk count: MAT0, each node, HIER and ANIM, so two nodes give 5.
            out.writeInt(nodes.size() + 3);
            chunk(out, MAT0, materials.size(), materials);
            for(byte[] node : nodes)
                out.write(node);
            byte[] hierarchy = bytes(body -> {
                body.writeInt(parents.size());
                body.writeByte(0);
                for(int parent : parents)
                    body.writeInt(parent);
            });
            out.writeInt(HIER);
            out.writeInt(hierarchy.length + 4);
            out.write(hierarchy);
            List<byte[]> lnod = new ArrayList<byte[]>();
            for(Track track : tracks)
                lnod.add(bytes(body -> {
                    body.writeInt(LNOD);
                    byte[] keys = bytes(k -> {
                        keys(k, track.position);
                        keys(k, track.rotation);
                        keys(k, track.scale);
                        k.writeByte(track.curves.size());
                        for(List<float[]> curve : track.curves)
                            keys(k, curve);
                    });
                    body.writeInt(keys.length + 4);
                    body.write(keys);
                }));
            byte[] animation = bytes(body -> {
                body.writeInt(start);
                body.writeInt(end);
                for(byte[] track : lnod)
                    body.write(track);
            });
            // One part holding start, end and every LNOD; the count is the number of tracks.
            chunk(out, ANIM, tracks.size(), List.of(animation));
        });
    }

    private static void chunk(DataOutputStream out, int tag, int count, List<byte[]> parts) throws IOException
    {
        // The size covers the size field and the count field before the parts, so one 25-byte
        // material gives 8 + 25 = 33.
        int size = 4 + 4;
        for(byte[] part : parts)
            size += part.length;
        out.writeInt(tag);
        out.writeInt(size);
        out.writeInt(count);
        for(byte[] part : parts)
            out.write(part);
    }

    private static void keys(DataOutputStream out, List<float[]> keys) throws IOException
    {
        out.writeInt(keys.size());
        for(float[] key : keys)
        {
            out.writeInt((int)key[0]);
            for(int i = 1; i < key.length; i++)
                out.writeFloat(key[i]);
        }
    }

    static byte[] gzip(byte[] scene)
    {
        return bytes(out -> {
            GZIPOutputStream zip = new GZIPOutputStream(out);
            zip.write(scene);
            // finish writes the gzip trailer into the buffer without closing it.
            zip.finish();
        });
    }

    static void write(File file, byte[] data) throws IOException
    {
        // try-with-resources closes the file even when the write fails.
        try(OutputStream out = new FileOutputStream(file))
        {
            out.write(data);
        }
    }

    /**
     * The example: a camera looking at a target, an omni light, a textured square with a label and
     * a link that swings to and fro, and a smaller square that is its child and swings with it.
     */
    public static void main(String[] args) throws IOException
    {
        SceneWriter scene = new SceneWriter();
        int material = scene.material(0x808080, 255, "texture.png");
        int target = scene.target(0, 0, 0);
        scene.camera(target, 0, -9, 2);
        scene.omni(1, 0.6F, 20, -2, -4, 3);
        int mesh = scene.node("http://localhost/square.html", "Textured square", 0xffffff, material, TRIM, square(1.5F, true), 0, 0, 0);
        // swings from 50 degrees one way to 50 degrees the other and back
        Track turn = scene.tracks.get(mesh);
        // Replaces the first rotation key: z = -sin 25° and w = cos 25° turn the square 50 degrees
        // one way about z.
        turn.rotation.set(0, new float[] {0, 0, 0, -0.423F, 0.906F});
        // Turns to +50 degrees at 8000 and back at 16000, which matches end, so the swing is
        // symmetric.
        turn.key(turn.rotation, 8000, 0, 0, 0.423F, 0.906F).key(turn.rotation, 16000, 0, 0, -0.423F, 0.906F);
        int child = scene.node("", "Child", 0xff8040, -1, TRIM, square(0.4F, false), 2, -0.5F, 0);
        scene.parent(child, mesh);
        // Adds a second position key, so the child moves from x = 2 to x = -2 by time 8000.
        scene.tracks.get(child).key(scene.tracks.get(child).position, 8000, -2, -0.5F, 0);
        // args[0] must name an existing folder; the scene and the texture are both written there.
        write(new File(args[0], "scene.a3d.gz"), gzip(scene.bytes()));
        BufferedImage texture = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for(int y = 0; y < 256; y++)
            for(int x = 0; x < 256; x++)
                texture.setRGB(x, y, ((x ^ y) & 32) != 0 ? 0x3060c0 : 0xe0e0e0);
        ImageIO.write(texture, "png", new File(args[0], "texture.png"));
    }
}
