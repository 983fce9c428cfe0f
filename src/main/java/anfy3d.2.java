import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

/**
 * Software 3D renderer applet that lights, culls, clips and fan-rasterizes faces. It includes an
 * inflate decoder and draws an overlay of a loading bar, labels and control buttons.
 */
public class anfy3d extends Applet implements Runnable, ImageObserver {
    int[][] rowTable;
    int[] pixelBuffer;
    int[] frameBuffer;
    int[] depthBuffer;
    float ambientLight;
    int frameCounter;
    int frameDelay;
    int sleepTime;
    boolean showControls;
    private int bitCount;
    private int bitBuffer;
    private static final int[] bitMasks;
    private int inputPos;
    int[] polyX;
    int[] polyY;
    int[] scratchBuffer;
    private Color buttonFill;
    private Color buttonEdge;
    private Color progressBorder;
    int[] colorTable;
    // view transform: row 0 gives screen x, row 1 depth, row 2 screen y
    float m00;
    float m10;
    float m13;
    float m23;
    float m20;
    float m01;
    float m11;
    float m21;
    float m02;
    float m12;
    float m22;
    float m03;
    int controlState;
    boolean fogEnabled;
    float fogFactor;
    float farClip;
    float fogStart;
    private Font loadingFont;
    private Color loadingColor;
    private Graphics appletGraphics;
    private Image frameImage;
    boolean showLabels;
    private Color labelShadow;
    private Color labelColor;
    private Font labelFont;
    private Color labelBackground;
    private String loadingMessage;
    private int loadingPercent;
    float centerX;
    float centerY;
    float scaleX;
    float scaleY;
    int textureSize;
    int clipBottom;
    float brightness;
    float lightScale;
    int[] texturePixels;
    int clipRight;
    int[] textureSizes;
    int[][] textures;
    int screenHeight;
    int screenWidth;
    int shadingMode;
    int labelX;
    int labelY;
    float planeD;
    int[] objectTypes;
    String[] labels;
    int[] objectParents;
    int hoverIndex;
    float[][] lights;
    boolean[] lightEnabled;
    int objectCapacity;
    int lightCount;
    int objectCount;
    float planeA;
    float planeB;
    float planeC;
    private Graphics offscreenGraphics;
    private Image offscreenImage;
    int[] lightOrder;
    float[] lightIntensity;
    float[] lightRange;
    float[] lightMinRange;
    int outputPos;
    byte[] output;
    float[] vertexA;
    float[] vertexB;
    float[] vertexC;
    /**
     * Circular 32768-byte history used for back-references.
     */
    byte[] window;
    int windowPos;
    float[][] clipVertices;
    int clipVertexCount;
    Toolkit toolkit;
    Thread thread;
    boolean textured;
    float[][] bounds;
    /**
     * Per face: 0 to 2 vertex indices, 3 to 5 texture coordinate indices, 6 texture number or -1,
     * 7 mode in the low 16 bits, 8 clip bits.
     */
    int[][][] faces;
    int[][] vertexFlags;
    /**
     * Per face: 3 to 5 normal, 6 accumulated light.
     */
    float[][][] faceData;
    float[][][] texCoords;
    float[][] vertexNormals;
    int[] faceCounts;
    int[] objectModes;
    int[] vertexCounts;
    /**
     * Per vertex: 0 view x, 1 depth, 2 view y, 3 screen x, 4 screen y, 9 light.
     */
    float[][][] transformed;
    float[][] vertices;
    int[] objectOrder;
    float[][] swapList;
    float[][] clipIn;
    float[][] clipOut;
    int controlsY;

