import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.net.URL;

public class anfy3d extends Applet implements Runnable, ImageObserver
{
    private final void appendChild(int i, int j)
    {
        int k = vertexFlags[i].length;
        int ai[] = new int[k + 1];
        System.arraycopy(vertexFlags[i], 0, ai, 0, k);
        ai[k] = j;
        vertexFlags[i] = ai;
    }

    private int[][][] growTable(int[][][] array, int elementCount)
    {
        int arraySize;
        int[][][] grown;

        if (array == null)
        {
            arraySize = 0;
            grown = new int[1][][];
        }
        else
        {
            arraySize = array.length;
            grown = new int[arraySize + 1][][];
            System.arraycopy(array, 0, grown, 0, arraySize);
        }

        grown[arraySize] = new int[4][elementCount];
        return grown;
    }

    final int addNode(int kind, int fieldId)
    {
        clipC[nodeCount] = fieldId;
        clipA[nodeCount] = null;
        return nodeCount++;
    }

    final int addNodeWithList(int kind, int[] dataArray)
    {
        clipC[nodeCount] = 0;
        clipA[nodeCount] = dataArray;
        return nodeCount++;
    }

    private final int loadTexture(String s, int j)
    {
        int[] pixels = new int[65536];
        Image image = null;
        if(s != null)
            image = loadImage2(baseUrl + s);
        if(image == null)
            for(int k = 0; k < 65536; k++)
                pixels[k] = j;
        else
        {
            int l = image.getWidth(this);
            int i1 = image.getHeight(this);
            if(l != 256 || i1 != 256)
            {
                // scale the image to 256x256
                int ai1[] = new int[l * i1];
                grabPixels(image, 0, 0, l, i1, ai1, 0, l);
                for(int l1 = 0; l1 < 256; l1++)
                    for(int i2 = 0; i2 < 256; i2++)
                        pixels[(l1 << 8) | i2] = ai1[((l1 * i1) >> 8) * l + (i2 * l >> 8)];

            } else
            {
                grabPixels(image, 0, 0, 256, 256, pixels, 0, 256);
            }
        }
        return addNodeWithList(0, pixels);
    }

    final void buildTree()
    {
        for(int i = 0; i < boundsCount; i++)
            vertexFlags[i] = new int[0];

        for(int i = 0; i < boundsCount; i++)
            if(groups[i] != -1)
                appendChild(groups[i], i);

        int j = boundsCount;
        for(int i = 0; i < j; i++)
            if(frameCounts[i] == 1380271664)
            {
                copyFace(keyFlags[i], i);
                frameCounts[i] = 1414678861;
            } else
            if(frameCounts[i] == 1380271665)
            {
                int k = keyFlags[i];
                if(frameCounts[k] == 1414678861)
                    copyFace(k, i);
                else
                if(frameCounts[k] == 1330466377)
                {
                    animFrames[i] = animFrames[k];
                    lightIntensity[i] = lightIntensity[k];
                    faceVisibility[i] = faceVisibility[k];
                    lightDistance[i] = lightDistance[k];
                }
                frameCounts[i] = frameCounts[k];
                copyObjects(vertexFlags[k], i);
            }

        cameraCount = 0;
        currentKey = new int[boundsCount];
        blockCount = 0;
        drawOrder = new int[boundsCount];
        faceCount = 0;
        faceIndexList = new int[boundsCount];
        for(int i = 0; i < boundsCount; i++)
            switch(frameCounts[i])
            {
            case 1128353072:
                currentKey[cameraCount++] = i;
                frameCounts[linkCount[i]] = 1128353108;
                break;

            case 1330466377:
                drawOrder[blockCount++] = i;
                break;

            case 1414678861:
                faceIndexList[faceCount++] = i;
                break;
            }

    }

