import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class anfy3d extends Applet implements Runnable, ImageObserver {

    int[][] faceIndices;
    int[] animFrame;
    int[] depthOrder;
    int[] colorIndex;
    int bonesLoaded;
    float scale;
    int dragStartX;
    int dragStartY;
    int frameCounter2;
    private Frame hostFrame;
    boolean editMode;
    private byte[] packedData;
    private int bitCount;
    private int bitBuffer;
    private static final int[] bitMasks;
    private int bytePos;
    int[] cameraPos;
    int[] cameraRot;
    int[] cameraScale;
    private static final int[] SHADE_TABLE;
    private Color background;
    int modelCount;
    float[] rotation;
    float[][] cameraParams;
    int[] faceVertices;
    int[][] faceTable;
    int[][] edgeTable;
    int[] linkCount;
    int[] childIndex;
    int[][] colorMaps;
    int[] currentKey;
    private long lastFrameTime;
    int deltaZ;
    float cosA;
    float matrix10;
    float mvTy;
    float mvTx;
    float matrix20;
    float matrix01;
    float matrix11;
    float matrix21;
    float matrix02;
    float accelX;
    float accelY;
    float accelZ;
    private boolean sceneReady;
    float[][][] meshVertices;
    int[][][] faceCache;
    int buttonStyle;
    float fadeEnd;
    private Graphics offscreenGraphics;
    boolean gameStarted;
    boolean depthEnabled;
    boolean animationSupported;
    int maxObjects;
    int[] colorMap;
    float centerX;
    float centerY;
    float scaleX;
    float scaleY;
    int currentColor;
    int clipBottom;
    float brightnessBias;
    float alphaLevel;
    int alphaBits;
    int[] pixelBuffer2;
    boolean blendEnabled;
    int clipRight;
    int[] spanStart;
    int[] depthBuffer;
    int[] objectColors;
    int[][] opcodeTargets;
    boolean[] opaque;
    int canvasHeight;
    int buttonCount;
    int renderMode2;
    int hitX;
    int hitY;
    int[][] childLists;
    int[] faceTexture;
    String[] imageNames;
    URL[] imageUrls;
    float[][] baseTransforms;
    int[] faceFlags;
    String[] labelList;
    float[][] localTransforms;
    int[] groups;
    int[] keyFlags;
    int hoverButton;
    float[][] vertexData;
    int[] frameCounts;
    boolean[] faceVisible;
    int drawCount;
    int[][] faceVertexCounts;
    int cacheLevel;
    int boundsCount;
    int blockCount;
    int[] blockIndices;
    int[] blockParents;
    int[] blockKinds;
    int faceCount;
    int dataOffset;
    int[] drawOrder;
    int[] animFrames;
    float[] lightIntensity;
    float[] lightDistance;
    float[] faceVisibility;
    float[] depthA;
    float[] depthB;
    float[] depthC;
    float[] planeU;
    float[] planeV;
    float[] planeZ;
    float[][][] faceMatrices;
    int[][] faceIndexGroups;
    int keyCount;
    int keyStep;
    boolean autoPlay;
    int activeTrack;
    anfy frameSource;
    MemoryImageSource pixelSource;
    private boolean loaded2;
    private URL documentBase;
    float[][][] lightVectors;
    int[][] colorIds;
    float[][][] meshCacheC;
    int[][] meshCacheD;
    int[] bgPixels;
    private String callbackName;
    Thread animThread;
    int[][][] faceIndices2;
    int[][] vertexFlags;
    float[][][] faceData;
    float[][][] faceNormals;
    float[][] faceCenters;
    int faceCounts[];
    int morphTargets[];
    int morphCounts[];
    float faceVerts[][][];
    float[][] vertexPositions;
    int faceIndexList[];
    int uncompressedSize;
    Lware loader;
    byte[] data;

    public final boolean mouseDown(Event _ev, int x, int y) {
        if (!loaded2 && !sceneReady) {
            sceneReady = true;
            loader.show();
            loader.toFront();
            loader.requestFocus();
        } else {
            if (buttonStyle == 0 && !depthEnabled && documentBase != null && loaded2) {
                getAppletContext().showDocument(documentBase, callbackName);
            }
            if (hoverButton >= 0 && imageUrls[hoverButton] != null && loaded2) {
                getAppletContext().showDocument(imageUrls[hoverButton], callbackName);
                return true;
            }
        }
        autoPlay = true;
        dragStartX = x;
        hitX = x;
        keyCount = x;
        dragStartY = y;
        hitY = y;
        keyStep = y;
        frameCounter2 = 0;
        if (editMode) {
            switch (hoverButton) {
                default:
                    break;

                case -2: 
                    dragStartX -= 40;
                    break;

                case -3: 
                    frameCounter2 -= 40;
                    break;

                case -4: 
                    dragStartY -= 40;
                    break;

                case -6: 
                    dragStartY += 40;
                    break;

                case -7: 
                    frameCounter2 += 40;
                    break;

                case -8: 
                    dragStartX += 40;
                    break;
            }
        }
        return true;
    }

    public final boolean mouseDrag(Event _ev, int x, int y) {
        hitX = x;
        hitY = y;
        if (!editMode) {
            dragStartX = x;
            dragStartY = y;
        }
        return true;
    }

    public final boolean mouseEnter(Event _ev, int _x, int _y) {
        gameStarted = true;
        return true;
    }

    public final boolean mouseExit(Event _ev, int _x, int _y) {
        gameStarted = false;
        return true;
    }

    public final boolean mouseMove(Event _ev, int x, int y) {
        hitX = x;
        hitY = y;
        return true;
    }

    public final boolean mouseUp(Event _ev, int _x, int _y) {
        autoPlay = false;
        return true;
    }

    final void buildTransform(float qw, float qx, float qy, float qz,
                             float tx, float ty, float tz,
                             float sx, float sy, float sz,
                             float[] m) {
        m[0] = sx * (1.0F - 2.0F * qx * qx - 2.0F * qy * qy);
        m[3] = sy * (2.0F * (qw * qx + qz * qy));
        m[6] = sz * (2.0F * (qw * qy - qz * qx));
        m[1] = sx * (2.0F * (qw * qx - qz * qy));
        m[4] = sy * (1.0F - 2.0F * qw * qw - 2.0F * qy * qy);
        m[7] = sz * (2.0F * (qx * qy + qz * qw));
        m[2] = sx * (2.0F * (qw * qy + qz * qx));
        m[5] = sy * (2.0F * (qx * qy - qz * qw));
        m[8] = sz * (1.0F - 2.0F * qw * qw - 2.0F * qx * qx);
        m[9] = tx;
        m[10] = ty;
        m[11] = tz;
    }

    final InputStream openResource(String name) {
        InputStream stream;
        try {
            stream = (new URL(getCodeBase(), name)).openStream();
        } catch (Exception exception) {
            return null;
        }
        byte[] bytes = readAll(stream);
        // gzip-compressed resources are inflated first
        if (bytes[0] == 31 && bytes[1] == -117) {
            inflateGzip(bytes);
            bytes = decodeData();
        }
        return new ByteArrayInputStream(bytes);
    }

    public final void paint(Graphics g) {
        paintFrame(g);
    }

    void grabPixels(Image image, int x, int y, int width, int height,
			     int[] pixels, int offset, int stride) {
        PixelGrabber grabber = new PixelGrabber(image,x,y,width,height,pixels,offset,stride);
	try {
	    grabber.grabPixels();
	} catch (InterruptedException ie) {
	}
        grabber.status();
    }

    final void multiplyTransform(float[] a, float[] b) {
        float r0 = b[0] * a[0] + b[1] * a[3] + b[2] * a[6];
        float r1 = b[0] * a[1] + b[1] * a[4] + b[2] * a[7];
        float r2 = b[0] * a[2] + b[1] * a[5] + b[2] * a[8];
        float r3 = b[3] * a[0] + b[4] * a[3] + b[5] * a[6];
        float r4 = b[3] * a[1] + b[4] * a[4] + b[5] * a[7];
        float r5 = b[3] * a[2] + b[4] * a[5] + b[5] * a[8];
        float r6 = b[6] * a[0] + b[7] * a[3] + b[8] * a[6];
        float r7 = b[6] * a[1] + b[7] * a[4] + b[8] * a[7];
        float r8 = b[6] * a[2] + b[7] * a[5] + b[8] * a[8];
        float r9 = b[9] * a[0] + b[10] * a[3] + b[11] * a[6] + a[9];
        float r10 = b[9] * a[1] + b[10] * a[4] + b[11] * a[7] + a[10];
        float r11 = b[9] * a[2] + b[10] * a[5] + b[11] * a[8] + a[11];
        b[0] = r0;
        b[1] = r1;
        b[2] = r2;
        b[3] = r3;
        b[4] = r4;
        b[5] = r5;
        b[6] = r6;
        b[7] = r7;
        b[8] = r8;
        b[9] = r9;
        b[10] = r10;
        b[11] = r11;
    }

    void initTables() {
        int index = 0;

        for (int row = 0; row < 8192; row++) {
            colorMap[index++] = 0;
        }

        for (int row = 0; row < 512; row++) {
            for (int col = 0; col < 256; col++) {
                float value = (float) ((col * row) / 255F);
                if (value > 255F) {
                    value = 255F;
                }

                colorMap[index++] = (int) value;
            }
        }

        for (int f = 0; f < faceCount; f++) {
            int obj = faceIndexList[f];
            int morph = morphTargets[obj];
            int sumA = 0;
            int prevKey = -1;
            int countB = 0;

            for (int layer = 0; layer < faceCounts[obj]; layer++) {
                int[] entry = faceIndices2[obj][layer];
                int texKey = entry[6];

                if (texKey == -1) {
                    texKey = faceFlags[obj];
                }

                int mapKey;
		int mapFlag;
		int mapSide;
                if (texKey == -1) {
                    mapKey = -1;
		    mapFlag = 0;
		    mapSide = 1;
                } else if (cacheLevel == 0) {
                    mapKey = -1;
		    mapFlag = 0;
		    mapSide = 0;
                } else if (opcodeTargets[texKey] != null && morph == 0)
                {
                    mapKey = texKey;
		    mapFlag = 0;
		    mapSide = opaque[texKey] ? 0 : 1;
                } else if (opcodeTargets[texKey] != null) {
                    mapKey = texKey;
		    mapFlag = 1;
		    mapSide = opaque[texKey] ? 0 : 1;
                } else {
                    mapKey = texKey;
		    mapFlag = 0;
		    mapSide = opaque[texKey] ? 0 : 1;
                }

                entry[6] = mapKey;
                entry[7] = mapFlag | (mapSide << 16);

            }

        }

        for (int i = 0; i < drawCount; i++) {
            int obj = currentKey[i];
            float f = (float) childIndex[obj] / 320F;
            float f1 = (float) (childIndex[obj] * 0.75f) / 240F;
			cameraParams[obj] = new float[6];
            cameraParams[obj][0] = f * 500F;
            cameraParams[obj][1] = -f1 * 500F;
            cameraParams[obj][2] = childIndex[obj] / 2;
            cameraParams[obj][3] = faceVertices[obj] / 2;
            cameraParams[obj][4] = 0.0F;
            cameraParams[obj][5] = 0.785F;
            faceTable[obj] = new int[faceVertices[obj]];
            int offset = 0;
            for (int row = 0; row < faceVertices[obj]; row++) {
                faceTable[obj][row] = offset;
                offset += childIndex[obj];
            }
        }
		computeBounds();
		computeFaceNormals();
	}

	void updateImage() {
        try {
            if (animationSupported) {
                pixelSource.newPixels();
            } else {
                frameSource.startProduction(frameSource.getConsumer());
            }
        } catch (NoSuchMethodError nosuchmethoderror) {
		}
    }

    private void projectVertices(int index) {
        float[] vertices = vertexPositions[index];
        float[][] projected = faceVerts[index];
        int[] flags = vertexFlags[index];
        int count = morphCounts[index];
        float right = clipRight;
        float bottom = clipBottom;
        float sx = scaleX;
        float sy = scaleY;
        float ox = centerX;
        float oy = centerY;
        int vi = 0;
        float zBias = 0F;
        if (renderMode2 == 3) {
            zBias = 1.125F;
        }

        for (int v = 0; v < count; v++) {
            float[] p = projected[v];
            float vx = vertices[vi];
            float vy = vertices[vi + 1];
            float vz = vertices[vi + 2];
			vi += 3;
			float tx, ty, tz, invW, screenX, screenY;
            p[0] = tx = vx * cosA + vy * matrix01 + vz * matrix02 + accelZ;
            p[1] = ty = vx * matrix10 + vy * matrix11 + vz * accelX + mvTy;
            p[2] = tz = vx * matrix20 + vy * matrix21 + vz * accelY + mvTx;
            p[5] = invW = 1.0F / ty;
            p[3] = screenX = tx * invW * sx + ox;
            p[4] = screenY = tz * invW * sy + oy;
            p[9] = zBias;
            // clip outcode: left, right, top, bottom, near, far
            int flag = 0;
            if (screenX < 0F) {
			    flag |= 1;
            } else if (screenX > right) {
    			flag |= 2;
            }
            if (screenY < 0F) {
			    flag |= 4;
            } else if (screenY > bottom) {
			    flag |= 8;
            }
            if (ty < 1.0F) {
			    flag |= 0x10;
            } else if (ty > fadeEnd) {
    			flag |= 0x20;
            }
            flags[v] = flag;
        }
    }

    private int readByte(int offset) {
        return data[offset] & 0xff;
    }

    final byte[] readAll(InputStream stream) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
			byte[] chunk = new byte[512];
			boolean done = false;
            while (!done) {
                int count = stream.read(chunk);
                if (count == -1) {
                    done = true;
                } else {
                    output.write(chunk, 0, count);
                    output.flush();
                }
            }

            byte[] result = output.toByteArray();
            output.close();
			output = null;
            stream.close();
			stream = null;
            System.gc();
            return result;
        } catch (Exception exception) {
            return null;
        }
    }

    byte[] decodeData() {
        byte[] bytes = new byte[uncompressedSize];
        inflate(dataOffset, bytes);
        return bytes;
    }

    private int readInt(int offset) {
        return (data[offset] & 0xff)
               | ((data[offset + 1] & 0xff) << 8)
               | ((data[offset + 2] & 0xff) << 16)
               | ((data[offset + 3] & 0xff) << 24);
    }

    String readString(DataInputStream stream) throws IOException {
        StringBuffer buffer = new StringBuffer();
        for (int ch = stream.readUnsignedByte(); ch != 0; ch = stream.readUnsignedByte()) {
            buffer.append((char) ch);
        }

        return new String(buffer);
    }

    private int readShort(int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    private final void copyObjects(int[] sources, int target) {
        for (int k = 0; k < sources.length; k++) {
            int src = sources[k];
            growAllArrays();
            int dst = boundsCount++;
            labelList[dst] = labelList[src];
            imageUrls[dst] = imageUrls[src];
            imageNames[dst] = imageNames[src];
            faceTexture[dst] = faceTexture[src];
            faceFlags[dst] = faceFlags[src];
            frameCounts[dst] = frameCounts[src];
            groups[dst] = target;
            faceVisible[dst] = true;
            localTransforms[dst] = localTransforms[src];
            baseTransforms[dst] = new float[12];
            vertexData[dst] = new float[12];
			blockIndices[dst] = blockIndices[src];
			animFrame[dst] = animFrame[src];
			faceMatrices[dst] = faceMatrices[src];
			faceIndexGroups[dst] = faceIndexGroups[src];
			blockParents[dst] = blockParents[src];
			depthOrder[dst] = depthOrder[src];
			lightVectors[dst] = lightVectors[src];
			colorIds[dst] = colorIds[src];
			blockKinds[dst] = blockKinds[src];
			colorIndex[dst] = colorIndex[src];
			meshCacheC[dst] = meshCacheC[src];
			meshCacheD[dst] = meshCacheD[src];
			faceVertexCounts[dst] = faceVertexCounts[src];
			faceIndices[dst] = faceIndices[src];
			meshVertices[dst] = meshVertices[src];
			faceCache[dst] = faceCache[src];
            if (frameCounts[src] == 1414678861) {
                copyFace(src, dst);
            } else if (frameCounts[src] == 1330466377) {
                animFrames[dst] = animFrames[src];
                lightIntensity[dst] = lightIntensity[src];
                faceVisibility[dst] = faceVisibility[src];
                lightDistance[dst] = lightDistance[src];
            }
            copyObjects(childLists[src], dst);
        }
	}

	void drawScene() {
        blendEnabled = true;
        for (int i = 0; i < faceCount; i++) {
            int obj = faceIndexList[i];
            if (faceVisible[obj]) {
				continue;
            }
            alphaBits = obj;
            if (alphaBits == hoverButton) {
                brightnessBias = 2.0F;
            } else {
                brightnessBias = 0.0F;
            }
            if (alphaBits > 254) {
                alphaBits = 255;
            }
            alphaBits <<= 24;
            int[][] entries = faceIndices2[obj];
            currentColor = faceTexture[obj];
            for (int layer = 0; layer < faceCounts[obj]; layer++) {
                if ((entries[layer][8] == 0) || (entries[layer][7]
                    < 0xffff)) {
					continue;
                }
                alphaLevel = faceData[obj][layer][6];
                try {
                    setupPolygon(entries[layer], faceVerts[obj], faceNormals[obj]);
                }
                catch (Exception exception) {
                }
            }
        }
        blendEnabled = false;
        for(int i = 0; i < faceCount; i++) {
			int obj = faceIndexList[i];
            if (faceVisible[obj]) {
				continue;
            }
			alphaBits = obj;
			if (alphaBits == hoverButton) {
			    brightnessBias = 2.0F;
			} else {
                brightnessBias = 0.0F;
            }
            if (alphaBits > 254) {
			    alphaBits = 255;
            }
            alphaBits = alphaBits << 24;
            int entries[][];
			entries = faceIndices2[obj];
            currentColor = faceTexture[obj];
			for (int layer = 0; layer < faceCounts[obj]; layer++) {
                if ((entries[layer][8] == 0) || (entries[layer][7] > 0xffff)) {
					continue;
                }
                alphaLevel = faceData[obj][layer][6];
				try {
                    setupPolygon(entries[layer], faceVerts[obj], faceNormals[obj]);
                } catch (Exception exception) {
                }
			}
        }
		for (int i = 0; i < blockCount; i++) {
            int obj = drawOrder[i];
			if (faceVisible[obj]) {
				alphaBits = obj;
                if (alphaBits == hoverButton) {
				    brightnessBias = 2.0F;
                } else {
                    brightnessBias = 0.0F;
                }
                if (alphaBits > 254) {
                    alphaBits = 255;
                }
                alphaBits = alphaBits << 24;
                try {
                    setupFace(obj);
				} catch (Exception exception) {
                }
            }
        }
	}

	public void run() {
        animThread.setPriority(activeTrack);
        System.gc();
		lastFrameTime = System.currentTimeMillis();
        offscreenGraphics = getGraphics();

        String parameter = getParameter(decodeString(""));

        if (parameter != null) {
            showStatus(parameter);
        }

        runAnimation();
    }

    private void renderFrame(int frame) {
        updateFrame(frame);
        updateTransforms();
        updateCamera();
        if (buttonStyle != 0) {
            updateViewMatrix();
        }
    }

    byte wrapIndex(int value, int start, int span, int base) {
        int delta = value - start;
        if (delta >= span) {
            return (byte) delta;
        }

        return (byte) (base - ((span - delta) - 1));
    }

    private void pickObject(int x, int y) {
        if (x > 0 && y > 0 && x < buttonCount && y < canvasHeight) {
            // the object id is kept in the top byte of each pixel
            int id = bgPixels[x + y * buttonCount] >>> 24;
            if (id < boundsCount) {
                if (imageUrls[id] == null && imageNames[id] == null) {
                    hoverButton = -1;
                } else {
                    hoverButton = id;
                }
                return;
            } else {
                hoverButton = -1;
                return;
            }
        }
	}

	final void initSlots(int count) {
        cacheLevel = 0;
		objectColors = new int[count + 1];
        opcodeTargets = new int[count + 1][];
        opaque = new boolean[count + 1];
        maxObjects = count;
        opaque[count] = true;
		objectColors[count] = 0xffffff;
    }

    final void allocateObjects(int count) {
        boundsCount = 0;
        labelList = new String[count];
        imageUrls = new URL[count];
        imageNames = new String[count];
        faceTexture = new int[count];
        faceFlags = new int[count];
        frameCounts = new int[count];
        groups = new int[count];
        faceVisible = new boolean[count];
        keyFlags = new int[count];
        localTransforms = new float[count][];
        baseTransforms = new float[count][];
        vertexData = new float[count][];
        childLists = new int[count][];
        morphCounts = new int[count];
        vertexPositions = new float[count][];
        faceCenters = new float[count][];
        vertexFlags = new int[count][];
        morphTargets = new int[count];
        faceNormals = new float[count][][];
        faceCounts = new int[count];
        faceIndices2 = new int[count][][];
        faceVerts = new float[count][][];
		linkCount = new int[count];
		edgeTable = new int[count][];
		colorMaps = new int[count][];
		faceTable = new int[count][];
		childIndex = new int[count];
		faceVertices = new int[count];
		cameraParams = new float[count][];
		animFrames = new int[count];
		lightIntensity = new float[count];
		faceVisibility = new float[count];
		lightDistance = new float[count];
		blockIndices = new int[count];
		animFrame = new int[count];
		faceMatrices = new float[count][][];
		faceIndexGroups = new int[count][];
		blockParents = new int[count];
		depthOrder = new int[count];
		lightVectors = new float[count][][];
		colorIds = new int[count][];
		blockKinds = new int[count];
		colorIndex = new int[count];
		meshCacheC = new float[count][][];
		meshCacheD = new int[count][];
		faceVertexCounts = new int[count][];
		faceIndices = new int[count][];
		meshVertices = new float[count][][];
		faceCache = new int[count][][];
    }

    final void setCamera() {
        int obj = currentKey[bonesLoaded];
        pixelBuffer2 = edgeTable[obj];
        clipRight = childIndex[obj];
        clipBottom = faceVertices[obj];
        spanStart = faceTable[obj];
        depthBuffer = colorMaps[obj];
        float f = cameraParams[obj][5];
        float f1 = (float) (Math.cos(f) / Math.sin(f));
        scaleX = cameraParams[obj][0] * f1;
        scaleY = cameraParams[obj][1] * f1;
        centerX = cameraParams[obj][2];
		centerY = cameraParams[obj][3];
	}

	final void sortDepths() {
        float a = depthA[1];
        float b = depthB[1];
        float c = depthC[1];
        if (a <= b) {
            if (b <= c) {
                planeU = depthA;
                planeV = depthB;
                planeZ = depthC;
                return;
            }
            if (c <= a) {
                planeU = depthC;
                planeV = depthA;
                planeZ = depthB;
                return;
            }
            planeU = depthA;
            planeV = depthC;
            planeZ = depthB;
            return;
        }
        if (a <= c) {
            planeU = depthB;
            planeV = depthA;
            planeZ = depthC;
            return;
        }
        if (c <= b) {
            planeU = depthC;
            planeV = depthB;
            planeZ = depthA;
            return;
        }
        planeU = depthB;
        planeV = depthC;
        planeZ = depthA;
	}

    public synchronized void start() {
        if (animThread == null) {
            animThread = new Thread(this);
            animThread.start();
        }
    }

    @SuppressWarnings("deprecation")
	public synchronized void stop() {
        if (animThread != null && animThread.isAlive()) {
            animThread.stop();
        }
        animThread = null;
    }

    final void setIdentity(float[] m) {
        m[0] = 1.0F;
        m[1] = 0.0F;
        m[2] = 0.0F;
        m[3] = 0.0F;
        m[4] = 1.0F;
        m[5] = 0.0F;
        m[6] = 0.0F;
        m[7] = 0.0F;
        m[8] = 1.0F;
        m[9] = 0.0F;
        m[10] = 0.0F;
        m[11] = 0.0F;
    }

    public final void update(Graphics g) {
        paintFrame(g);
    }

}
