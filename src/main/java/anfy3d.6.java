import java.applet.Applet;
import java.awt.Color;
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;

public class anfy3d extends Applet implements Runnable, ImageObserver {
    int[][] faceIndices;
    int[] animFrame, depthOrder, colorIndex;
    float scale;
    int frameCounter2;
    private byte[] packedData;

    private Color backgroundColor2;
    float[][] cameraParams;
    private static final int[] distanceBase;
    private static final int[] lengthExtra;

    int deflateLength;
    int compressionMethod;
    private static final int[] bitLengthTable;
    private static final int[] distCodeTable;
    float[][][] meshVertices;
    int[][][] faceCache;
    int buttonStyle;
    private Image backBuffer;
    boolean animationSupported;
    float camX, camY, camZ, lookX, lookY, lookZ, quatZ, scaleX2, scaleY2, clipScale;
    int canvasHeight, buttonCount;
    String fileName;
    int[][][] huffmanTable;
    float[][] baseTransforms;
    int[] frameCounts;
    boolean[] faceVisible;
    int[][] faceVertexCounts;
    int boundsCount, dataOffset;
    float[][][] faceMatrices;
    int[][] faceIndexGroups;
    anfy frameSource;
    MemoryImageSource pixelSource;
    float[][][] lightVectors;
    int[][] colorIds;
    float[][][] meshCacheC;
    int[][] meshCacheD;
    int[] bgPixels;
    int[][][] distanceTable;
    int distanceTableId;
    int[][][] fixedLitTables;
    int fixedLitCount;
    byte[] encodedBytes;
    int startTime;
    int uncompressedSize;

    // --- GZIP / DEFLATE Inflater ---

    byte[] data;
    int extraCount;

    void inflateGzip(byte[] gzipBytes) {
        this.data = gzipBytes;
        int pos = 0;
        // gzip magic number 0x1f 0x8b
        int magic = this.data[pos] & 0xFF | (this.data[(pos + 1)] & 0xFF) << 8;
        if (magic != 35615) {
            return;
        }
        pos += 2;
        this.compressionMethod = (this.data[pos] & 0xFF);
        if (this.compressionMethod != 8) {
            return;
        }
        pos++;
        int flags = this.data[pos] & 0xFF;
        pos++;
        pos += 6;
        if ((flags & 0x4) != 0) {
            pos += 2 + (this.data[pos] & 0xFF | (this.data[(pos + 1)] & 0xFF) << 8);
        }
        StringBuffer nameBuffer;
        if ((flags & 0x8) != 0) {
            nameBuffer = new StringBuffer();
            int ch;
            while ((ch = this.data[(pos++)] & 0xFF) != 0) {
                nameBuffer.append((char) ch);
            }

            this.fileName = nameBuffer.toString();
        }

        if ((flags & 0x10) != 0) {
            while ((this.data[(pos++)] & 0xFF) != 0);
        }

        if ((flags & 0x2) != 0)
            pos += 2;
        this.dataOffset = pos;
        this.extraCount = gzipBytes.length;
        this.deflateLength = (this.extraCount - pos - 8);
        this.uncompressedSize = readInt(this.extraCount - 4);
        // code lengths of the fixed Huffman tables
        int[] codeLengths = new int[288];
        int symbol;
        for (symbol = 0; symbol < 144; symbol++)
            codeLengths[symbol] = 8;
        for (; symbol < 256; symbol++)
            codeLengths[symbol] = 9;
        for (; symbol < 280; symbol++)
            codeLengths[symbol] = 7;
        for (; symbol < 288; symbol++)
            codeLengths[symbol] = 8;

        this.fixedLitCount = buildHuffmanTable(codeLengths, 288, 257, lengthExtra, distanceBase, 7);
        this.fixedLitTables = this.huffmanTable;
        for (symbol = 0; symbol < 32; symbol++)
            codeLengths[symbol] = 5;
        this.distanceTableId = buildHuffmanTable(codeLengths, 30, 0, distCodeTable, bitLengthTable, 5);
        this.distanceTable = this.huffmanTable;
        this.encodedBytes = new byte[32768];
    }

    void initImage() {
        this.pixelSource = new MemoryImageSource(this.buttonCount, this.canvasHeight, new DirectColorModel(24, 16711680, 65280, 255), this.bgPixels, 0, this.buttonCount);
        String property = "";
        try {
            property = System.getProperty(decodeString(""));
        } catch (SecurityException e) {
            property = decodeString("");
        }
        if (!property.startsWith(decodeString(""))) {
            try {
                this.pixelSource.setAnimated(true);
                this.pixelSource.setFullBufferUpdates(true);
                this.backBuffer = createImage(this.pixelSource);
                this.pixelSource.newPixels();
                this.animationSupported = true;
            } catch (NoSuchMethodError e) {
                this.animationSupported = false;
            }
        }
        if (!this.animationSupported) {
            this.pixelSource = null;
            this.frameSource = new anfy(this.buttonCount, this.canvasHeight, new DirectColorModel(24, 16711680, 65280, 255), this.bgPixels, 0, this.buttonCount);
            this.backBuffer = createImage(this.frameSource);
        }
        System.out.println(String.valueOf(this.animationSupported));
    }