    public anfy3d()
    {
        fogEnabled = false;
        speed = 160;
        baseUrl = "";
        statusText = decodeString("");
        imageReady = false;
        mouseDown = false;
        rangeStart = new int[6];
        rangeEnd = new int[6];
        viewMatrix = new float[12];
        tempMatrix = new float[12];
        baseMatrix = new float[12];
        splineA = new float[10];
        splineB = new float[10];
        splineC = new float[10];
        pickEnabled = false;
        smoothShading = false;
        linkBarVisible = false;
        pauseOnHover = false;
        gameStarted = false;
        selectedLink = -1;
        dragStarted = false;
        nearestDepth = Float.MAX_VALUE;
        autoStart = false;
        direction = 1;
        splineStack = new float[10][];
        splineResult = new float[10][];
        matrixStack = new float[20][16];
        colorMap = new int[139264];
    }

    final void runAnimation()
    {
        if(!loaded)
            try
            {
                loadModel(getParameter(decodeString("")));
                loadTexture(getParameter(decodeString("")), 0x808080);
                loadPercent = 100;
                repaint();
                buildTree();
                if(blockCount == 0)
                    scale = 1.0F;
                if(cameraCount == 0)
                    throw new Exception();
                initTables();
                setIdentity(baseMatrix);
                loaded = true;
            }
            catch(Exception _ex)
            {
                loadingText = decodeString("");
                repaint();
                return;
            }
        hostFrame.setCursor(0);
        System.gc();
        loadingText = null;
        long l = System.currentTimeMillis();
        while(animThread != null) 
        {
            updateFrame(baseIndex);
            updateTransforms();
            updateCamera();
            if(rotateMode != 0)
                updateViewMatrix();
            float f;
            if(autoStart)
            {
                // scale the step by the time elapsed since the last frame
                long l1 = System.currentTimeMillis();
                f = (float)(l1 - l) / 40F;
                if(f < 0.1F)
                    f = 0.4F;
                l = l1;
            } else
            {
                f = 1.0F;
            }
            if(!pauseOnHover || !gameStarted)
                baseIndex += (int)(speed * f * direction);
            if(baseIndex > maxTime)
                startTime = maxTime;
            if(baseIndex >= endTime || baseIndex < startTime)
                if(loopMode == 0)
                    baseIndex = startTime;
                else
                if(loopMode == 1)
                {
                    direction = 0;
                    baseIndex = endTime - 2;
                } else
                if(loopMode == 2)
                {
                    if(direction > 0)
                        baseIndex = endTime - 2;
                    else
                        baseIndex = startTime;
                    direction = -direction;
                }
            renderFrame();
            drawScene();
            if(effectMode == 1)
                softenBlur();
            else
            if(effectMode == 2)
                blurPass();
            else
            if(effectMode == 3)
                averageBlend();
            else
            if(effectMode == 4)
                addBlend();
            else
            if(effectMode == 7)
                addSprites();
            else
            if(effectMode == 8)
                averageSprites();
            else
            if(effectMode == 9)
                smoothNeighbors();
            modelCount++;
            if(modelCount == gcInterval)
            {
                System.gc();
                modelCount = 0;
            }
            if(gameStarted && pickEnabled)
                pickObject(hitX, hitY);
            else
                selectedLink = -1;
            if(linkBarVisible && hitY > clipY && hitY < clipY + 14)
            {
                int i = linkBarWidth / 7;
                int j = (linkBarWidth - 7 * i) / 2;
                selectedLink = -(hitX - j) / i - 2;
            }
            if(!dragging)
            {
                if(selectedLink != -1)
                {
                    if(selectedLink < 0)
                        hostFrame.setCursor(12);
                    else
                    if(linkUrls[selectedLink] != null)
                        hostFrame.setCursor(12);
                    else
                        hostFrame.setCursor(0);
                } else
                {
                    hostFrame.setCursor(0);
                }
            } else
            {
                hostFrame.setCursor(13);
            }
            if(rotateMode == 0 && !pickEnabled && documentBase != null)
                hostFrame.setCursor(12);
            redraw();
            if(syncRequest != 0)
                waitForFrame();
        }
    }

