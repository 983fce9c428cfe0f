import java.applet.Applet;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

public class anfy3d extends Applet implements Runnable, ImageObserver {
    float factor;
    int[] values;
    int[][] valueRows;
    private long lastFrameTime;
    float cosA;
    float matrix10;
    float matrix20;
    float matrix01;
    float matrix11;
    float matrix21;
    float matrix02;
    float accelX;
    float accelY;
    float ratio;
    private int frameDelay;
    Toolkit toolkit;
    int[][][] faceIndices2;
    int[][] vertexFlags;
    float[][][] faceData;
    int[] faceCounts;
    float[][][] faceVerts;

    private void transformFaces(int meshIdx) {
        int[][] faceIndices = faceIndices2[meshIdx];
        float[][] verts = faceVerts[meshIdx];
        int[] vertFlags = vertexFlags[meshIdx];
        float[][] faceNormals = faceData[meshIdx];
        int fc = faceCounts[meshIdx];

        for (int f = 0; f < fc; f++) {
            int[] face = faceIndices[f];
            float[] va = verts[face[0]];
            float[] vb = verts[face[1]];
            float[] vc = verts[face[2]];

            // Screen-space winding of the face; negative means it faces the viewer.
            float cross = (vb[3] - va[3]) * (vc[4] - va[4]) - (vc[3] - va[3]) * (vb[4] - va[4]);

            // Cleared every pass so a face culled now keeps no visibility bits from an earlier
            // call.
            face[8] = 0;

            if (cross < 0) {
                int f1 = vertFlags[face[0]];
                int f2 = vertFlags[face[1]];
                int f3 = vertFlags[face[2]];

                // Skip faces whose vertices all lie outside the same clip plane.
                if ((f1 & f2 & f3 & 0x3f) == 0) {
                    float nx = faceNormals[f][0];
                    float ny = faceNormals[f][1];
                    float nz = faceNormals[f][2];

                    // Rotates the stored normal (slots 0-2) into slots 3-5; slot 6 is reset for
                    // later use.
                    faceNormals[f][3] = nx * cosA + ny * matrix01 + nz * matrix02;
                    faceNormals[f][4] = nx * matrix10 + ny * matrix11 + nz * accelX;
                    faceNormals[f][5] = nx * matrix20 + ny * matrix21 + nz * accelY;
                    faceNormals[f][6] = 0;

                    // High bit marks the face and its vertices as visible.
                    face[8] = 0x80000000;
                    // Combined with OR, so a face keeps every flag bit any of its vertices has.
                    face[8] = face[8] | f1;
                    face[8] = face[8] | f2;
                    face[8] = face[8] | f3;

                    // This high bit is only ever set in this method, never cleared.
                    vertFlags[face[0]] = vertFlags[face[0]] | 0x80000000;
                    vertFlags[face[1]] = vertFlags[face[1]] | 0x80000000;
                    vertFlags[face[2]] = vertFlags[face[2]] | 0x80000000;
                }
            }
        }
    }

    synchronized void waitForFrame() {
        Thread.yield();
        toolkit.sync();
        long elapsed = System.currentTimeMillis() - lastFrameTime;
        // Keeps calls at least 10 ms apart; with 4 ms elapsed it sleeps 6 ms, and if already late
        // it still sleeps 1 ms to yield.
        long wait = 10 - elapsed;
        if (wait > 0) {
            try { Thread.sleep(wait); } catch (InterruptedException e) { }
        } else {
            try { Thread.sleep(1); } catch (InterruptedException e) { }
        }
        lastFrameTime = System.currentTimeMillis();
        // Taken after the timestamp, so this delay counts toward the next call's elapsed time; a
        // delay of 10 or more reduces that wait to 1 ms.
        try { Thread.sleep(frameDelay); } catch (InterruptedException e) { }
    }

    // XORs each character with a repeating five-value key.
    private static String decodeString(String input) {
        char[] chars = input.toCharArray();
        char[] keys = {71, 11, 106, 87, 55};
        int state = 0;
        // Running the same key again restores the input.
        for (int i = 0, len = chars.length; i < len; ) {
            chars[i] = (char) (chars[i] ^ keys[state]);
            i++;
            state = (state + 1) % keys.length;
        }
        return new String(chars);
    }
}