    private float lerp(float start, float end, float t) {
        return start + (end - start) * t;
    }

    private void slerpQuaternion(float[] from, float[] to, float t) {
        float x0 = from[0];
        float y0 = from[1];
        float z0 = from[2];
        float w0 = from[3];
        float x1 = to[0];
        float y1 = to[1];
        float z1 = to[2];
        float w1 = to[3];

        float diffX = x0 - x1;
        float diffY = y0 - y1;
        float diffZ = z0 - z1;
        float diffW = w0 - w1;

        float sumX = x0 + x1;
        float sumY = y0 + y1;
        float sumZ = z0 + z1;
        float sumW = w0 + w1;

        // take the shorter arc
        if (sumX * sumX + sumY * sumY + sumZ * sumZ + sumW * sumW < diffX * diffX + diffY * diffY + diffZ * diffZ + diffW * diffW) {
            x1 = -x1;
            y1 = -y1;
            z1 = -z1;
            w1 = -w1;
        }

        double dot = x1 * x0 + y1 * y0 + z1 * z0 + w1 * w0;

        if (1.0D + dot > 1.0E-006D) {
            double scale0;
            double scale1;
            if (1.0D - dot > 1.0E-006D) {
                double angle = Math.acos(dot);
                double sinAngle = Math.sin(angle);
                scale0 = Math.sin((1.0D - t) * angle) / sinAngle;
                scale1 = Math.sin(t * angle) / sinAngle;
            } else {
                scale0 = 1.0D - t;
                scale1 = t;
            }
            this.lookX = (float)(scale0 * w0 + scale1 * w1);
            this.lookY = (float)(scale0 * x0 + scale1 * x1);
            this.lookZ = (float)(scale0 * y0 + scale1 * y1);
            this.quatZ = (float)(scale0 * z0 + scale1 * z1);
            return;
        }

        double perpX = -y0;
        double perpY = x0;
        double perpZ = -w0;
        double perpW = z0;

        double perpScale0 = Math.sin((1.0D - t) * 1.57079632679D);
        double perpScale1 = Math.sin(t * 1.57079632679D);

        this.lookX = (float)(perpScale0 * this.lookX + perpScale1 * perpW);
        this.lookY = (float)(perpScale0 * this.lookY + perpScale1 * perpX);
        this.lookZ = (float)(perpScale0 * this.lookZ + perpScale1 * perpY);
        this.quatZ = (float)(perpScale0 * this.quatZ + perpScale1 * perpZ);
    }