    final void updateCamera()
    {
        int i = currentKey[cameraIndex];
        float f = vertexData[i][9];
        float f1 = vertexData[i][10];
        float f2 = vertexData[i][11];
        int j = linkCount[i];
        float f3 = vertexData[j][9];
        float f4 = vertexData[j][10];
        float f5 = vertexData[j][11];
        float f6 = f3 - f;
        float f7 = f4 - f1;
        float f8 = f5 - f2;
        float f9 = (float)Math.sqrt(f7 * f7 + f6 * f6);
        float f10 = (float)Math.sqrt(f7 * f7 + f6 * f6 + f8 * f8);
        float f11 = f6 / f9;
        float f12 = f7 / f9;
        setIdentity(tempMatrix);
        tempMatrix[0] = f12;
        tempMatrix[1] = f11;
        tempMatrix[2] = 0.0F;
        tempMatrix[3] = -f11;
        tempMatrix[4] = f12;
        tempMatrix[5] = 0.0F;
        tempMatrix[6] = 0.0F;
        tempMatrix[7] = 0.0F;
        tempMatrix[8] = 1.0F;
        System.arraycopy(tempMatrix, 0, viewMatrix, 0, 12);
        float f13 = f8 / f10;
        float f14 = f9 / f10;
        tempMatrix[0] = 1.0F;
        tempMatrix[1] = 0.0F;
        tempMatrix[2] = 0.0F;
        tempMatrix[3] = 0.0F;
        tempMatrix[4] = f14;
        tempMatrix[5] = -f13;
        tempMatrix[6] = 0.0F;
        tempMatrix[7] = f13;
        tempMatrix[8] = f14;
        multiplyTransform(tempMatrix, viewMatrix);
        viewMatrix[9] = -f * viewMatrix[0] - f1 * viewMatrix[3] - f2 * viewMatrix[6];
        viewMatrix[10] = -f * viewMatrix[1] - f1 * viewMatrix[4] - f2 * viewMatrix[7];
        viewMatrix[11] = -f * viewMatrix[2] - f1 * viewMatrix[5] - f2 * viewMatrix[8];
        float f15 = (float)Math.sin(nodeParams[i][4]);
        float f16 = (float)Math.cos(nodeParams[i][4]);
        tempMatrix[0] = f16;
        tempMatrix[1] = 0.0F;
        tempMatrix[2] = -f15;
        tempMatrix[3] = 0.0F;
        tempMatrix[4] = 1.0F;
        tempMatrix[5] = 0.0F;
        tempMatrix[6] = f15;
        tempMatrix[7] = 0.0F;
        tempMatrix[8] = f16;
        multiplyTransform(tempMatrix, viewMatrix);
        for(int k = 0; k < boundsCount; k++)
            multiplyTransform(viewMatrix, vertexData[k]);

    }