    // Axis-aligned bounding box (min x, y, z, max x, y, z) of each listed object.
    final void computeBounds() {
        // Reallocated on every call and indexed by object number, not list position; objects
        // missing from objectOrder get all zeros.
        bounds = new float[objectCapacity][6];
        for (int index = 0; index < objectCount; index++) {
            int obj = objectOrder[index];
            float minX;
            // The first vertex seeds the box, so every listed object needs at least one vertex.
            // Vertices are stored as x, y, z triples.
            float maxX = minX = vertices[obj][0];
            float minY;
            float maxY = minY = vertices[obj][1];
            float minZ;
            float maxZ = minZ = vertices[obj][2];
            int pos = 3;
            for (int vertex = 1; vertex < vertexCounts[obj]; vertex++) {
                float x = vertices[obj][pos++];
                float y = vertices[obj][pos++];
                float z = vertices[obj][pos++];
                if (x < minX) {
                    minX = x;
                }
                if (x > maxX) {
                    maxX = x;
                }
                if (y < minY) {
                    minY = y;
                }
                if (y > maxY) {
                    maxY = y;
                }
                if (z < minZ) {
                    minZ = z;
                }
                if (z > maxZ) {
                    maxZ = z;
                }
            }
            bounds[obj][0] = minX;
            bounds[obj][1] = minY;
            bounds[obj][2] = minZ;
            bounds[obj][3] = maxX;
            bounds[obj][4] = maxY;
            bounds[obj][5] = maxZ;
        }
    }