    void updateFrame(int frame) {
        int time = frame;

        for (int index = 0; index < this.boundsCount; index++) {
            int obj = index;

            if (((this.frameCounts[obj] == 1128353072) || (this.frameCounts[obj] == 1128353108)) && (this.buttonStyle != 0))
                time = this.startTime;
            else
                time = frame;

            // step the cached key index until it brackets the current time
            int posKey = this.animFrame[obj];

            while ((time < this.faceIndexGroups[obj][posKey]) || (time >= this.faceIndexGroups[obj][(posKey + 1)])) {
                if (time < this.faceIndexGroups[obj][posKey])
                    posKey--;
                else
                    posKey++;
            }
            this.animFrame[obj] = posKey;
            float span;
            float t;
            if (time == this.faceIndexGroups[obj][posKey]) {
                this.camX = this.faceMatrices[obj][posKey][0];
                this.camY = this.faceMatrices[obj][posKey][1];
                this.camZ = this.faceMatrices[obj][posKey][2];
            } else {
                span = this.faceIndexGroups[obj][(posKey + 1)] - this.faceIndexGroups[obj][posKey];
                t = (time - this.faceIndexGroups[obj][posKey]) / span;

                float startX = this.faceMatrices[obj][posKey][0];
                this.camX = (startX + (this.faceMatrices[obj][(posKey + 1)][0] - startX) * t);
                float startY = this.faceMatrices[obj][posKey][1];
                this.camY = (startY + (this.faceMatrices[obj][(posKey + 1)][1] - startY) * t);
                float startZ = this.faceMatrices[obj][posKey][2];
                this.camZ = (startZ + (this.faceMatrices[obj][(posKey + 1)][2] - startZ) * t);
            }

            int rotKey = this.colorIndex[obj];
            while ((time < this.colorIds[obj][rotKey]) || (time >= this.colorIds[obj][(rotKey + 1)])) {
                if (time < this.colorIds[obj][rotKey])
                    rotKey--;
                else
                    rotKey++;
            }
            this.colorIndex[obj] = rotKey;
            if (time == this.colorIds[obj][rotKey]) {
                this.lookY = this.lightVectors[obj][rotKey][0];
                this.lookZ = this.lightVectors[obj][rotKey][1];
                this.quatZ = this.lightVectors[obj][rotKey][2];
                this.lookX = this.lightVectors[obj][rotKey][3];
            } else {
                span = this.colorIds[obj][(rotKey + 1)] - this.colorIds[obj][rotKey];
                t = (time - this.colorIds[obj][rotKey]) / span;
                slerpQuaternion(this.lightVectors[obj][rotKey], this.lightVectors[obj][(rotKey + 1)], t);
            }

            int scaleKey = this.depthOrder[obj];
            while ((time < this.meshCacheD[obj][scaleKey]) || (time >= this.meshCacheD[obj][(scaleKey + 1)])) {
                if (time < this.meshCacheD[obj][scaleKey])
                    scaleKey--;
                else
                    scaleKey++;
            }
            this.depthOrder[obj] = scaleKey;
            if (time == this.meshCacheD[obj][scaleKey]) {
                this.scaleX2 = this.meshCacheC[obj][scaleKey][0];
                this.scaleY2 = this.meshCacheC[obj][scaleKey][1];
                this.clipScale = this.meshCacheC[obj][scaleKey][2];
            } else {
                span = this.meshCacheD[obj][(scaleKey + 1)] - this.meshCacheD[obj][scaleKey];
                t = (time - this.meshCacheD[obj][scaleKey]) / span;

                float startScaleX = this.meshCacheC[obj][scaleKey][0];
                this.scaleX2 = (startScaleX + (this.meshCacheC[obj][(scaleKey + 1)][0] - startScaleX) * t);
                float startScaleY = this.meshCacheC[obj][scaleKey][1];
                this.scaleY2 = (startScaleY + (this.meshCacheC[obj][(scaleKey + 1)][1] - startScaleY) * t);
                float startScaleZ = this.meshCacheC[obj][scaleKey][2];
                this.clipScale = (startScaleZ + (this.meshCacheC[obj][(scaleKey + 1)][2] - startScaleZ) * t);
            }

            buildTransform(this.lookY, this.lookZ, this.quatZ, this.lookX, this.camX, this.camY, this.camZ, this.scaleX2, this.scaleY2, this.clipScale, this.baseTransforms[obj]);

            if ((this.frameCounts[obj] == 1414678861) || (this.frameCounts[obj] == 1330466377)) {
                if (this.faceVertexCounts[obj].length > 0) {
                    int key = this.faceIndices[obj][0];
                    while ((time < this.faceCache[obj][0][key]) || (time >= this.faceCache[obj][0][(key + 1)])) {
                        if (time < this.faceCache[obj][0][key])
                            key--;
                        else
                            key++;
                    }
                    this.faceIndices[obj][0] = key;
                    if (this.meshVertices[obj][0][key] > 0.0F)
                        this.faceVisible[obj] = true;
                    else
                        this.faceVisible[obj] = false;
                } else {
                    this.faceVisible[obj] = true;
                }
            }

            if (this.frameCounts[obj] == 1128353072) {
                if (this.faceVertexCounts[obj].length > 0) {
                    int key = this.faceIndices[obj][0];
                    while ((time < this.faceCache[obj][0][key]) || (time >= this.faceCache[obj][0][(key + 1)])) {
                        if (time < this.faceCache[obj][0][key])
                            key--;
                        else
                            key++;
                    }
                    this.faceIndices[obj][0] = key;
                    if (time == this.faceCache[obj][0][key]) {
                        this.camX = this.meshVertices[obj][0][key];
                    } else {
                        float trackSpan = this.faceCache[obj][0][(key + 1)] - this.faceCache[obj][0][key];
                        float trackT = (time - this.faceCache[obj][0][key]) / trackSpan;

                        float startValue = this.meshVertices[obj][0][key];
                        this.camX = (startValue + (this.meshVertices[obj][0][(key + 1)] - startValue) * trackT);
                    }
                    this.cameraParams[obj][4] = this.camX;
                } else {
                    this.cameraParams[obj][4] = 0.0F;
                }

                if (this.faceVertexCounts[obj].length > 1) {
                    int key = this.faceIndices[obj][1];
                    while ((time < this.faceCache[obj][1][key]) || (time >= this.faceCache[obj][1][(key + 1)])) {
                        if (time < this.faceCache[obj][1][key])
                            key--;
                        else
                            key++;
                    }
                    this.faceIndices[obj][1] = key;
                    if (time == this.faceCache[obj][1][key]) {
                        this.camX = this.meshVertices[obj][1][key];
                    } else {
                        float trackSpan = this.faceCache[obj][1][(key + 1)] - this.faceCache[obj][1][key];
                        float trackT = (time - this.faceCache[obj][1][key]) / trackSpan;

                        float startValue = this.meshVertices[obj][1][key];
                        this.camX = (startValue + (this.meshVertices[obj][1][(key + 1)] - startValue) * trackT);
                    }
                    this.cameraParams[obj][5] = this.camX;
                } else {
                    this.cameraParams[obj][5] = 0.785F;
                }
            }
        }
    }

    Image loadImage2(String name) {
        Image image = createImageFromResource(name);
        if (image == null)
            createImageFromResource(name);
        if (image == null)
            image = getImage(getDocumentBase(), name);
        return image;
    }

    Image createImageFromResource(String name) {
        try {
            return loadImage(name);
        } catch (NoSuchMethodError e) {
            return loadImage(name);
        }
    }
}