    // Builds the multi-level lookup tables for one Huffman code from its code lengths.
    private int buildHuffmanTable(int[] idx2path, int huffcodes, int anotherkey, int[] fcpath, int[] fcpaths, int maxfcpaths)
    {
        int[] oclen = new int[17];
        for(int i = 0; i < huffcodes; i++)
            oclen[idx2path[i]]++;

        if(oclen[0] == huffcodes)
        {
            huffmanTable = null;
            return 0;
        }
        int j = maxfcpaths;
        int k;
        for(k = 1; k <= 16 && oclen[k] == 0; k++);
        int currentfcp = k;
        if(j < k)
            j = k;
        int top;
        for(top = 16; top > 0 && oclen[top] == 0; top--);
        int maxcodelen = top;
        if(j > top)
            j = top;
        int slots = 1 << k;
        for(; k < top; k++)
            slots = slots - oclen[k] << 1;

        int filler = slots - oclen[top];
        oclen[top] += filler;
        int[] brpath = new int[17];
        int offset = 0;
        brpath[1] = 0;
        int src = 1;
        int dst = 2;
        while(--top > 0)
            brpath[dst++] = offset += oclen[src++];

        int m = 0;
        int[] tcpath = new int[288];
        do
        {
            int n;
            if((n = idx2path[m]) != 0)
            {
                tcpath[brpath[n]] = m;
                brpath[n]++;
            }
        } while(++m < huffcodes);
        int key = 0;
        int code = 0;
        brpath[0] = 0;
        int arch = -1;
        int leftfcpths = -j;
        int brFcpath = 0;
        int currentarch = -1;
        huffmanTable = null;
        int stackhp[] = new int[16];
        int[][][] fcpaTable = null;
        for(; currentfcp <= maxcodelen; currentfcp++)
        {
            int remaining = oclen[currentfcp];
            while(remaining-- > 0)
            {
                while(currentfcp > leftfcpths + j)
                {
                    arch++;
                    leftfcpths += j;
                    int spare = maxcodelen - leftfcpths;
                    int currentarchlen = spare > j ? j : spare;
                    int tableBits = currentfcp - leftfcpths;
                    int tableSize = 1 << tableBits;
                    if(tableSize > remaining + 1)
                    {
                        int excess = tableSize - (remaining + 1);
                        int len = currentfcp;
                        while(++tableBits < currentarchlen)
                        {
                            len++;
                            int doubled;
                            if((doubled = excess << 1) <= oclen[len])
                                break;
                            excess = doubled - oclen[len];
                        }
                    }
                    brFcpath = 1 << tableBits;
                    fcpaTable = growTable(fcpaTable, brFcpath);
                    currentarch = stackhp[arch] = fcpaTable.length - 1;
                    if(arch > 0)
                    {
                        brpath[arch] = code;
                        int r = code >>> leftfcpths - j;
                        fcpaTable[stackhp[arch - 1]][0][r] = j;
                        fcpaTable[stackhp[arch - 1]][1][r] = tableBits + 16;
                        fcpaTable[stackhp[arch - 1]][2][r] = 0;
                        fcpaTable[stackhp[arch - 1]][3][r] = currentarch;
                    }
                }

                int used = currentfcp - leftfcpths;
                int fcp = tcpath[key];
                int fcptp;
                int bridrr;
                if(key >= huffcodes)
                {
                    fcptp = 99;
                    bridrr = 0;
                } else
                if(fcp < anotherkey)
                {
                    fcptp = fcp < 256 ? 16 : 15;
                    bridrr = fcp;
                    key++;
                } else
                {
                    int index = fcp - anotherkey;
                    fcptp = fcpaths[index];
                    bridrr = fcpath[index];
                    key++;
                }
                int step = 1 << currentfcp - leftfcpths;
                for(int pos = code >> leftfcpths; pos < brFcpath; pos += step)
                {
                    fcpaTable[currentarch][0][pos] = used;
                    fcpaTable[currentarch][1][pos] = fcptp;
                    fcpaTable[currentarch][2][pos] = bridrr;
                }

                int bit = 1 << currentfcp - 1;
                for(; (code & bit) != 0; code ^= bit, bit >>= 1);
                code ^= bit;
                for(; (code & (1 << leftfcpths) - 1) != brpath[arch]; arch--, leftfcpths -= j);
            }
        }

        incompleteCode = filler != 0 && maxcodelen != 1;
        huffmanTable = fcpaTable;
        return j;
    }

    final void updateTransforms()
    {
        for(int i = 0; i < boundsCount; i++)
        {
            float[] f = vertexData[i];
            System.arraycopy(baseTransforms[i], 0, f, 0, 12);
            multiplyTransform(localTransforms[i], f);
            for(int j = i; groups[j] != -1;)
            {
                j = groups[j];
                multiplyTransform(localTransforms[j], f);
            }

        }

    }

    private final void idleLoop()
    {
        do
            showStatus(decodeString(""));
        while(true);
    }