    // Adds the diffuse contribution of each active light to the faces of an object.
    private void lightFaces(int obj) {
        int[][] objFaces = faces[obj];
        float[][] objFaceData = faceData[obj];
        int count = faceCounts[obj];
        float[][] points = transformed[obj];
        // Contributions add onto data[6] as it stands; nothing here resets it.
        for (int index = 0; index < lightCount; index++) {
            int light = lightOrder[index];
            if (lightEnabled[light]) {
                float lightX = lights[light][9];
                float lightY = lights[light][10];
                float lightZ = lights[light][11];
                // A light is skipped unless its range is more than half a unit above its minimum
                // range.
                if (!(lightRange[light] <= lightMinRange[light] + 0.5F)) {
                    for (int face = 0; face < count; face++) {
                        float[] data = objFaceData[face];
                        int v0 = objFaces[face][0];
                        int v1 = objFaces[face][1];
                        int v2 = objFaces[face][2];
                        float cx = (points[v0][0] + points[v1][0] + points[v2][0]) / 3.0F;
                        float cy = (points[v0][1] + points[v1][1] + points[v2][1]) / 3.0F;
                        float cz = (points[v0][2] + points[v1][2] + points[v2][2]) / 3.0F;
                        float dx = lightX - cx;
                        float dy = lightY - cy;
                        float dz = lightZ - cz;
                        float inverseLength = 1.0F / (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                        float dot = dx * inverseLength * data[3] + dy * inverseLength * data[4] + dz * inverseLength * data[5];
                        // Only faces turned toward the light gain light, with the direction
                        // measured from the face centroid.
                        if (dot > 0.0F) {
                            data[6] += dot;
                        }
                    }
                }
            }
        }
        for (int face = 0; face < count; face++) {
            float[] data = objFaceData[face];
            // The sum is capped at 1 after all lights.
            if (data[6] > 1.0F) {
                data[6] = 1.0F;
            }
        }
    }

    // Adds distance-attenuated light to the flagged vertices of an object.
    private void lightVertices(int obj) {
        float[][] points = transformed[obj];
        int[] flags = vertexFlags[obj];
        int count = vertexCounts[obj];
        for (int index = 0; index < lightCount; index++) {
            int light = lightOrder[index];
            if (lightEnabled[light]) {
                float lightX = lights[light][9];
                float lightY = lights[light][10];
                float lightZ = lights[light][11];
                float range = lightRange[light];
                if (!(range <= lightMinRange[light] + 0.5F)) {
                    float intensity = lightIntensity[light];
                    for (int vertex = 0; vertex < count; vertex++) {
                        // Only vertices whose flag has the sign bit set are lit.
                        if ((flags[vertex] & 0x80000000) != 0) {
                            float[] point = points[vertex];
                            float dx = lightX - point[0];
                            float dy = lightY - point[1];
                            float dz = lightZ - point[2];
                            float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                            if (distance < range) {
                                // Falloff is linear: intensity 0.8, range 10 and distance 5 add
                                // 0.4, and nothing is added at or beyond the range.
                                point[9] += intensity * (1.0F - distance / range);
                            }
                        }
                    }
                }
            }
        }
        for (int vertex = 0; vertex < count; vertex++) {
            float[] point = points[vertex];
            if (point[9] > 1.0F) {
                point[9] = 1.0F;
            }
        }
    }

    // Projects a point and returns bits telling which sides of the view it lies outside.
    final int outcode(float x, float y, float z) {
        float viewX = x * m00 + y * m01 + z * m02 + m03;
        float depth = x * m10 + y * m11 + z * m12 + m13;
        float viewY = x * m20 + y * m21 + z * m22 + m23;
        float inverseDepth = 1.0F / depth;
        float screenX = viewX * inverseDepth * scaleX + centerX;
        float screenY = viewY * inverseDepth * scaleY + centerY;
        int code = 0;
        // Bits: 1 left, 2 right, 4 top, 8 bottom, 0x10 near, 0x20 far.
        if (screenX < 0.0F) {
            code |= 1;
        } else if (screenX > clipRight) {
            code |= 2;
        }
        if (screenY < 0.0F) {
            code |= 4;
        } else if (screenY > clipBottom) {
            code |= 8;
        }
        // Depth below 1 is outside the near limit that drawFace also clips against.
        if (depth < 1.0F) {
            code |= 0x10;
        } else if (depth > farClip) {
            code |= 0x20;
        }
        return code;
    }

    // Clips the polygon in clipIn against the current plane into clipOut; returns the new vertex count.
    private int clipPolygon(int count) {
        // Precondition: clipIn[count] must repeat clipIn[0], because the loop walks edges up to
        // index count inclusive.
        float[] previous = clipIn[0];
        float previousDistance = previous[0] * planeA + previous[1] * planeB + previous[2] * planeC + planeD;
        // A point exactly on the plane counts as inside.
        int previousInside = !(previousDistance >= 0.0F) ? 0 : 1;
        int outCount = 0;
        for (int index = 1; index <= count; index++) {
            float[] current = clipIn[index];
            float distance = current[0] * planeA + current[1] * planeB + current[2] * planeC + planeD;
            int inside = !(distance >= 0.0F) ? 0 : 1;
            if ((previousInside ^ inside) != 0) {
                int crossed = 1;
                // t is where the edge crosses the plane; distances 2 and -6 give t = 0.25. The two
                // ends lie on different sides, so the divisor is never zero.
                float t = previousDistance / (previousDistance - distance);
                // New vertices come from the clipVertices pool, which drawFace resets for each
                // face. Inside vertices are passed on by reference, not copied.
                float[] point = clipVertices[clipVertexCount++];
                point[0] = previous[0] + (current[0] - previous[0]) * t;
                point[1] = previous[1] + (current[1] - previous[1]) * t;
                point[2] = previous[2] + (current[2] - previous[2]) * t;
                // Index 1 holds depth. The screen position is recomputed with outcode's
                // projection, and index 5 keeps the depth.
                float inverseDepth = 1.0F / point[1];
                point[3] = point[0] * inverseDepth * scaleX + centerX;
                point[4] = point[2] * inverseDepth * scaleY + centerY;
                point[5] = point[1];
                point[6] = previous[6] + (current[6] - previous[6]) * t;
                if (textured) {
                    point[7] = previous[7] + (current[7] - previous[7]) * t;
                    point[8] = previous[8] + (current[8] - previous[8]) * t;
                }
                clipOut[outCount++] = point;
            }
            if (inside != 0) {
                clipOut[outCount++] = current;
            }
            previousInside = inside;
            previous = current;
            previousDistance = distance;
        }
        return outCount;
    }

    final void copyMatrix(float[] source, float[] target) {
        // Both arrays need at least 12 entries.
        System.arraycopy(source, 0, target, 0, 12);
    }

    // Makes an object that shares the geometry of another but has its own transformed data.
    private final void cloneObject(int source, int target) {
        int vertexCount = vertexCounts[target] = vertexCounts[source];
        objectModes[target] = objectModes[source];
        int faceCount = faceCounts[target] = faceCounts[source];
        objectTypes[target] = objectTypes[source];
        objectParents[target] = objectParents[source];
        // Geometry, normals and texture coordinates are shared with the source. Transformed
        // points, flags and faces are new, so per-instance changes stay separate.
        vertices[target] = vertices[source];
        vertexNormals[target] = vertexNormals[source];
        transformed[target] = new float[vertexCount][10];
        vertexFlags[target] = new int[vertexCount];
        texCoords[target] = texCoords[source];
        faces[target] = new int[faceCount][9];
        for (int face = 0; face < faceCount; face++) {
            // Face rows are copied one by one; cloning only the outer array would share them.
            System.arraycopy(faces[source][face], 0, faces[target][face], 0, 9);
        }
    }

    void repaintFrame() {
        try {
            // A NoSuchMethodError from updateImage is ignored so the frame is still drawn.
            updateImage();
        } catch (NoSuchMethodError e) {}
        drawFrame(appletGraphics);
    }

    // True unless all eight corners of the object's bounding box lie outside the same side of the view.
    final boolean isVisible(int obj) {
        float minX = bounds[obj][0];
        float minY = bounds[obj][1];
        float minZ = bounds[obj][2];
        float maxX = bounds[obj][3];
        float maxY = bounds[obj][4];
        float maxZ = bounds[obj][5];
        int code = outcode(minX, minY, minZ);
        if (code == 0) {
            return true;
        }
        // Outcodes are ANDed across the corners. Only a bit that every corner shares proves the
        // box lies wholly off one side, so boxes straddling a corner of the view are still drawn.
        int code1 = code & outcode(minX, minY, maxZ);
        if (code1 == 0) {
            return true;
        }
        int code2 = code1 & outcode(minX, maxY, minZ);
        if (code2 == 0) {
            return true;
        }
        int code3 = code2 & outcode(minX, maxY, maxZ);
        if (code3 == 0) {
            return true;
        }
        int code4 = code3 & outcode(maxX, minY, minZ);
        if (code4 == 0) {
            return true;
        }
        int code5 = code4 & outcode(maxX, minY, maxZ);
        if (code5 == 0) {
            return true;
        }
        int code6 = code5 & outcode(maxX, maxY, minZ);
        if (code6 == 0) {
            return true;
        }
        if ((code6 & outcode(maxX, maxY, maxZ)) != 0) {
            return false;
        }
        return true;
    }

    // Decodes literal/length and distance codes into the 32K window and the output buffer.
    private void inflateCodes(int[][][] literalTables, int[][][] distanceTables, int literalBits, int distanceBits) {
        int literalMask = bitMasks[literalBits];
        int distanceMask = bitMasks[distanceBits];
        while (true) {
            fillBitBuffer(literalBits);
            int index = bitBuffer & literalMask;
            int[][] table = literalTables[0];
            int op = table[1][index];
            // An op above 16 points to a subtable. The bits used so far are dropped, table[3]
            // names the subtable, and op - 16 is the width of its index.
            if (op > 16) {
                do {
                    int used = table[0][index];
                    bitCount -= used;
                    bitBuffer >>>= used;
                    op -= 16;
                    fillBitBuffer(op);
                    table = literalTables[table[3][index]];
                    index = bitBuffer & bitMasks[op];
                    op = table[1][index];
                } while (op > 16);
            }
            int used = table[0][index];
            bitCount -= used;
            bitBuffer >>>= used;
            // Op 16 is a literal byte from table[2]. It also goes into the window so later
            // back-references can copy it.
            if (op == 16) {
                window[windowPos++] = (byte) table[2][index];
                if (windowPos == 32768) {
                    windowPos = 0;
                }
                // output never wraps, so it must be large enough for everything decoded.
                output[outputPos++] = (byte) table[2][index];
                continue;
            }
            // Op 15 ends the block.
            if (op == 15) {
                return;
            }
            // Any other op is the number of extra bits added to the base length in table[2].
            int length = table[2][index] + readBits(op);
            fillBitBuffer(distanceBits);
            int distanceIndex = bitBuffer & distanceMask;
            int[][] distanceTable = distanceTables[0];
            int distanceOp = distanceTable[1][distanceIndex];
            if (distanceOp > 16) {
                do {
                    int distanceUsed = distanceTable[0][distanceIndex];
                    bitCount -= distanceUsed;
                    bitBuffer >>>= distanceUsed;
                    distanceOp -= 16;
                    fillBitBuffer(distanceOp);
                    distanceTable = distanceTables[distanceTable[3][distanceIndex]];
                    distanceIndex = bitBuffer & bitMasks[distanceOp];
                    distanceOp = distanceTable[1][distanceIndex];
                } while (distanceOp > 16);
            }
            int distanceUsed = distanceTable[0][distanceIndex];
            bitCount -= distanceUsed;
            bitBuffer >>>= distanceUsed;
            // The start is the window position minus the base distance minus the extra bits, and
            // it may go negative. Masking with 0x7fff wraps it, so windowPos 10 with distance 20
            // gives -10, then 32758.
            int from = windowPos - distanceTable[2][distanceIndex] - readBits(distanceOp);
            do {
                from &= 0x7fff;
                // The chunk stops wherever source or destination first reaches the 32768 end, so
                // neither index runs past the window. The loop then masks from again to wrap it.
                int room = 32768 - (from > windowPos ? from : windowPos);
                int chunk = room > length ? length : room;
                length -= chunk;
                // When the destination starts fewer than chunk bytes after the source, the copy
                // must reread bytes it has just written, so a distance of 1 repeats one byte
                // length times. System.arraycopy copies as if through a temporary array and would
                // not repeat them.
                if (windowPos - from < chunk) {
                    // overlapping copy, byte by byte
                    while (chunk-- > 0) {
                        window[windowPos++] = window[from];
                        output[outputPos++] = window[from++];
                    }
                    if (windowPos == 32768) {
                        windowPos = 0;
                    }
                } else {
                    System.arraycopy(window, from, window, windowPos, chunk);
                    System.arraycopy(window, from, output, outputPos, chunk);
                    from += chunk;
                    windowPos += chunk;
                    outputPos += chunk;
                    if (windowPos == 32768) {
                        windowPos = 0;
                    }
                }
            } while (length > 0);
        }
    }

    public void destroy() {
        if (thread != null) {
            thread.stop();
        }
        if (offscreenImage != null) {
            offscreenImage.flush();
            offscreenImage = null;
        }
        if (offscreenGraphics != null) {
            offscreenGraphics.dispose();
            offscreenGraphics = null;
        }
    }

    // Composes the frame with loading bar, hover label and control buttons, then shows it.
    final void drawFrame(Graphics graphics) {
        // Nothing is drawn until the frame image, the offscreen buffer and the target graphics all
        // exist.
        if (frameImage != null && offscreenGraphics != null && graphics != null) {
            offscreenGraphics.drawImage(frameImage, 0, 0, this);
            if (loadingMessage != null) {
                offscreenGraphics.setFont(loadingFont);
                offscreenGraphics.setColor(loadingColor);
                int charsWidth = toolkit.getFontMetrics(loadingFont).charsWidth(loadingMessage.toCharArray(), 0, loadingMessage.length());
                offscreenGraphics.drawString(loadingMessage, screenWidth / 2 - charsWidth / 2, screenHeight / 2 - 5);
                offscreenGraphics.setColor(progressBorder);
                // The bar spans half the width and is centered. At width 400 it starts at x 100,
                // and 50 percent fills 100 pixels.
                offscreenGraphics.drawRect(screenWidth / 2 - screenWidth / 4 - 1, screenHeight / 2, screenWidth / 2 + 1, 3);
                offscreenGraphics.setColor(loadingColor);
                offscreenGraphics.fillRect(screenWidth / 2 - screenWidth / 4, screenHeight / 2 + 1, screenWidth / 2 * loadingPercent / 100, 2);
            }
            // A non-negative hoverIndex names an object label; -2 to -8 highlight the seven
            // buttons from left to right.
            if (hoverIndex > -1 && showLabels) {
                String label = labels[hoverIndex];
                if (label != null) {
                    offscreenGraphics.setFont(labelFont);
                    if (labelBackground != null) {
                        int charsWidth = toolkit.getFontMetrics(labelFont).charsWidth(label.toCharArray(), 0, label.length());
                        int size = labelFont.getSize();
                        offscreenGraphics.setColor(labelBackground);
                        offscreenGraphics.fillRect(labelX - 1, labelY - size + 2, charsWidth + 3, size + 2);
                    }
                    if (labelShadow != null) {
                        offscreenGraphics.setColor(labelShadow);
                        offscreenGraphics.drawString(label, labelX + 1, labelY + 1);
                    }
                    offscreenGraphics.setColor(labelColor);
                    offscreenGraphics.drawString(label, labelX, labelY);
                }
            }
            if (showControls) {
                // Seven equal buttons are centered; width 400 gives 57-pixel buttons starting at x
                // 0.
                int buttonWidth = screenWidth / 7;
                int leftX = (screenWidth - 7 * buttonWidth) / 2;
                polyX[0] = leftX + 2;
                polyX[1] = polyX[2] = leftX + buttonWidth - 2;
                polyY[0] = controlsY + 7;
                polyY[1] = controlsY + 1;
                polyY[2] = controlsY + 12;
                drawButton(leftX, buttonWidth, controlsY, 3, hoverIndex == -2);
                int upX = leftX + buttonWidth;
                polyX[0] = upX + buttonWidth / 2;
                polyX[1] = upX + 2;
                polyX[2] = upX + buttonWidth - 2;
                polyY[0] = controlsY + 1;
                polyY[1] = controlsY + 12;
                polyY[2] = controlsY + 12;
                drawButton(upX, buttonWidth, controlsY, 3, hoverIndex == -3);
                int peakX = upX + buttonWidth;
                polyX[0] = peakX + 2;
                polyX[1] = peakX + buttonWidth / 3;
                polyX[2] = peakX + buttonWidth / 2;
                polyX[3] = peakX + 2 * buttonWidth / 3;
                polyX[4] = peakX + buttonWidth - 2;
                polyY[0] = controlsY + 12;
                polyY[1] = controlsY + 3;
                polyY[2] = controlsY + 12;
                polyY[3] = controlsY + 3;
                polyY[4] = controlsY + 12;
                drawButton(peakX, buttonWidth, controlsY, 5, hoverIndex == -4);
                int toggleX = peakX + buttonWidth;
                // controlState 1 shows a wide rectangle, otherwise a narrow one.
                if (controlState == 1) {
                    polyX[0] = toggleX + 2;
                    polyX[1] = toggleX + 2;
                    polyX[2] = toggleX + buttonWidth - 2;
                    polyX[3] = toggleX + buttonWidth - 2;
                    polyY[0] = controlsY + 12;
                    polyY[1] = controlsY + 3;
                    polyY[2] = controlsY + 3;
                    polyY[3] = controlsY + 12;
                    drawButton(toggleX, buttonWidth, controlsY, 4, hoverIndex == -5);
                } else {
                    polyX[0] = toggleX + buttonWidth / 3;
                    polyX[1] = toggleX + buttonWidth / 3;
                    polyX[2] = toggleX + 2 * buttonWidth / 3;
                    polyX[3] = toggleX + 2 * buttonWidth / 3;
                    polyY[0] = controlsY + 10;
                    polyY[1] = controlsY + 5;
                    polyY[2] = controlsY + 5;
                    polyY[3] = controlsY + 10;
                    drawButton(toggleX, buttonWidth, controlsY, 4, hoverIndex == -5);
                }
                int valleyX = toggleX + buttonWidth;
                polyX[0] = valleyX + 2;
                polyX[1] = valleyX + buttonWidth / 3;
                polyX[2] = valleyX + buttonWidth / 2;
                polyX[3] = valleyX + 2 * buttonWidth / 3;
                polyX[4] = valleyX + buttonWidth - 2;
                polyY[0] = controlsY + 3;
                polyY[1] = controlsY + 12;
                polyY[2] = controlsY + 3;
                polyY[3] = controlsY + 12;
                polyY[4] = controlsY + 3;
                drawButton(valleyX, buttonWidth, controlsY, 5, hoverIndex == -6);
                int downX = valleyX + buttonWidth;
                polyX[0] = downX + buttonWidth / 2;
                polyX[1] = downX + 2;
                polyX[2] = downX + buttonWidth - 2;
                polyY[0] = controlsY + 12;
                polyY[1] = controlsY + 3;
                polyY[2] = controlsY + 3;
                drawButton(downX, buttonWidth, controlsY, 3, hoverIndex == -7);
                int rightX = downX + buttonWidth;
                polyX[0] = rightX + buttonWidth - 2;
                polyX[1] = polyX[2] = rightX + 2;
                polyY[0] = controlsY + 7;
                polyY[1] = controlsY + 1;
                polyY[2] = controlsY + 12;
                drawButton(rightX, buttonWidth, controlsY, 3, hoverIndex == -8);
            }
            graphics.drawImage(offscreenImage, 0, 0, this);
        }
    }

    // Draws one control button with the symbol held in polyX/polyY.
    private void drawButton(int x, int width, int y, int pointCount, boolean highlighted) {
        // Highlighting swaps fill and symbol colors. polyX and polyY must be filled before the
        // call, and only the first pointCount points are used.
        if (highlighted) {
            offscreenGraphics.setColor(buttonEdge);
        } else {
            offscreenGraphics.setColor(buttonFill);
        }
        offscreenGraphics.fillRect(x, y, width, 14);
        offscreenGraphics.setColor(buttonEdge);
        offscreenGraphics.drawRect(x, y, width, 14);
        if (highlighted) {
            offscreenGraphics.setColor(buttonFill);
        } else {
            offscreenGraphics.setColor(buttonEdge);
        }
        offscreenGraphics.fillPolygon(polyX, polyY, pointCount);
    }

    // Clips a face if needed, computes vertex shading and rasterizes it as a triangle fan.
    private void drawFace(int[] face, float[][] points, float[][] uvs) {
        int count = 3;
        clipVertexCount = 0;
        // The low 16 bits of face[7] select the mode; 1 means textured.
        int mode = face[7] & 0xffff;
        textured = mode == 1;
        // -1 means no texture, and the texture set for an earlier face stays in place.
        if (face[6] != -1) {
            textureSize = textureSizes[face[6]];
            texturePixels = textures[face[6]];
        }
        for (int index = 0; index < 3; index++) {
            float[] vertex = clipVertices[clipVertexCount++];
            clipIn[index] = vertex;
            System.arraycopy(points[face[index]], 0, vertex, 0, 5);
            // Index 5 repeats the depth so the block copied from index 3 carries it beside the
            // screen position.
            vertex[5] = vertex[1];
            vertex[6] = points[face[index]][9];
            if (textured) {
                vertex[7] = uvs[face[index + 3]][0];
                vertex[8] = uvs[face[index + 3]][1];
            }
        }
        // 0x15 holds outcode's left (1), top (4) and near (0x10) bits, the three sides clipped
        // below.
        if ((face[8] & 0x15) != 0) {
            clipIn[count] = clipIn[0];
            // Keeps depth - 1 >= 0, the same near limit outcode uses, so the 1 / depth used to
            // reproject new vertices stays finite and positive.
            planeA = 0.0F;
            planeB = 1.0F;
            planeC = 0.0F;
            planeD = -1.0F;
            int clipped = clipPolygon(count);
            if (clipped < 3) {
                return;
            }
            // Swap so this pass's output becomes the next pass's input. The entry after the last
            // vertex repeats the first one to close the polygon.
            swapList = clipIn;
            clipIn = clipOut;
            clipOut = swapList;
            clipIn[clipped] = clipIn[0];
            // With positive depth, x * scaleX + depth * centerX >= 0 is the same test as screen x
            // >= 0. This plane is only valid after the near clip has made every depth at least 1.
            planeA = scaleX;
            planeB = centerX;
            planeC = 0.0F;
            planeD = 0.0F;
            int clipped2 = clipPolygon(clipped);
            if (clipped2 < 3) {
                return;
            }
            swapList = clipIn;
            clipIn = clipOut;
            clipOut = swapList;
            clipIn[clipped2] = clipIn[0];
            // The same test for screen y >= 0, using the view y in index 2.
            planeA = 0.0F;
            planeB = centerY;
            planeC = scaleY;
            planeD = 0.0F;
            count = clipPolygon(clipped2);
            if (count < 3) {
                return;
            }
        } else {
            // Unclipped faces also swap, so clipOut holds the three vertices read below and count
            // stays 3.
            swapList = clipIn;
            clipIn = clipOut;
            clipOut = swapList;
        }
        // Copies indices 3 to 8: screen x, screen y, depth, light, u and v.
        System.arraycopy(clipOut[0], 3, vertexA, 0, 6);
        // Mode 0 scales the vertex light by lightScale, mode 1 uses it as is, and mode 2 ignores
        // it; other modes keep the light value unchanged. With light 0.5, lightScale 1 and
        // ambientLight 0.2, mode 0 gives 0.8 + 0.2 + 0.125 = 1.125.
        switch (shadingMode) {
            case 0:
                vertexA[3] = 1.6F * vertexA[3] * lightScale + ambientLight + 0.125F;
                break;
            case 1:
                vertexA[3] = 1.6F * vertexA[3] + ambientLight + 0.125F;
                break;
            case 2:
                vertexA[3] = 1.6F * lightScale + ambientLight + 0.125F;
                break;
            default:
                break;
        }
        vertexA[3] += brightness;
        // Shade is capped at 1.7.
        if (vertexA[3] > 1.7F) {
            vertexA[3] = 1.7F;
        }
        if (fogEnabled) {
            // Within 3 units of the far clip a vertex gets the minimum shade. Past fogStart it
            // fades linearly, so farClip 100, depth 80 and fogFactor 0.02 scale it by 0.4.
            if (vertexA[2] >= farClip - 3.0F) {
                vertexA[3] = 0.125F;
            } else if (vertexA[2] > fogStart) {
                vertexA[3] = vertexA[3] * (farClip - vertexA[2]) * fogFactor;
            }
            // The 0.125 floor applies only while fog is on.
            if (vertexA[3] < 0.125F) {
                vertexA[3] = 0.125F;
            }
        }
        // The polygon is drawn as a fan around vertex 0, with triangles (0, i-1, i). A five-vertex
        // clipped polygon gives three triangles.
        int next = 1;
        for (int index = 2; index < count; index++) {
            System.arraycopy(clipOut[next++], 3, vertexB, 0, 6);
            System.arraycopy(clipOut[next], 3, vertexC, 0, 6);
            switch (shadingMode) {
                case 0:
                    vertexB[3] = 1.6F * vertexB[3] * lightScale + ambientLight + 0.125F;
                    vertexC[3] = 1.6F * vertexC[3] * lightScale + ambientLight + 0.125F;
                    break;
                case 1:
                    vertexB[3] = 1.6F * vertexB[3] + ambientLight + 0.125F;
                    vertexC[3] = 1.6F * vertexC[3] + ambientLight + 0.125F;
                    break;
                case 2:
                    // Mode 2 copies vertexA's shade, so the whole face is flat.
                    vertexB[3] = vertexC[3] = vertexA[3];
                    break;
                default:
                    break;
            }
            vertexB[3] += brightness;
            vertexC[3] += brightness;
            if (vertexB[3] > 1.7F) {
                vertexB[3] = 1.7F;
            }
            if (vertexC[3] > 1.7F) {
                vertexC[3] = 1.7F;
            }
            if (fogEnabled) {
                if (vertexB[2] >= farClip - 3.0F) {
                    vertexB[3] = 0.125F;
                } else if (vertexB[2] > fogStart) {
                    vertexB[3] = vertexB[3] * (farClip - vertexB[2]) * fogFactor;
                }
                if (vertexC[2] >= farClip - 3.0F) {
                    vertexC[3] = 0.125F;
                } else if (vertexC[2] > fogStart) {
                    vertexC[3] = vertexC[3] * (farClip - vertexC[2]) * fogFactor;
                }
                if (vertexB[3] < 0.125F) {
                    vertexB[3] = 0.125F;
                }
                if (vertexC[3] < 0.125F) {
                    vertexC[3] = 0.125F;
                }
            }
            setupTriangle();
            if (mode == 1) {
                drawTriangle();
            } else {
                drawSpans();
            }
        }
    }
}