    int[][] rowTable;
    int[] primaryBuffer;
    int[] secondaryBuffer;
    int[] auxBuffer;
    int cameraIndex;
    float scale;
    int imageWidth;
    int imageHeight;
    int pixelTotal;
    private Frame hostFrame;
    boolean linkBarVisible;
    private byte[] inputData;
    private int bitBuffer;
    private int bitCount;
    private static final int BIT_MASKS[] = {
        0, 1, 3, 7, 15, 31, 63, 127, 255, 511,
        1023, 2047, 4095, 8191, 16383, 32767, 65535
    };
    private int inputPosition;
    int[] rangeStart;
    int[] rangeEnd;
    int[] rowOffsets;
    private Color textColor;
    private Color shadowColor;
    private static final int CODE_LENGTH_ORDER[] = {
        16, 17, 18, 0, 8, 7, 9, 6, 10, 5,
        11, 4, 12, 3, 13, 2, 14, 1, 15
    };
    private Color highlightColor;
    int modelCount;
    float[] viewMatrix;
    float[][] nodeParams;
    int[] nodeFlags;
    int[][] faceIndices;
    int[][] edgeIndices;
    int[] linkCount;
    int[] vertexCounts;
    int[][] polygonData;
    int[] currentKey;
    private static final int LENGTH_EXTRA[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1,
        1, 1, 2, 2, 2, 2, 3, 3, 3, 3,
        4, 4, 4, 4, 5, 5, 5, 5, 0, 99,
        99
    };
    int[] sortKeys;
    int[] sortOrder;
    private static final int LENGTH_BASE[] = {
        3, 4, 5, 6, 7, 8, 9, 10, 11, 13,
        15, 17, 19, 23, 27, 31, 35, 43, 51, 59,
        67, 83, 99, 115, 131, 163, 195, 227, 258, 0,
        0
    };
    int lightCount;
    int materialCount;
    int polygonCount;
    float[] tempMatrix;
    // chunk identifiers of the model file
    static final int TYPE_HEAD = 1093878832;
    static final int TYPE_DATA = 1095649613;
    static final int TYPE_NODE_START = 1128353072;
    static final int TYPE_NODE_END = 1128353108;
    static final int TYPE_SPLIT = 1212761426;
    static final int TYPE_JOIN = 1280200516;
    static final int TYPE_BLOCK = 1296127024;
    static final int TYPE_BLOCK_END = 1296127059;
    static final int TYPE_GROUP = 1313817669;
    static final int TYPE_LINK = 1330466377;
    static final int TYPE_ROOT = 1380271664;
    static final int TYPE_ROOT_END = 1380271665;
    static final int TYPE_MARK = 1396917582;
    static final int TYPE_LEAF = 1414678861;
    static final int TYPE_TAIL = 1431194446;
    int chunkType;
    int chunkLength;
    int chunkStart;
    int chunkEnd;
    private long lastTime;
    private static final int DIST_EXTRA[] = {
        0, 0, 0, 0, 1, 1, 2, 2, 3, 3,
        4, 4, 5, 5, 6, 6, 7, 7, 8, 8,
        9, 9, 10, 10, 11, 11, 12, 12, 13, 13
    };
    int[][][] literalTable;
    int literalBits;
    int[][][] distanceTable;
    int distanceBits;
    int blockType;
    private static final int EMPTY_TABLE[] = {};
    int blockRemaining;
    int copyLength;
    int copyDistance;
    float rotationX;
    float rotationY;
    float rotationZ;
    float targetRotationX;
    float targetRotationY;
    float targetRotationZ;
    float positionX;
    float positionY;
    float positionZ;
    float targetPositionX;
    float targetPositionY;
    float targetPositionZ;
    int effectMode;
    int[] blurBuffer;
    private boolean mouseDown;
    float[][][] keyFrames;
    int[][][] keyTimes;
    float[] baseMatrix;
    float lightX;
    float lightY;
    float lightZ;
    int rotateMode;
    boolean dragStarted;
    float depthFactor;
    float nearestDepth;
    float depthRange;
    private Font linkFont;
    private Color linkColor;
    private String baseUrl;
    private Graphics offscreenGraphics;
    static final int STATE_NORMAL = 0;
    static final int STATE_HOVER = 1;
    static final int STATE_PRESSED = 3;
    static final int STATE_RELEASED = 2;
    int frameDelay;
    private Image offscreenImage;
    boolean incompleteCode;
    boolean gameStarted;
    boolean pickEnabled;
    boolean smoothShading;
    int shadeLevels;
    boolean fogEnabled;
    float fogStart;
    float fogEnd;
    float ambientLight;
    float diffuseLight;
    float specularLight;
    float zoom;
    float zoomTarget;
    float panX;
    float panY;
    float perspective;
    private Color linkBarColor;
    private Color linkBarTextColor;
    private Font statusFont;
    private Color statusColor;
    int statusY;
    int[] colorMap;
    boolean loaded = false;
    private String loadingText;
    private int loadPercent;
    float mouseAngleX;
    float mouseAngleY;
    float mouseSpeedX;
    float mouseSpeedY;
    int lastMouseX;
    int lastMouseY;
    float dragScaleX;
    float dragScaleY;
    int textureCount;
    int[] textureIds;
    boolean texturesLoaded;
    int[] textureWidths;
    int nodeLimit;
    int[] lineStart;
    int[] lineEnd;
    int direction;
    int loopMode;
    int maxTime;
    int[] clipC;
    int[][] clipA;
    boolean[] nodeVisible;
    int linkTotal;
    int linkBarWidth;
    int gcInterval;
    private int syncRequest;
    int mouseButton;
    int clickCount;
    int hitX;
    int hitY;
    boolean pauseOnHover;
    String targetFrame;
    float fieldOfView;
    int[][][] huffmanTable;
    int[][] vertexFlags;
    int[] linkTargets;
    String[] linkLabels;
    URL[] linkUrls;
    float[][] localTransforms;
    int[] nodeIds;
    String[] nodeNames;
    float[][] baseTransforms;
    int[] groups;
    int[] keyFlags;
    int selectedLink;
    float[][] vertexData;
    int[] frameCounts;
    boolean[] nodeHidden;
    int cameraCount;
    int[][] materialData;
    int nodeCount;
    int boundsCount;
    int blockCount;
    int[] depthBuckets;
    int[] bucketNext;
    int[] bucketItems;
    int faceCount;
    float centerX;
    float centerY;
    float centerZ;
    private Graphics drawGraphics;
    private Image bufferImage;
    int activeLights;
    int[] drawOrder;
    int[] animFrames;
    float[] lightIntensity;
    float[] lightDistance;
    float[] faceVisibility;
    int readPosition;
    byte[] modelData;
    float[] splineA;
    float[] splineB;
    float[] splineC;
    float[] tangentIn;
    float[] tangentOut;
    float[] keyValues;
    float[][][] keyTangents;
    int[][] keyFrameTimes;
    int blurWidth;
    int blurHeight;
    boolean dragging;
    int dragMode;
    anfy loader;
    MemoryImageSource imageSource;
    private boolean imageReady;
    private URL documentBase;
    float[][][] vertexPositions;
    int[][] vertexColors;
    float[][][] vertexNormals;
    int[][] polygonColors;
    int[] polygonFlags;
    int[][][] polygonVertices;
    int vertexTotal;
    int[][][] polygonTextures;
    int textureTotal;
    byte[] shadeTable;
    int backgroundRgb;
    int speed;
    float[][] matrixStack;
    int matrixDepth;
    private String statusText;
    private int statusTimer;
    int baseIndex;
    int endTime;
    int startTime;
    boolean autoStart;
    Toolkit toolkit;
    Thread animThread;
    boolean threadRunning;
    int sleepTime;
    float[][] screenCoords;
    int[][][] edgeTables;
    int[][] edgeLists;
    float[][][] projectedPoints;
    float[][][] transformedPoints;
    float[][] normalData;
    int[] spanLeft;
    int[] spanRight;
    int[] spanColor;
    float[][][] rotationKeys;
    float[][] positionKeys;
    int[] faceIndexList;
    int screenCenterX;
    int screenCenterY;
    int screenDepth;
    float[][] scaleKeys;
    float[][] splineStack;
    float[][] splineResult;
    Lware lware;
    int clipY;
    int linkBarLeft;
    int[] pixels;
    byte[] inflateOutput;
    int outputPosition;

}
