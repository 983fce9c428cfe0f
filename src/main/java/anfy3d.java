/*
 * Plays an animated 3D scene inside an applet. init reads the applet parameters and allocates the
 * frame, background and depth buffers. run then calls runAnimation, which loads the scene once
 * through loadModel (gzip data is inflated by the built-in deflate decoder), buildTree and
 * initTables, and then loops over frames. Each frame evaluates keyframes, builds node matrices,
 * applies the camera and the user's view, projects, culls and lights the meshes, rasterizes them
 * into a depth-tested pixel buffer, optionally filters it, and pushes the pixels to the screen.
 * Most per-node data lives in parallel arrays indexed by node number, and short-lived render state
 * passes between methods through fields such as matrix00, vertexA and clipIn.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class anfy3d extends Applet implements Runnable, ImageObserver
{
    /**
     * Adds child to the end of parent's child list by copying into an array one entry longer, so
     * adding n children costs about n²/2 element copies. children[parent] must already be
     * non-null, which buildTree ensures by giving every node an empty list first.
     */
    private final void appendChild(int parent, int child)
    {
        int count = children[parent].length;
        int grown[] = new int[count + 1];
        System.arraycopy(children[parent], 0, grown, 0, count);
        grown[count] = child;
        children[parent] = grown;
    }

    /**
     * Appends one decoding sub-table whose four rows hold, per entry, the bits used, the op code,
     * the value and the linked sub-table index. A null array yields a one-table array, and the new
     * table is always the last index, which buildHuffmanTable reads back as tables.length - 1.
     */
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

    /**
     * Stores a flat colour in the next material slot, clears that slot's texture and returns the
     * slot index. Slots must fit in the arrays sized count + 1 by initMaterials.
     */
    final int addMaterial(int kind, int color)
    {
        materialColors[materialsLoaded] = color;
        materialTextures[materialsLoaded] = null;
        return materialsLoaded++;
    }

    /**
     * Stores a 256x256 texel array in the next material slot with colour 0, so drawFace takes
     * colour from the texture, and returns the slot index.
     */
    final int addTextureMaterial(int kind, int[] texels)
    {
        materialColors[materialsLoaded] = 0;
        materialTextures[materialsLoaded] = texels;
        return materialsLoaded++;
    }

    /**
     * Turns an image file into a material: the texels are always 256x256, indexed (row << 8) |
     * column, as the texture lookups in rasterizeTriangle expect. With no name, or when loadImage2
     * gives no image, every texel is the fallback colour.
     */
    private final int loadTexture(String name, int color)
    {
        int[] pixels = new int[65536];
        Image image = null;
        if(name != null)
            image = loadImage2(basePath + name);
        if(image == null)
            for(int k = 0; k < 65536; k++)
                pixels[k] = color;
        else
        {
            int width = image.getWidth(this);
            int height = image.getHeight(this);
            if(width != 256 || height != 256)
            {
                // scale the image to 256x256
                int source[] = new int[width * height];
                grabPixels(image, 0, 0, width, height, source, 0, width);
                // Nearest-neighbour resample: source row (y * height) >> 8 and column (x * width)
                // >> 8. For a 512x128 image, target (100, 100) reads source column 200 of row 50.
                for(int y = 0; y < 256; y++)
                    for(int x = 0; x < 256; x++)
                        pixels[(y << 8) | x] = source[((y * height) >> 8) * width + (x * width >> 8)];

            } else
            {
                // A 256x256 image is grabbed straight into the texel array with a stride of 256.
                grabPixels(image, 0, 0, 256, 256, pixels, 0, 256);
            }
        }
        // Material kind 0 is passed through; the returned slot is what MAT0 records in additive.
        return addTextureMaterial(0, pixels);
    }

    /**
     * Turns the loaded node list into a tree, expands reference nodes into real data, and sorts
     * nodes into camera, light and mesh lists. It must run after loadModel and before initTables,
     * which reads meshList and cameraList.
     */
    final void buildTree()
    {
        // appendChild copies children[parent], so every list must exist before any child is added.
        for(int i = 0; i < nodeCount; i++)
            children[i] = new int[0];

        // A parent of -1 marks a root, which is nobody's child.
        for(int i = 0; i < nodeCount; i++)
            if(parents[i] != -1)
                appendChild(parents[i], i);

        // copyObjects appends new nodes and raises nodeCount, so the bound is captured first;
        // appended copies are already complete and are not expanded again.
        int loadedNodes = nodeCount;
        for(int i = 0; i < loadedNodes; i++)
            if(nodeTypes[i] == TAG_REF0)
            {
                // A REF0 node gets its own copy of the source mesh's faces and per-frame buffers
                // and then counts as a mesh; the source's children are not copied.
                cloneObject(refSources[i], i);
                nodeTypes[i] = TAG_TRIM;
            } else
            if(nodeTypes[i] == TAG_REF1)
            {
                // A REF1 node takes the source's mesh or light data and its type, and then gets a
                // full copy of the source's child subtree parented under itself.
                int source = refSources[i];
                if(nodeTypes[source] == TAG_TRIM)
                    cloneObject(source, i);
                else
                if(nodeTypes[source] == TAG_OMNI)
                {
                    animFrames[i] = animFrames[source];
                    lightIntensities[i] = lightIntensities[source];
                    flareSizes[i] = flareSizes[source];
                    lightRanges[i] = lightRanges[source];
                }
                nodeTypes[i] = nodeTypes[source];
                copyObjects(children[source], i);
            }

        // The lists are sized by the final nodeCount, which includes nodes appended by copyObjects
        // above.
        cameraCount = 0;
        cameraList = new int[nodeCount];
        lightCount = 0;
        lightList = new int[nodeCount];
        meshCount = 0;
        meshList = new int[nodeCount];
        for(int i = 0; i < nodeCount; i++)
            switch(nodeTypes[i])
            {
            case TAG_CAM0:
                cameraList[cameraCount++] = i;
                // The camera's target is retagged CAMT, so a target that appears later in this
                // loop is not also listed as a light or mesh.
                nodeTypes[cameraTargets[i]] = TAG_CAMT;
                break;

            case TAG_OMNI:
                lightList[lightCount++] = i;
                break;

            case TAG_TRIM:
                meshList[meshCount++] = i;
                break;
            }

    }

    /**
     * Sets defaults that init and loadModel may override. speed 160 is how many time units
     * currentTime advances per frame before scaling.
     */
    public anfy3d()
    {
        animationSupported = false;
        speed = 160;
        basePath = "";
        // This default link target is replaced in init when the matching parameter is present.
        linkTarget = decodeString("\030x\017;Q");
        loaded2 = false;
        sceneReady = false;
        polyX = new int[6];
        polyY = new int[6];
        cameraMatrix = new float[12];
        tempMatrix = new float[12];
        viewMatrix = new float[12];
        vertexA = new float[10];
        vertexB = new float[10];
        vertexC = new float[10];
        pickEnabled = false;
        showLabels = false;
        buttonBarVisible = false;
        pauseOnHover = false;
        mouseInside = false;
        hoverIndex = -1;
        fogEnabled = false;
        // Float.MAX_VALUE means nothing is too far until init sets a far distance from the
        // parameters.
        farClip = Float.MAX_VALUE;
        timed = false;
        direction = 1;
        // clipIn and clipOut hold references into clipVertices, the vertex pool that drawFace and
        // clipPolygon share; 20 vertices of 16 floats each.
        clipIn = new float[10][];
        clipOut = new float[10][];
        clipVertices = new float[20][16];
        // 139264 = 8192 + 512 * 256: 32 all-zero rows of 256 followed by the 512 rows that
        // initTables fills.
        shadeTable = new int[139264];
    }

    /**
     * Loads the scene on the first call, then renders frames until stop clears animThread. All
     * loading errors end in the catch below, which shows a message and returns, ending the thread.
     */
    final void runAnimation()
    {
        if(!loaded)
            try
            {
                // The scene file named by an applet parameter is read; gzip data is inflated
                // inside openResource.
                loadModel(getParameter(decodeString("4h\0179R")));
                // This texture goes into slot materialsLoaded; when every material sub-chunk was a
                // MATS chunk that slot is defaultMaterial, so it becomes the texture drawFlare
                // uses. A missing parameter gives a grey texture.
                loadTexture(getParameter(decodeString("!g\013%R")), 0x808080);
                loadPercent = 100;
                repaint();
                buildTree();
                // Without lights every shade would come from ambient light alone, so full ambient
                // keeps the scene visible.
                if(lightCount == 0)
                    ambientLight = 1.0F;
                // updateCamera and setCamera index cameraList[cameraIndex], so a scene with no
                // camera is treated as a load failure.
                if(cameraCount == 0)
                    throw new Exception();
                // initTables needs the lists built by buildTree and the materials loaded above.
                initTables();
                setIdentity(viewMatrix);
                loaded = true;
            }
            catch(Exception _ex)
            {
                // Any exception during loading, including IOException from loadModel, lands here
                // and leaves the message on screen.
                loadingMessage = decodeString("\002y\0308Egg\0056S.e\015wD$n\0042");
                repaint();
                return;
            }
        // The wait cursor set in init is cleared once loading succeeds.
        hostFrame.setCursor(Frame.DEFAULT_CURSOR);
        System.gc();
        loadingMessage = null;
        long lastTime = System.currentTimeMillis();
        while(animThread != null) 
        {
            // The order matters: keyframes give local matrices, updateTransforms composes them,
            // updateCamera moves every node into camera space, and updateViewMatrix applies the
            // user's rotation on top.
            updateFrame(currentTime);
            updateTransforms();
            updateCamera();
            if(rotateMode != 0)
                updateViewMatrix();
            float step;
            if(timed)
            {
                // scale the step by the time elapsed since the last frame
                long now = System.currentTimeMillis();
                // Step is measured in 40 ms frames: 80 ms since the last frame gives 2.0, so time
                // advances by twice speed.
                step = (now - lastTime) / 40F;
                // Frames under 4 ms apart (step below 0.1) use a fixed 0.4 instead.
                if(step < 0.1F)
                    step = 0.4F;
                lastTime = now;
            } else
            {
                step = 1.0F;
            }
            // With pause on hover set, the clock stands still while the mouse is over the applet.
            if(!pauseOnHover || !mouseInside)
                currentTime += (int)(speed * step * direction);
            // Once the clock passes loopFrom, later wraps restart at loopFrom rather than the
            // file's start time; with the default loopFrom of 0 any positive time moves startTime
            // to 0.
            if(currentTime > loopFrom)
                startTime = loopFrom;
            // loopMode 0 wraps to the start, 1 stops near the end, 2 reverses direction at either
            // end.
            if(currentTime >= endTime || currentTime < startTime)
                if(loopMode == 0)
                    currentTime = startTime;
                else
                if(loopMode == 1)
                {
                    direction = 0;
                    // endTime - 2 keeps the clock strictly below the closing keys placed at
                    // endTime, which the key search in updateFrame needs to find a bracketing
                    // pair.
                    currentTime = endTime - 2;
                } else
                if(loopMode == 2)
                {
                    // Ping-pong: past the end the clock parks just below endTime, before the start
                    // it parks at startTime, and then direction flips sign.
                    if(direction > 0)
                        currentTime = endTime - 2;
                    else
                        currentTime = startTime;
                    direction = -direction;
                }
            // projectMeshes clears the buffers and prepares geometry; drawScene rasterizes into
            // renderPixels.
            projectMeshes();
            drawScene();
            // With an effect selected, renderPixels is a separate buffer and each filter writes
            // its result into framePixels, the array shown on screen.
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
                addBackground();
            else
            if(effectMode == 8)
                mixBackground();
            else
            if(effectMode == 9)
                smoothNeighbors();
            frameCount++;
            // The counter starts at 0 and is checked right after incrementing, so a gcInterval of
            // 0 never triggers a collection.
            if(frameCount == gcInterval)
            {
                System.gc();
                frameCount = 0;
            }
            // Picking reads the object id from the frame just drawn; away from the applet nothing
            // is hovered.
            if(mouseInside && pickEnabled)
                pickObject(hitX, hitY);
            else
                hoverIndex = -1;
            // A pointer within the 14-pixel button bar overrides picking with a negative button
            // code.
            if(buttonBarVisible && hitY > buttonBarY && hitY < buttonBarY + 14)
            {
                int buttonWidth = canvasWidth / 7;
                int leftX = (canvasWidth - 7 * buttonWidth) / 2;
                // Button codes run from -2 at the left to -8 at the right: with width 350,
                // buttonWidth is 50 and leftX 0, so hitX 120 gives -(120) / 50 - 2 = -4.
                hoverIndex = -(hitX - leftX) / buttonWidth - 2;
            }
            // While dragging the move cursor wins; otherwise buttons and nodes with links get the
            // hand cursor.
            if(!dragging)
            {
                if(hoverIndex != -1)
                {
                    if(hoverIndex < 0)
                        hostFrame.setCursor(Frame.HAND_CURSOR);
                    else
                    if(nodeLinks[hoverIndex] != null)
                        hostFrame.setCursor(Frame.HAND_CURSOR);
                    else
                        hostFrame.setCursor(Frame.DEFAULT_CURSOR);
                } else
                {
                    hostFrame.setCursor(Frame.DEFAULT_CURSOR);
                }
            } else
            {
                hostFrame.setCursor(Frame.MOVE_CURSOR);
            }
            // A whole-applet link with no rotation and no picking always shows the hand cursor.
            if(rotateMode == 0 && !pickEnabled && linkUrl != null)
                hostFrame.setCursor(Frame.HAND_CURSOR);
            repaintFrame();
            // syncDelay comes from a parameter; 0 skips the extra wait entirely.
            if(syncDelay != 0)
                waitForFrame();
        }
    }

    /**
     * Builds the view transform from the current camera node toward its target node and applies it
     * to every node matrix. Axes follow the projection: x is screen right, y is depth, z is up.
     * The target must not lie straight above or below the camera, since flatDistance would then be
     * zero.
     */
    final void updateCamera()
    {
        int camera = cameraList[cameraIndex];
        float cameraX = nodeMatrices[camera][9];
        float cameraY = nodeMatrices[camera][10];
        float cameraZ = nodeMatrices[camera][11];
        int target = cameraTargets[camera];
        float targetX = nodeMatrices[target][9];
        float targetY = nodeMatrices[target][10];
        float targetZ = nodeMatrices[target][11];
        float dx = targetX - cameraX;
        float dy = targetY - cameraY;
        float dz = targetZ - cameraZ;
        // flatDistance is the horizontal distance and distance the full one; their ratios give the
        // yaw and pitch sines and cosines without calling atan.
        float flatDistance = (float)Math.sqrt(dy * dy + dx * dx);
        float distance = (float)Math.sqrt(dy * dy + dx * dx + dz * dz);
        float sinYaw = dx / flatDistance;
        float cosYaw = dy / flatDistance;
        setIdentity(tempMatrix);
        tempMatrix[0] = cosYaw;
        tempMatrix[1] = sinYaw;
        tempMatrix[2] = 0.0F;
        tempMatrix[3] = -sinYaw;
        tempMatrix[4] = cosYaw;
        tempMatrix[5] = 0.0F;
        tempMatrix[6] = 0.0F;
        tempMatrix[7] = 0.0F;
        tempMatrix[8] = 1.0F;
        // The yaw matrix is kept in cameraMatrix and the pitch matrix built next is applied after
        // it.
        System.arraycopy(tempMatrix, 0, cameraMatrix, 0, 12);
        float sinPitch = dz / distance;
        float cosPitch = flatDistance / distance;
        tempMatrix[0] = 1.0F;
        tempMatrix[1] = 0.0F;
        tempMatrix[2] = 0.0F;
        tempMatrix[3] = 0.0F;
        tempMatrix[4] = cosPitch;
        tempMatrix[5] = -sinPitch;
        tempMatrix[6] = 0.0F;
        tempMatrix[7] = sinPitch;
        tempMatrix[8] = cosPitch;
        multiplyTransform(tempMatrix, cameraMatrix);
        // The translation row is minus the camera position run through the rotation, so the camera
        // itself lands at the origin.
        cameraMatrix[9] = -cameraX * cameraMatrix[0] - cameraY * cameraMatrix[3] - cameraZ * cameraMatrix[6];
        cameraMatrix[10] = -cameraX * cameraMatrix[1] - cameraY * cameraMatrix[4] - cameraZ * cameraMatrix[7];
        cameraMatrix[11] = -cameraX * cameraMatrix[2] - cameraY * cameraMatrix[5] - cameraZ * cameraMatrix[8];
        // Roll comes from the camera's first curve via cameraParams[4] and turns about the depth
        // axis.
        float sinRoll = (float)Math.sin(cameraParams[camera][4]);
        float cosRoll = (float)Math.cos(cameraParams[camera][4]);
        tempMatrix[0] = cosRoll;
        tempMatrix[1] = 0.0F;
        tempMatrix[2] = -sinRoll;
        tempMatrix[3] = 0.0F;
        tempMatrix[4] = 1.0F;
        tempMatrix[5] = 0.0F;
        tempMatrix[6] = sinRoll;
        tempMatrix[7] = 0.0F;
        tempMatrix[8] = cosRoll;
        multiplyTransform(tempMatrix, cameraMatrix);
        // After this loop every nodeMatrices entry maps into camera space, including lights, which
        // lightFaces and lightVertices then compare with camera-space vertices.
        for(int node = 0; node < nodeCount; node++)
            multiplyTransform(cameraMatrix, nodeMatrices[node]);

    }

    // Builds the multi-level lookup tables for one Huffman code from its code lengths.
    private int buildHuffmanTable(int[] lengths, int codeCount, int simpleCount, int[] baseValues, int[] extraBits, int lookupBits)
    {
        // Counts codes of each length; lengths must lie in 0 to 16. Entries with length 0 take no
        // code.
        int[] lengthCounts = new int[17];
        for(int i = 0; i < codeCount; i++)
            lengthCounts[lengths[i]]++;

        // With no codes at all there is nothing to decode: huffmanTable becomes null and 0 is
        // returned.
        if(lengthCounts[0] == codeCount)
        {
            huffmanTable = null;
            return 0;
        }
        // The root table width is lookupBits clamped between the shortest and the longest code
        // length; for the fixed literal code, with lengths 7 to 9 and lookupBits 7, it stays 7.
        int bits = lookupBits;
        int k;
        for(k = 1; k <= 16 && lengthCounts[k] == 0; k++);
        int codeLength = k;
        if(bits < k)
            bits = k;
        int top;
        for(top = 16; top > 0 && lengthCounts[top] == 0; top--);
        int maxLength = top;
        if(bits > top)
            bits = top;
        // Tracks the unused code space length by length: (slots - count) << 1. Fixed literals: 128
        // at length 7, (128 - 24) << 1 = 208, (208 - 152) << 1 = 112, and 112 codes of length 9
        // leave nothing over.
        int slots = 1 << k;
        for(; k < top; k++)
            slots = slots - lengthCounts[k] << 1;

        // Unused codes at the longest length are counted in as filler so the tables fill
        // completely; those entries later get op 99.
        int filler = slots - lengthCounts[top];
        lengthCounts[top] += filler;
        // offsets[n] becomes the position in sortedSymbols where codes of length n start, a
        // running sum of the shorter lengths' counts.
        int[] offsets = new int[17];
        int offset = 0;
        offsets[1] = 0;
        int src = 1;
        int dst = 2;
        while(--top > 0)
            offsets[dst++] = offset += lengthCounts[src++];

        // Symbols are placed by length and, within one length, by symbol number, which is the
        // canonical Huffman order in which codes are assigned.
        int m = 0;
        int[] sortedSymbols = new int[288];
        do
        {
            int n;
            if((n = lengths[m]) != 0)
            {
                sortedSymbols[offsets[n]] = m;
                offsets[n]++;
            }
        } while(++m < codeCount);
        // code holds the current code bit-reversed, since deflate sends codes least significant
        // bit first; level and skippedBits track the sub-table depth and how many bits the
        // enclosing tables consume.
        int symbolIndex = 0;
        int code = 0;
        offsets[0] = 0;
        int level = -1;
        int skippedBits = -bits;
        int tableEntries = 0;
        int currentTable = -1;
        huffmanTable = null;
        int tableStack[] = new int[16];
        int[][][] tables = null;
        for(; codeLength <= maxLength; codeLength++)
        {
            int remaining = lengthCounts[codeLength];
            while(remaining-- > 0)
            {
                // When the current code is longer than the open tables cover, one more table level
                // is opened for the following bits.
                while(codeLength > skippedBits + bits)
                {
                    level++;
                    skippedBits += bits;
                    // The new table starts wide enough for the current length and widens while the
                    // codes of the next lengths would still fill the added entries, never past
                    // maxTableBits.
                    int spare = maxLength - skippedBits;
                    int maxTableBits = spare > bits ? bits : spare;
                    int tableBits = codeLength - skippedBits;
                    int tableSize = 1 << tableBits;
                    if(tableSize > remaining + 1)
                    {
                        int excess = tableSize - (remaining + 1);
                        int len = codeLength;
                        while(++tableBits < maxTableBits)
                        {
                            len++;
                            int doubled;
                            if((doubled = excess << 1) <= lengthCounts[len])
                                break;
                            excess = doubled - lengthCounts[len];
                        }
                    }
                    // The new table is appended and its index pushed on tableStack for this level.
                    tableEntries = 1 << tableBits;
                    tables = growTable(tables, tableEntries);
                    currentTable = tableStack[level] = tables.length - 1;
                    // Below the root, the parent's entry for this code prefix becomes a link: bits
                    // to drop, op of 16 plus the child width (inflateCodes subtracts 16), and the
                    // child index in row 3. offsets[level] then records the prefix the child table
                    // belongs to.
                    if(level > 0)
                    {
                        offsets[level] = code;
                        int r = code >>> skippedBits - bits;
                        tables[tableStack[level - 1]][0][r] = bits;
                        tables[tableStack[level - 1]][1][r] = tableBits + 16;
                        tables[tableStack[level - 1]][2][r] = 0;
                        tables[tableStack[level - 1]][3][r] = currentTable;
                    }
                }

                // Bits this entry consumes at its own level.
                int used = codeLength - skippedBits;
                int symbol = sortedSymbols[symbolIndex];
                int op;
                int value;
                // Past the last real symbol only filler entries remain; op 99 marks them invalid.
                if(symbolIndex >= codeCount)
                {
                    op = 99;
                    value = 0;
                } else
                if(symbol < simpleCount)
                {
                    // Symbols below 256 are literal bytes with op 16; the rest of the simple range
                    // gets op 15, which inflateCodes treats as end of block (symbol 256 when
                    // simpleCount is 257).
                    op = symbol < 256 ? 16 : 15;
                    value = symbol;
                    symbolIndex++;
                } else
                {
                    // Length and distance symbols store the count of extra bits to read as op and
                    // the base value as value.
                    int index = symbol - simpleCount;
                    op = extraBits[index];
                    value = baseValues[index];
                    symbolIndex++;
                }
                // Bits above the code length do not belong to this code, so the entry repeats
                // every 2^(codeLength - skippedBits) slots: a 7-bit code in a 9-bit table fills 4
                // entries 128 apart.
                int step = 1 << codeLength - skippedBits;
                for(int pos = code >> skippedBits; pos < tableEntries; pos += step)
                {
                    tables[currentTable][0][pos] = used;
                    tables[currentTable][1][pos] = op;
                    tables[currentTable][2][pos] = value;
                }

                // Adds one to the bit-reversed code: set bits are cleared from the top down to the
                // first clear bit, which is then set. For length 3, 0b110 becomes 0b001, that is
                // reversed 3 becoming reversed 4.
                int bit = 1 << codeLength - 1;
                for(; (code & bit) != 0; code ^= bit, bit >>= 1);
                code ^= bit;
                // Closes sub-tables whose recorded prefix no longer matches the low bits of the
                // new code.
                for(; (code & (1 << skippedBits) - 1) != offsets[level]; level--, skippedBits -= bits);
            }
        }

        // A code that leaves space unused is flagged, except the one-code case where the longest
        // length is 1.
        incompleteCode = filler != 0 && maxLength != 1;
        huffmanTable = tables;
        return bits;
    }

    /**
     * Rebuilds each node's matrix from scratch: its base transform, then its own keyframe
     * transform, then the keyframe transform of each ancestor up to the root. Ancestors' base
     * transforms are not applied. The parent links must form a forest, or the walk never ends.
     */
    final void updateTransforms()
    {
        for(int i = 0; i < nodeCount; i++)
        {
            float[] f = nodeMatrices[i];
            System.arraycopy(baseTransforms[i], 0, f, 0, 12);
            multiplyTransform(localTransforms[i], f);
            for(int j = i; parents[j] != -1;)
            {
                j = parents[j];
                multiplyTransform(localTransforms[j], f);
            }

        }

    }

    /**
     * Shows the same status text forever and never returns.
     */
    private final void idleLoop()
    {
        do
            showStatus(decodeString("\022e\0302P.x\0362E\"o"));
        while(true);
    }

    /**
     * Per node and curve, the key found last frame; updateFrame searches onward from it.
     */
    int[][] curveKeyIndex;
    int[] positionKeyIndex;
    int[] scaleKeyIndex;
    int[] rotationKeyIndex;
    int cameraIndex;
    float ambientLight;
    /**
     * dragX and dragY are compared with pressX and pressY each frame; the button bar also shifts
     * them by 40 to fake a drag.
     */
    int dragX;
    int dragY;
    /**
     * Pitch offset set by the up and down buttons; updateViewMatrix turns it into a per-frame
     * pitch step.
     */
    int tilt;
    /**
     * The enclosing Frame found in init, used only for cursor changes.
     */
    private Frame hostFrame;
    /**
     * Set by the rotation parameter when buttons are to be drawn at the top or bottom.
     */
    boolean buttonBarVisible;
    /**
     * Pending input bits for the inflater, taken least significant first; bitCount says how many
     * are valid in bitBuffer.
     */
    private byte[] inputData;
    private int bitCount;
    private int bitBuffer;
    /**
     * bitMasks[n] keeps the low n bits: bitMasks[5] is 31.
     */
    private static final int bitMasks[] = {
        0, 1, 3, 7, 15, 31, 63, 127, 255, 511,
        1023, 2047, 4095, 8191, 16383, 32767, 65535
    };
    /**
     * Next unread byte of data for the bit reader.
     */
    private int readPos;
    /**
     * Scratch polygon for the button symbols; drawFrame fills it before each drawButton call.
     */
    int[] polyX;
    int[] polyY;
    /**
     * Background mixed in by effect modes 7 and 8, filled in init when backgroundEffect is on.
     */
    int[] effectBackground;
    private Color buttonFill;
    private Color buttonEdge;
    /**
     * The order in which a dynamic deflate block lists the code-length code lengths.
     */
    private static final int CODE_LENGTH_ORDER[] = {
        16, 17, 18, 0, 8, 7, 9, 6, 10, 5,
        11, 4, 12, 3, 13, 2, 14, 1, 15
    };
    private Color progressBorder;
    int frameCount;
    float[] cameraMatrix;
    /**
     * Per camera: [0] and [1] projection scales (y negative so that up is up on screen), [2] and
     * [3] screen centre, [4] roll angle, [5] view angle. Filled in initTables and updateFrame.
     */
    float[][] cameraParams;
    int[] cameraHeights;
    /**
     * Per camera, the index of each row's first pixel; setCamera passes it on as spanStart.
     */
    int[][] cameraRowStarts;
    int[][] cameraPixels;
    int[] cameraTargets;
    int[] cameraWidths;
    int[][] cameraDepths;
    int[] cameraList;
    /**
     * Extra bits per length symbol, indexed by symbol - 257; 99 makes symbols 286 and 287 invalid.
     */
    private static final int lengthExtraBits[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1,
        1, 1, 2, 2, 2, 2, 3, 3, 3, 3,
        4, 4, 4, 4, 5, 5, 5, 5, 0, 99,
        99
    };
    int[] backgroundPixels;
    /**
     * Every entry is 0x40000000; it is copied into the depth buffer each frame so that any drawn
     * depth is nearer.
     */
    int[] clearDepths;
    /**
     * Smallest length for each length symbol, to which the extra bits are added.
     */
    private static final int lengthBase[] = {
        3, 4, 5, 6, 7, 8, 9, 10, 11, 13,
        15, 17, 19, 23, 27, 31, 35, 43, 51, 59,
        67, 83, 99, 115, 131, 163, 195, 227, 258, 0,
        0
    };
    /**
     * deflateLength leaves out the 8-byte gzip trailer; compressionMethod must be 8 for
     * inflateGzip to go on.
     */
    int deflateLength;
    int compressionMethod;
    int polygonCount;
    float[] tempMatrix;
    // chunk identifiers of the model file
    static final int TAG_A3D0 = 1093878832;
    /**
     * Each tag packs four ASCII characters big-endian, the way readInt returns them: TAG_A3D0 is
     * 0x41334430, the bytes 'A', '3', 'D', '0'.
     */
    static final int TAG_ANIM = 1095649613;
    static final int TAG_CAM0 = 1128353072;
    static final int TAG_CAMT = 1128353108;
    static final int TAG_HIER = 1212761426;
    static final int TAG_LNOD = 1280200516;
    static final int TAG_MAT0 = 1296127024;
    static final int TAG_MATS = 1296127059;
    static final int TAG_NODE = 1313817669;
    static final int TAG_OMNI = 1330466377;
    static final int TAG_REF0 = 1380271664;
    static final int TAG_REF1 = 1380271665;
    static final int TAG_SCEN = 1396917582;
    static final int TAG_TRIM = 1414678861;
    static final int TAG_UNKN = 1431194446;
    /**
     * drawSpans sets shadeStepY and depthStepY as per-row steps along the left edge, and shadeStepX and
     * depthStepX as per-pixel steps along a span.
     */
    int shadeStepY;
    /**
     * Per-row texture coordinate steps along the left edge, set by rasterizeTriangle in the same
     * units as uStepX and vStepX.
     */
    int uStepY;
    int vStepY;
    int depthStepY;
    private long lastFrameTime;
    /**
     * Extra bits for each of the 30 distance symbols.
     */
    private static final int distanceExtraBits[] = {
        0, 0, 0, 0, 1, 1, 2, 2, 3, 3,
        4, 4, 5, 5, 6, 6, 7, 7, 8, 8,
        9, 9, 10, 10, 11, 11, 12, 12, 13, 13
    };
    /**
     * Tables decoded from the header of each dynamic block, rebuilt per block.
     */
    int[][][] dynamicDistanceTables;
    int dynamicDistanceBits;
    int[][][] dynamicLiteralTables;
    int dynamicLiteralBits;
    int shadeStepX;
    /**
     * Smallest distance for each distance symbol; 24577 plus 13 extra bits covers the 32 KB
     * window.
     */
    private static final int distanceBase[] = {
        1, 2, 3, 4, 5, 7, 9, 13, 17, 25,
        33, 49, 65, 97, 129, 193, 257, 385, 513, 769,
        1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577
    };
    /**
     * Per-pixel texture coordinate steps, scaled by 255 * 65536 like the vertex u and v.
     */
    int uStepX;
    int vStepX;
    int depthStepX;
    // view transform: row 0 gives screen x, row 1 depth, row 2 screen y
    float matrix00;
    float matrix10;
    float matrix13;
    float matrix23;
    float matrix20;
    float matrix01;
    float matrix11;
    float matrix21;
    float matrix02;
    float matrix12;
    float matrix22;
    float matrix03;
    /**
     * 0 means no filter; 1 to 4, 7, 8 and 9 select the filter run after each frame.
     */
    int effectMode;
    /**
     * Target of rasterization; the same array as framePixels when no filter is used.
     */
    int[] renderPixels;
    private boolean sceneReady;
    float[][][] curveValues;
    int[][][] curveTimes;
    float[] viewMatrix;
    float mouseXSpeed;
    float mouseYSpeed;
    float tiltSpeed;
    /**
     * 0 no user rotation, 1 turn, tilt and zoom on drag, 2 orbit around the camera's target.
     */
    int rotateMode;
    boolean fogEnabled;
    /**
     * 1 / (farClip - fogStart), so shade falls linearly to zero across the fog band.
     */
    float fogFactor;
    float farClip;
    float fogStart;
    private Font loadingFont;
    private Color loadingColor;
    private String basePath;
    private Graphics appletGraphics;
    static final int STATE_NORMAL = 0;
    static final int STATE_HOVER = 1;
    static final int STATE_PRESSED = 3;
    static final int STATE_RELEASED = 2;
    /**
     * Depth and shade at the left edge of the current row, stepped each row by depthStepY and
     * shadeStepY.
     */
    int edgeShade;
    private Image frameImage;
    /**
     * Set when the last code built left space unused.
     */
    boolean incompleteCode;
    boolean mouseInside;
    boolean pickEnabled;
    boolean showLabels;
    int saveFrameIndex;
    /**
     * True when the MemoryImageSource accepted animated mode; otherwise frames go through
     * frameSource.
     */
    boolean animationSupported;
    /**
     * Outputs of updateFrame's interpolation, passed to buildTransform; positionX is also reused
     * for camera curve values.
     */
    float positionX;
    float positionY;
    float positionZ;
    float quatW;
    float quatX;
    float quatY;
    float quatZ;
    float nodeScaleX;
    float nodeScaleY;
    float nodeScaleZ;
    private Color labelShadow;
    private Color labelColor;
    private Font labelFont;
    private Color labelBackground;
    /**
     * The extra material slot past the file's materials; always additive.
     */
    int defaultMaterial;
    /**
     * Row r times 256 plus a channel value gives that channel lit by shade row r; shadeTable[level
     * | red] in the rasterizers reads it.
     */
    int[] shadeTable;
    boolean loaded = false;
    private String loadingMessage;
    private int loadPercent;
    float centerX;
    float centerY;
    float scaleX;
    float scaleY;
    /**
     * Flat colour for untextured faces: the node colour, or the face's material colour.
     */
    int currentColor;
    /**
     * clipBottom and clipRight are the camera buffer height and width; rasterizers stop rows at
     * clipBottom and spans at clipRight.
     */
    int clipBottom;
    /**
     * 2.0 for the hovered object, which pushes its shade to the 1.7 cap; 0 otherwise.
     */
    float brightnessBias;
    /**
     * Face light from faceData[6], used by shading modes 0 and 2.
     */
    float lightScale;
    /**
     * Object index in the top byte of each written pixel, so pickObject can read back which object
     * covers a pixel.
     */
    int idBits;
    int[] pixelBuffer;
    /**
     * True during drawScene's first pass, which writes depth; false for the additive pass.
     */
    boolean opaquePass;
    int[] texture;
    int clipRight;
    /**
     * spanStart[row] is the index in pixelBuffer and depthBuffer of the row's first pixel.
     */
    int[] spanStart;
    int[] depthBuffer;
    int direction;
    /**
     * 0 wraps, 1 plays once, 2 ping-pongs, as read in runAnimation.
     */
    int loopMode;
    /**
     * Time from which later loops restart, from a parameter.
     */
    int loopFrom;
    int[] materialColors;
    int[][] materialTextures;
    /**
     * Per material: true when the file's alpha is under 50, which moves its faces to the additive
     * pass.
     */
    boolean[] additive;
    int canvasHeight;
    int canvasWidth;
    int gcInterval;
    private int syncDelay;
    /**
     * Set for effect modes 7 and 8, which need effectBackground.
     */
    int backgroundEffect;
    /**
     * 0 uses vertex and face light, 1 vertex light only, 2 face light only, 3 no lighting at full
     * brightness.
     */
    int shadingMode;
    int hitX;
    int hitY;
    boolean pauseOnHover;
    String fileName;
    /**
     * Clip plane for clipPolygon: a point (x, depth, y) is kept when planeA * x + planeB * depth +
     * planeC * y + planeD >= 0.
     */
    float planeD;
    /**
     * Output of buildHuffmanTable; callers copy it out at once, because the next build replaces
     * it.
     */
    int[][][] huffmanTable;
    int[][] children;
    int[] nodeColors;
    String[] nodeLabels;
    URL[] nodeLinks;
    float[][] localTransforms;
    int[] nodeMaterials;
    String[] nodeNames;
    float[][] baseTransforms;
    /**
     * Parent node index, -1 for a root.
     */
    int[] parents;
    int[] refSources;
    /**
     * -1 nothing, 0 or more a node under the pointer, -2 to -8 one of the seven buttons.
     */
    int hoverIndex;
    /**
     * World matrix per node, rebuilt each frame and then moved into camera and view space.
     */
    float[][] nodeMatrices;
    int[] nodeTypes;
    /**
     * Visibility from the visibility curve, switched off by projectMeshes when the bounding box is
     * off screen.
     */
    boolean[] nodeVisible;
    int cameraCount;
    int[][] curveKeyCounts;
    int materialsLoaded;
    int nodeCount;
    int lightCount;
    int[] positionKeyCounts;
    int[] rotationKeyCounts;
    int[] scaleKeyCounts;
    int meshCount;
    float planeA;
    float planeB;
    float planeC;
    private Graphics offscreenGraphics;
    private Image offscreenImage;
    int dataOffset;
    int[] lightList;
    int[] animFrames;
    float[] lightIntensities;
    float[] lightRanges;
    float[] flareSizes;
    /**
     * Write position in output, the buffer inflate fills.
     */
    int outputPos;
    byte[] output;
    float[] vertexA;
    float[] vertexB;
    float[] vertexC;
    /**
     * References to vertexA, vertexB and vertexC ordered by screen y, set by sortVertices; the
     * rasterizers read these.
     */
    float[] topVertex;
    float[] middleVertex;
    float[] bottomVertex;
    /**
     * Per node, key values and times, each with one closing key at endTime appended in loadModel.
     */
    float[][][] positionValues;
    int[][] positionTimes;
    int pressX;
    int pressY;
    boolean dragging;
    int threadPriority;
    /**
     * The image producer used when animated MemoryImageSource is not available.
     */
    anfy frameSource;
    MemoryImageSource pixelSource;
    /**
     * Set when the page host passes the checks in init; it gates link following and the loader
     * window.
     */
    private boolean loaded2;
    private URL linkUrl;
    float[][][] rotationValues;
    int[][] rotationTimes;
    float[][][] scaleValues;
    int[][] scaleTimes;
    int[] framePixels;
    int[][][] fixedDistanceTables;
    int fixedDistanceBits;
    int[][][] fixedLiteralTables;
    int fixedLiteralBits;
    /**
     * The last 32 KB of inflated output, which back-references copy from.
     */
    byte[] window;
    int windowPos;
    int speed;
    /**
     * Vertex pool for clipping; clipVertexCount is reset for each face.
     */
    float[][] clipVertices;
    int clipVertexCount;
    private String linkTarget;
    /**
     * Progress added per material, 80 / (count + 1).
     */
    private int loadPercentStep;
    int currentTime;
    int endTime;
    int startTime;
    boolean timed;
    Toolkit toolkit;
    Thread animThread;
    boolean textured;
    int pixelCount;
    /**
     * Per node, the min and max x, y, z of its mesh vertices, filled by computeBounds.
     */
    float[][] bounds;
    /**
     * Per face: 0 to 2 vertex indices, 3 to 5 texture coordinate indices, 6 material number or -1,
     * 7 mode in the low 16 bits, 8 clip bits.
     */
    int[][][] faces;
    /**
     * Per vertex, the clip bits from projectVertices plus the high bit set by transformFaces for
     * vertices used by a visible face.
     */
    int[][] vertexFlags;
    /**
     * Per face: [0..2] object-space normal, [3..5] view-space normal, [6] face light.
     */
    float[][][] faceData;
    float[][][] texCoords;
    float[][] vertexNormals;
    int[] faceCounts;
    int[] texCoordCounts;
    int[] vertexCounts;
    /**
     * Per vertex: [0] view x, [1] depth, [2] view y, [3] and [4] screen position, [5] 1 / depth,
     * [9] vertex light.
     */
    float[][][] viewVertices;
    float[][] vertexPositions;
    int[] meshList;
    int edgeU;
    int edgeV;
    /**
     * Size from the last four bytes of the gzip data, used to allocate the output.
     */
    int uncompressedSize;
    /**
     * Holder for swapping clipIn and clipOut between clip planes.
     */
    float[][] swapList;
    float[][] clipIn;
    float[][] clipOut;
    Lware loader;
    /**
     * Top y of the 14-pixel button bar: 1 or canvasHeight - 16.
     */
    int buttonBarY;
    int edgeDepth;
    /**
     * Depth buffer shared by cameras, paired with renderPixels.
     */
    int[] renderDepths;
    byte[] data;
    int gzipLength;

    // Axis-aligned bounding box (min x, y, z, max x, y, z) of each listed object.
    final void computeBounds() {
        // Reallocated on every call and indexed by object number, not list position; objects
        // missing from meshList get all zeros.
        bounds = new float[nodeCount][6];
        // Boxes start at the first vertex, so each listed mesh needs at least one vertex.
        for (int index = 0; index < meshCount; index++) {
            int obj = meshList[index];
            float minX;
            float maxX = minX = vertexPositions[obj][0];
            float minY;
            float maxY = minY = vertexPositions[obj][1];
            float minZ;
            float maxZ = minZ = vertexPositions[obj][2];
            // pos starts at 3 because vertex 0 has already set the box.
            int pos = 3;
            for (int vertex = 1; vertex < vertexCounts[obj]; vertex++) {
                float x = vertexPositions[obj][pos++];
                float y = vertexPositions[obj][pos++];
                float z = vertexPositions[obj][pos++];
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
        // Works in camera space: the light's position comes from its node matrix and the face
        // normal from faceData[3..5], which transformFaces rotated and whose light value it reset
        // to 0.
        int[][] objFaces = faces[obj];
        float[][] objFaceData = faceData[obj];
        int count = faceCounts[obj];
        float[][] points = viewVertices[obj];
        for (int index = 0; index < lightCount; index++) {
            int light = lightList[index];
            if (nodeVisible[light]) {
                float lightX = nodeMatrices[light][9];
                float lightY = nodeMatrices[light][10];
                float lightZ = nodeMatrices[light][11];
                // A light is skipped unless its range is more than half a unit above its flare
                // size.
                if (!(lightRanges[light] <= flareSizes[light] + 0.5F)) {
                    // Only faces that transformFaces marked visible had their light reset; every
                    // face gets light added here.
                    for (int face = 0; face < count; face++) {
                        float[] data = objFaceData[face];
                        int v0 = objFaces[face][0];
                        int v1 = objFaces[face][1];
                        int v2 = objFaces[face][2];
                        // The light direction is taken from the face centroid.
                        float cx = (points[v0][0] + points[v1][0] + points[v2][0]) / 3.0F;
                        float cy = (points[v0][1] + points[v1][1] + points[v2][1]) / 3.0F;
                        float cz = (points[v0][2] + points[v1][2] + points[v2][2]) / 3.0F;
                        float dx = lightX - cx;
                        float dy = lightY - cy;
                        float dz = lightZ - cz;
                        // Scaling by inverseLength makes dot the cosine between the face normal
                        // and the direction to the light; faces turned away add nothing.
                        float inverseLength = 1.0F / (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                        float dot = dx * inverseLength * data[3] + dy * inverseLength * data[4] + dz * inverseLength * data[5];
                        if (dot > 0.0F) {
                            data[6] += dot;
                        }
                    }
                }
            }
        }
        // Several lights can add above 1, so the sum is capped at 1.
        for (int face = 0; face < count; face++) {
            float[] data = objFaceData[face];
            if (data[6] > 1.0F) {
                data[6] = 1.0F;
            }
        }
    }

    // Adds distance-attenuated light to the flagged vertices of an object.
    private void lightVertices(int obj) {
        // point[9] already holds the base value from projectVertices, 0, or 1.125 in shading mode
        // 3, before lights add to it.
        float[][] points = viewVertices[obj];
        int[] flags = vertexFlags[obj];
        int count = vertexCounts[obj];
        for (int index = 0; index < lightCount; index++) {
            int light = lightList[index];
            if (nodeVisible[light]) {
                float lightX = nodeMatrices[light][9];
                float lightY = nodeMatrices[light][10];
                float lightZ = nodeMatrices[light][11];
                float range = lightRanges[light];
                if (!(range <= flareSizes[light] + 0.5F)) {
                    float intensity = lightIntensities[light];
                    for (int vertex = 0; vertex < count; vertex++) {
                        // Only vertices that a visible face flagged in transformFaces are lit.
                        if ((flags[vertex] & 0x80000000) != 0) {
                            float[] point = points[vertex];
                            float dx = lightX - point[0];
                            float dy = lightY - point[1];
                            float dz = lightZ - point[2];
                            float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                            if (distance < range) {
                                // Light falls off linearly to zero at range: intensity 1, range 10
                                // and distance 4 add 0.6.
                                point[9] += intensity * (1.0F - distance / range);
                            }
                        }
                    }
                }
            }
        }
        // Capped at 1 like the face light.
        for (int vertex = 0; vertex < count; vertex++) {
            float[] point = points[vertex];
            if (point[9] > 1.0F) {
                point[9] = 1.0F;
            }
        }
    }

    // Projects a point and returns bits telling which sides of the view it lies outside.
    final int outcode(float x, float y, float z) {
        // The same projection as projectVertices, using the matrix fields that projectMeshes set
        // for the current object.
        float viewX = x * matrix00 + y * matrix01 + z * matrix02 + matrix03;
        float depth = x * matrix10 + y * matrix11 + z * matrix12 + matrix13;
        float viewY = x * matrix20 + y * matrix21 + z * matrix22 + matrix23;
        float inverseDepth = 1.0F / depth;
        float screenX = viewX * inverseDepth * scaleX + centerX;
        float screenY = viewY * inverseDepth * scaleY + centerY;
        int code = 0;
        // Bits: 1 left of screen, 2 right, 4 above, 8 below, 0x10 nearer than depth 1, 0x20 beyond
        // farClip.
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
        if (depth < 1.0F) {
            code |= 0x10;
        } else if (depth > farClip) {
            code |= 0x20;
        }
        return code;
    }

    // Clips the polygon in clipIn against the current plane into clipOut; returns the new vertex count.
    private int clipPolygon(int count) {
        // clipIn[count] must repeat clipIn[0] so that the last edge closes the polygon; drawFace
        // sets it before each call.
        float[] previous = clipIn[0];
        float previousDistance = previous[0] * planeA + previous[1] * planeB + previous[2] * planeC + planeD;
        // Points on the plane count as inside.
        int previousInside = !(previousDistance >= 0.0F) ? 0 : 1;
        int outCount = 0;
        for (int index = 1; index <= count; index++) {
            float[] current = clipIn[index];
            float distance = current[0] * planeA + current[1] * planeB + current[2] * planeC + planeD;
            int inside = !(distance >= 0.0F) ? 0 : 1;
            if ((previousInside ^ inside) != 0) {
                int crossed = 1;
                // t is where the edge meets the plane: distances 2 and -1 give t = 2/3.
                float t = previousDistance / (previousDistance - distance);
                float[] point = clipVertices[clipVertexCount++];
                point[0] = previous[0] + (current[0] - previous[0]) * t;
                point[1] = previous[1] + (current[1] - previous[1]) * t;
                point[2] = previous[2] + (current[2] - previous[2]) * t;
                // The new vertex's screen position is recomputed from its interpolated view
                // position, the same as projectVertices does.
                float inverseDepth = 1.0F / point[1];
                point[3] = point[0] * inverseDepth * scaleX + centerX;
                point[4] = point[2] * inverseDepth * scaleY + centerY;
                point[5] = point[1];
                // Shade is always interpolated; u and v only for textured faces.
                point[6] = previous[6] + (current[6] - previous[6]) * t;
                if (textured) {
                    point[7] = previous[7] + (current[7] - previous[7]) * t;
                    point[8] = previous[8] + (current[8] - previous[8]) * t;
                }
                clipOut[outCount++] = point;
            }
            // Each inside vertex is kept after any crossing point found on the edge that leads to
            // it, which keeps the winding order.
            if (inside != 0) {
                clipOut[outCount++] = current;
            }
            previousInside = inside;
            previous = current;
            previousDistance = distance;
        }
        return outCount;
    }

    /**
     * Copies all 12 floats, rotation and translation.
     */
    final void copyMatrix(float[] source, float[] target) {
        System.arraycopy(source, 0, target, 0, 12);
    }

    // Makes an object that shares the geometry of another but has its own transformed data.
    private final void cloneObject(int source, int target) {
        // Positions, normals and texture coordinates are shared with the source; per-frame buffers
        // and the face list are new, because initTables and transformFaces write into them per
        // node.
        int vertexCount = vertexCounts[target] = vertexCounts[source];
        texCoordCounts[target] = texCoordCounts[source];
        int faceCount = faceCounts[target] = faceCounts[source];
        nodeColors[target] = nodeColors[source];
        nodeMaterials[target] = nodeMaterials[source];
        vertexPositions[target] = vertexPositions[source];
        vertexNormals[target] = vertexNormals[source];
        viewVertices[target] = new float[vertexCount][10];
        vertexFlags[target] = new int[vertexCount];
        texCoords[target] = texCoords[source];
        faces[target] = new int[faceCount][9];
        for (int face = 0; face < faceCount; face++) {
            System.arraycopy(faces[source][face], 0, faces[target][face], 0, 9);
        }
    }

    /**
     * updateImage can throw NoSuchMethodError on older runtimes; the frame is drawn regardless.
     */
    void repaintFrame() {
        try {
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
        // Corner outcodes are ANDed together: a bit left in all eight means the whole box lies on
        // one outer side. The method returns as soon as the running AND is 0.
        int code = outcode(minX, minY, minZ);
        if (code == 0) {
            return true;
        }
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
        // The root tables are indexed by the low literalBits or distanceBits bits of the buffer.
        int literalMask = bitMasks[literalBits];
        int distanceMask = bitMasks[distanceBits];
        while (true) {
            // Enough bits for a root lookup are loaded; they are only consumed once the entry says
            // how many it uses.
            fillBitBuffer(literalBits);
            int index = bitBuffer & literalMask;
            int[][] table = literalTables[0];
            int op = table[1][index];
            // Ops above 16 link to a sub-table: the entry's bits are dropped and op - 16 more bits
            // index the sub-table.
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
            // A literal goes both into the window, wrapping at 32768, and into the output.
            if (op == 16) {
                window[windowPos++] = (byte) table[2][index];
                if (windowPos == 32768) {
                    windowPos = 0;
                }
                output[outputPos++] = (byte) table[2][index];
                continue;
            }
            // End of block returns to inflate, which reads the next block header.
            if (op == 15) {
                return;
            }
            // Length is the base plus op extra bits: length symbol 266 has base 13 and 1 extra
            // bit, giving 13 or 14.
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
            // The copy source is distance bytes back in the window; masking with 0x7fff wraps
            // negative positions around the ring.
            int from = windowPos - distanceTable[2][distanceIndex] - readBits(distanceOp);
            do {
                from &= 0x7fff;
                // Each chunk stops at the end of the window for both source and destination, so
                // the wrap is handled between chunks.
                int room = 32768 - (from > windowPos ? from : windowPos);
                int chunk = room > length ? length : room;
                length -= chunk;
                // When the source is fewer than chunk bytes behind the destination, the bytes
                // being copied are produced by the copy itself, so it proceeds one byte at a time.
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
        // The animation thread is stopped, and the offscreen image and its Graphics are released.
        if (animThread != null) {
            animThread.stop();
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
        // Nothing is drawn until initImage and init have made both images and a target Graphics
        // exists.
        if (frameImage != null && offscreenGraphics != null && graphics != null) {
            offscreenGraphics.drawImage(frameImage, 0, 0, this);
            String message = loadingMessage;
            if (message != null) {
                offscreenGraphics.setFont(loadingFont);
                offscreenGraphics.setColor(loadingColor);
                // The message is centred above a progress bar half the canvas wide, filled by
                // loadPercent.
                int charsWidth = toolkit.getFontMetrics(loadingFont).charsWidth(message.toCharArray(), 0, message.length());
                offscreenGraphics.drawString(message, canvasWidth / 2 - charsWidth / 2, canvasHeight / 2 - 5);
                offscreenGraphics.setColor(progressBorder);
                offscreenGraphics.drawRect(canvasWidth / 2 - canvasWidth / 4 - 1, canvasHeight / 2, canvasWidth / 2 + 1, 3);
                offscreenGraphics.setColor(loadingColor);
                offscreenGraphics.fillRect(canvasWidth / 2 - canvasWidth / 4, canvasHeight / 2 + 1, canvasWidth / 2 * loadPercent / 100, 2);
            }
            // Labels are drawn at the pointer, with an optional background box and a one-pixel
            // shadow.
            if (hoverIndex > -1 && showLabels) {
                String label = nodeLabels[hoverIndex];
                if (label != null) {
                    offscreenGraphics.setFont(labelFont);
                    if (labelBackground != null) {
                        int charsWidth = toolkit.getFontMetrics(labelFont).charsWidth(label.toCharArray(), 0, label.length());
                        int size = labelFont.getSize();
                        offscreenGraphics.setColor(labelBackground);
                        offscreenGraphics.fillRect(hitX - 1, hitY - size + 2, charsWidth + 3, size + 2);
                    }
                    if (labelShadow != null) {
                        offscreenGraphics.setColor(labelShadow);
                        offscreenGraphics.drawString(label, hitX + 1, hitY + 1);
                    }
                    offscreenGraphics.setColor(labelColor);
                    offscreenGraphics.drawString(label, hitX, hitY);
                }
            }
            if (buttonBarVisible) {
                // Seven equal buttons, centred; the leftover width is split on both sides.
                int buttonWidth = canvasWidth / 7;
                int leftX = (canvasWidth - 7 * buttonWidth) / 2;
                // Each button's symbol is set in polyX and polyY right before drawButton; the
                // highlight tests match the codes runAnimation computes, -2 for the first button
                // to -8 for the last.
                polyX[0] = leftX + 2;
                polyX[1] = polyX[2] = leftX + buttonWidth - 2;
                polyY[0] = buttonBarY + 7;
                polyY[1] = buttonBarY + 1;
                polyY[2] = buttonBarY + 12;
                drawButton(leftX, buttonWidth, buttonBarY, 3, hoverIndex == -2);
                int upX = leftX + buttonWidth;
                polyX[0] = upX + buttonWidth / 2;
                polyX[1] = upX + 2;
                polyX[2] = upX + buttonWidth - 2;
                polyY[0] = buttonBarY + 1;
                polyY[1] = buttonBarY + 12;
                polyY[2] = buttonBarY + 12;
                drawButton(upX, buttonWidth, buttonBarY, 3, hoverIndex == -3);
                int peakX = upX + buttonWidth;
                polyX[0] = peakX + 2;
                polyX[1] = peakX + buttonWidth / 3;
                polyX[2] = peakX + buttonWidth / 2;
                polyX[3] = peakX + 2 * buttonWidth / 3;
                polyX[4] = peakX + buttonWidth - 2;
                polyY[0] = buttonBarY + 12;
                polyY[1] = buttonBarY + 3;
                polyY[2] = buttonBarY + 12;
                polyY[3] = buttonBarY + 3;
                polyY[4] = buttonBarY + 12;
                drawButton(peakX, buttonWidth, buttonBarY, 5, hoverIndex == -4);
                int toggleX = peakX + buttonWidth;
                // rotateMode 1 shows a wide rectangle, otherwise a narrow one.
                if (rotateMode == 1) {
                    polyX[0] = toggleX + 2;
                    polyX[1] = toggleX + 2;
                    polyX[2] = toggleX + buttonWidth - 2;
                    polyX[3] = toggleX + buttonWidth - 2;
                    polyY[0] = buttonBarY + 12;
                    polyY[1] = buttonBarY + 3;
                    polyY[2] = buttonBarY + 3;
                    polyY[3] = buttonBarY + 12;
                    drawButton(toggleX, buttonWidth, buttonBarY, 4, hoverIndex == -5);
                } else {
                    polyX[0] = toggleX + buttonWidth / 3;
                    polyX[1] = toggleX + buttonWidth / 3;
                    polyX[2] = toggleX + 2 * buttonWidth / 3;
                    polyX[3] = toggleX + 2 * buttonWidth / 3;
                    polyY[0] = buttonBarY + 10;
                    polyY[1] = buttonBarY + 5;
                    polyY[2] = buttonBarY + 5;
                    polyY[3] = buttonBarY + 10;
                    drawButton(toggleX, buttonWidth, buttonBarY, 4, hoverIndex == -5);
                }
                int valleyX = toggleX + buttonWidth;
                polyX[0] = valleyX + 2;
                polyX[1] = valleyX + buttonWidth / 3;
                polyX[2] = valleyX + buttonWidth / 2;
                polyX[3] = valleyX + 2 * buttonWidth / 3;
                polyX[4] = valleyX + buttonWidth - 2;
                polyY[0] = buttonBarY + 3;
                polyY[1] = buttonBarY + 12;
                polyY[2] = buttonBarY + 3;
                polyY[3] = buttonBarY + 12;
                polyY[4] = buttonBarY + 3;
                drawButton(valleyX, buttonWidth, buttonBarY, 5, hoverIndex == -6);
                int downX = valleyX + buttonWidth;
                polyX[0] = downX + buttonWidth / 2;
                polyX[1] = downX + 2;
                polyX[2] = downX + buttonWidth - 2;
                polyY[0] = buttonBarY + 12;
                polyY[1] = buttonBarY + 3;
                polyY[2] = buttonBarY + 3;
                drawButton(downX, buttonWidth, buttonBarY, 3, hoverIndex == -7);
                int rightX = downX + buttonWidth;
                polyX[0] = rightX + buttonWidth - 2;
                polyX[1] = polyX[2] = rightX + 2;
                polyY[0] = buttonBarY + 7;
                polyY[1] = buttonBarY + 1;
                polyY[2] = buttonBarY + 12;
                drawButton(rightX, buttonWidth, buttonBarY, 3, hoverIndex == -8);
            }
            graphics.drawImage(offscreenImage, 0, 0, this);
        }
    }

    // Draws one control button with the symbol held in polyX/polyY.
    private void drawButton(int x, int width, int y, int pointCount, boolean highlighted) {
        // The hovered button swaps fill and symbol colours.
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
        // count starts as a triangle and becomes the clipped polygon's size when clipping runs.
        int count = 3;
        clipVertexCount = 0;
        // Low 16 bits of face[7] give the mode set by initTables; 1 means textured.
        int mode = face[7] & 0xffff;
        textured = mode == 1;
        // A face without a material keeps the colour drawScene set from the node.
        if (face[6] != -1) {
            currentColor = materialColors[face[6]];
            texture = materialTextures[face[6]];
        }
        // Vertex layout for clipping: [0..2] view x, depth and y, [3] and [4] screen position, [5]
        // depth, [6] vertex light, [7] and [8] texture coordinates.
        for (int index = 0; index < 3; index++) {
            float[] vertex = clipVertices[clipVertexCount++];
            clipIn[index] = vertex;
            System.arraycopy(points[face[index]], 0, vertex, 0, 5);
            vertex[5] = vertex[1];
            vertex[6] = points[face[index]][9];
            if (textured) {
                vertex[7] = uvs[face[index + 3]][0];
                vertex[8] = uvs[face[index + 3]][1];
            }
        }
        // Only the near (0x10), left (1) and top (4) sides are clipped geometrically; the
        // rasterizers cut spans at clipRight and rows at clipBottom.
        if ((face[8] & 0x15) != 0) {
            clipIn[count] = clipIn[0];
            // Near plane: depth - 1 >= 0.
            planeA = 0.0F;
            planeB = 1.0F;
            planeC = 0.0F;
            planeD = -1.0F;
            int clipped = clipPolygon(count);
            if (clipped < 3) {
                return;
            }
            // Each pass's output becomes the next pass's input.
            swapList = clipIn;
            clipIn = clipOut;
            clipOut = swapList;
            clipIn[clipped] = clipIn[0];
            // Left edge: scaleX * x + centerX * depth >= 0 is screen x >= 0 for positive depth.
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
            planeA = 0.0F;
            // Top edge: the same form with centerY and scaleY keeps screen y >= 0.
            planeB = centerY;
            planeC = scaleY;
            planeD = 0.0F;
            count = clipPolygon(clipped2);
            if (count < 3) {
                return;
            }
        } else {
            // Unclipped faces are swapped too, so the vertices end up in clipOut either way.
            swapList = clipIn;
            clipIn = clipOut;
            clipOut = swapList;
        }
        // vertexA becomes screen x, screen y, depth, light, u, v, the layout the rasterizers read.
        System.arraycopy(clipOut[0], 3, vertexA, 0, 6);
        // Shade is 1.6 times the light plus ambient plus 0.125, because the first 32 shadeTable
        // rows (about 0.125 * 255) are black. Mode 0 with vertex light 0.5, face light 0.5 and no
        // ambient gives 0.525; mode 3 keeps the value of 1.125 from projectVertices.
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
        vertexA[3] += brightnessBias;
        // 1.7 * 255 is under 512, so the shade row index stays inside the 512 rows.
        if (vertexA[3] > 1.7F) {
            vertexA[3] = 1.7F;
        }
        if (fogEnabled) {
            // vertexA[2] is depth. Fog scales shade linearly: fogStart 5, farClip 50 and depth
            // 27.5 give a factor of 22.5 / 45 = 0.5; within 3 units of farClip it goes to 0.125,
            // which is black.
            if (vertexA[2] >= farClip - 3.0F) {
                vertexA[3] = 0.125F;
            } else if (vertexA[2] > fogStart) {
                vertexA[3] = vertexA[3] * (farClip - vertexA[2]) * fogFactor;
            }
            if (vertexA[3] < 0.125F) {
                vertexA[3] = 0.125F;
            }
        }
        // The polygon is drawn as a fan of triangles (0, k, k+1).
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
                    // Mode 2 starts every vertex from vertexA's shade, so the whole face is flat.
                    vertexB[3] = vertexC[3] = 1.6F * lightScale + ambientLight + 0.125F;
                    break;
                default:
                    break;
            }
            vertexB[3] += brightnessBias;
            vertexC[3] += brightnessBias;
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
            sortVertices();
            // Mode 1 faces are textured; the rest use flat colour with shading.
            if (mode == 1) {
                rasterizeTriangle();
            } else {
                drawSpans();
            }
        }
    }

	private void drawFlare(int light)
	{
		// Builds a square of side 2 * halfSize around the light's camera-space position, in the
		// plane facing the camera, and draws it as two textured triangles with the default
		// material.
		float halfSize = flareSizes[light];
		// Flares with a half-size under 0.5 are not drawn.
		if(halfSize < 0.5f)
		{
			return;
		} else
		{
			float points[][] = viewVertices[light];
			float uvs[][] = texCoords[light];
			int quad[][] = faces[light];
			float objX = nodeMatrices[light][9];
			float objY = nodeMatrices[light][10];
			float objZ = nodeMatrices[light][11];
			// In mode 0 this base gives 1.6 * 0.625 + 0.125 = 1.125 plus ambient; mode 3 uses 1.0
			// directly.
			float shade = shadingMode != 3 ? 0.625f : 1.0f;
			points[0][0] = objX + halfSize;
			points[0][1] = objY;
			points[0][2] = objZ - halfSize;
			// The same projection as projectVertices: x and z divided by depth objY.
			points[0][3] = (objX + halfSize) / objY * scaleX + centerX;
			points[0][4] = (objZ - halfSize) / objY * scaleY + centerY;
			points[0][9] = shade;
			points[1][0] = objX + halfSize;
			points[1][1] = objY;
			points[1][2] = objZ + halfSize;
			points[1][3] = (objX + halfSize) / objY * scaleX + centerX;
			points[1][4] = (objZ + halfSize) / objY * scaleY + centerY;
			points[1][9] = shade;
			points[2][0] = objX - halfSize;
			points[2][1] = objY;
			points[2][2] = objZ + halfSize;
			points[2][3] = (objX - halfSize) / objY * scaleX + centerX;
			points[2][4] = (objZ + halfSize) / objY * scaleY + centerY;
			points[2][9] = shade;
			points[3][0] = objX - halfSize;
			points[3][1] = objY;
			points[3][2] = objZ - halfSize;
			points[3][3] = (objX - halfSize) / objY * scaleX + centerX;
			points[3][4] = (objZ - halfSize) / objY * scaleY + centerY;
			points[3][9] = shade;
			uvs[0][0] = 1.0f;
			uvs[0][1] = 0.0f;
			uvs[1][0] = 1.0f;
			uvs[1][1] = 1.0f;
			uvs[2][0] = 0.0f;
			uvs[2][1] = 1.0f;
			uvs[3][0] = 0.0f;
			uvs[3][1] = 0.0f;
			quad[0][0] = quad[0][3] = 0;
			quad[0][1] = quad[0][4] = 1;
			quad[0][2] = quad[0][5] = 2;
			quad[0][6] = defaultMaterial;
			// 65537 is 0x10001: mode 1, textured, in the low half, and 1 in the high half.
			quad[0][7] = 65537;
			// 21 is 0x15, the near, left and top bits, so both triangles always go through the
			// clipping path.
			quad[0][8] = 21;
			quad[1][0] = quad[1][3] = 0;
			quad[1][1] = quad[1][4] = 2;
			quad[1][2] = quad[1][5] = 3;
			quad[1][6] = defaultMaterial;
			quad[1][7] = 65537;
			quad[1][8] = 21;
			// lightScale 1 gives modes 0 and 2 full face light for the flare.
			lightScale = 1.0f;
			// drawScene's additive pass has already set opaquePass false, so flares are added with
			// saturation and do not write depth.
			drawFace(quad[0], points, uvs);
			drawFace(quad[1], points, uvs);
			return;
		}
	}

	private void skipBits(int nBits)
	{
		// Drops bits already known to be in the buffer.
		bitCount -= nBits;
		bitBuffer >>>= nBits;
	}

	/**
	 * Resolves the name against the document base and tries reading it as a class resource first,
	 * creating the image from its bytes. If that gives no image, it makes up to five attempts,
	 * alternating between the default toolkit and Applet.getImage, each waited on with a
	 * MediaTracker. It is synchronized because notifyAll needs the object's monitor.
	 */
	synchronized Image loadImage(String fileName)
	{
		URL docBase = null;
		try
		{
			docBase = new URL(getDocumentBase(), fileName);
		}
		catch(MalformedURLException _ex) { }
		Image img = null;
		try
		{
			InputStream is = getClass().getResourceAsStream(docBase.toString());
			if(is != null)
			{
				ByteArrayOutputStream bs = new ByteArrayOutputStream(1024);
				byte buffer[] = new byte[512];
				boolean done = false;
				byte b[] = null;
				try
				{
					while(!done) 
					{
						// Bytes are collected 512 at a time until the stream ends.
						int nRead = is.read(buffer, 0, 512);
						if(nRead == -1) 
						{
							done = true;
						} else 
						{
							bs.write(buffer, 0, nRead);
							bs.flush();
						}
					}
					b = bs.toByteArray();
					bs.close();
					is.close();
				}
				catch(IOException _ex)
				{
					b = null;
				}
				System.gc();
				if(b != null)
				{
					img = getToolkit().createImage(b);
					prepareImage(img, this);
				}
			}
		}
		catch(NoSuchMethodError _ex) { }
		catch(SecurityException _ex) { }
		if(img == null)
		{
			int i = 0;
			while(i < 5) 
			{
				try
				{
					// Even attempts use the default toolkit, odd ones the applet.
					if(i % 2 == 0) 
					{
						img = Toolkit.getDefaultToolkit().getImage(docBase);
					} else 
					{
						img = getImage(docBase);
					}
					i++;
					int id = 0;
					MediaTracker mediatracker = new MediaTracker(this);
					notifyAll();
					Thread.yield();
					try
					{
						mediatracker.addImage(img, id);
						mediatracker.waitForID(id);
					}
					catch(InterruptedException _ex)
					{
						img = null;
					}
					// A failed load moves on to the next attempt; a good one sets i to 6 to leave
					// the loop.
					if(mediatracker.isErrorID(id))
					{
						img = null;
						continue;
					}
					i = 6;
				}
				catch(NullPointerException _ex)
				{
					System.gc();
				}
			}

		}
		if(img != null)
		{
			// Polls every 100 ms until the width is known, so callers can use getWidth and
			// getHeight right away.
			while(img.getWidth(this) < 0) 
			{
				notifyAll();
				Thread.yield();
				try
				{
					Thread.sleep(100L);
				}
				catch(InterruptedException _ex) { }
			}
			return img;
		}
		else
		{
			return img;
		}
	}

	// Half of the pixel plus an eighth of each of its four neighbours.
	private void softenBlur()
	{
		// Row starts come from the current camera, whose rows are canvasWidth apart.
		int p[] = spanStart;
		// Top and bottom rows are skipped so that x ± canvasWidth stays inside the buffer.
		for(int y = 1; y < canvasHeight - 1; y++)
		{
			int pix = p[y];
			// canvasWidth is the row stride. Each mask drops the bits that the shift would move
			// into the next channel, and the weights add up to one.
			for(int x = pix; x < pix + canvasWidth - 1; x++)
				framePixels[x] = ((renderPixels[x + 1] & 0xf8f8f8) >>> 3) +
					((renderPixels[x - 1] & 0xf8f8f8) >>> 3) +
					((renderPixels[x + canvasWidth] & 0xf8f8f8) >>> 3) +
					((renderPixels[x - canvasWidth] & 0xf8f8f8) >>> 3) +
					((renderPixels[x] & 0xfefefe) >>> 1);

		}

	}

	// Average of the four neighbours.
	private void blurPass()
	{
		// The centre pixel is left out: each neighbour contributes a quarter, the 0xfcfcfc mask
		// keeping the shifts inside each channel.
		int p[] = spanStart;
		for(int y = 1; y < canvasHeight - 1; y++)
		{
			int pix = p[y];
			for(int x = pix; x < pix + canvasWidth - 1; x++)
				framePixels[x] = ((renderPixels[x + 1] & 0xfcfcfc) >>> 2) +
					((renderPixels[x - 1] & 0xfcfcfc) >>> 2) +
					((renderPixels[x + canvasWidth] & 0xfcfcfc) >>> 2) +
					((renderPixels[x - canvasWidth] & 0xfcfcfc) >>> 2);

		}

	}

	/**
	 * Mixes the new frame half-and-half into framePixels. Masking the low bit keeps each halved
	 * channel inside its own byte.
	 */
	private void averageBlend()
	{
		int p[] = spanStart;
		for(int y = 1; y < canvasHeight - 1; y++)
		{
			int pix = p[y];
			for(int x = pix; x < pix + canvasWidth - 1; x++)
				framePixels[x] = ((framePixels[x] & 0xfefefe) >> 1) +
					((renderPixels[x] & 0xfefefe) >> 1);

		}

	}

	// Saturating per-channel add: each carry bit is turned into a full 0xff channel.
	private void addBlend()
	{
		int p[] = spanStart;
		for(int y = 1; y < canvasHeight - 1; y++)
		{
			int pix = p[y];
			for(int x = pix; x < pix + canvasWidth - 1; x++)
			{
				// The previous frame is halved and the new one added, so trails fade by half each
				// frame. The 0xfe masks leave each channel's low bit clear, so bit 0x100 of sum is
				// exactly blue's carry.
				int sum = ((framePixels[x] & 0xfcfcfc) >> 1) + (renderPixels[x] & 0xfefefe);
				int carry = sum & 0x1010100;
				// A carry becomes a full channel: blue 0xc0 + 0x80 = 0x140, carry 0x100 - 0x1 =
				// 0xff, and the OR saturates blue at 0xff.
				framePixels[x] = sum | carry - (carry >> 8);
			}

		}

	}

	/**
	 * Adds the background image to each frame with saturation.
	 */
	private void addBackground()
	{
		for(int i = 0; i < pixelCount; i++)
		{
			// Same saturating add as addBlend, taken over the whole buffer with effectBackground.
			int sum = (renderPixels[i] & 0xfefefe) + (effectBackground[i] & 0xfefefe);
			int carry = sum & 0x1010100;
			framePixels[i] = sum | carry - (carry >> 8);
		}

	}

	/**
	 * Half the frame plus half the background.
	 */
	private void mixBackground()
	{
		for(int i = 0; i < pixelCount; i++)
			framePixels[i] = ((renderPixels[i] & 0xfefefe) >>> 1) +
				((effectBackground[i] & 0xfefefe) >>> 1);

	}

	/**
	 * Each channel becomes the mean of the eight surrounding pixels, leaving out the centre; the
	 * first and last column and the first and last row are not written.
	 */
	private void smoothNeighbors()
	{
		int p[] = spanStart;
		for(int y = 1; y < canvasHeight - 1; y++)
		{
			int pix = p[y];
			for(int x = pix + 1; x < pix + canvasWidth - 1; x++)
			{
				int r = renderPixels[x - 1 - canvasWidth] >>> 16 & 0xff;
				r += renderPixels[x - canvasWidth] >>> 16 & 0xff;
				r += renderPixels[x + 1 - canvasWidth] >>> 16 & 0xff;
				r += renderPixels[x - 1] >>> 16 & 0xff;
				r += renderPixels[x + 1] >>> 16 & 0xff;
				r += renderPixels[x - 1 + canvasWidth] >>> 16 & 0xff;
				r += renderPixels[x + canvasWidth] >>> 16 & 0xff;
				r += renderPixels[x + 1 + canvasWidth] >>> 16 & 0xff;
				r >>>= 3;
				if(r > 255)
					r = 255;
				int g = renderPixels[x - 1 - canvasWidth] >>> 8 & 0xff;
				g += renderPixels[x - canvasWidth] >>> 8 & 0xff;
				g += renderPixels[x + 1 - canvasWidth] >>> 8 & 0xff;
				g += renderPixels[x - 1] >>> 8 & 0xff;
				g += renderPixels[x + 1] >>> 8 & 0xff;
				g += renderPixels[x - 1 + canvasWidth] >>> 8 & 0xff;
				g += renderPixels[x + canvasWidth] >>> 8 & 0xff;
				g += renderPixels[x + 1 + canvasWidth] >>> 8 & 0xff;
				g >>>= 3;
				if(g > 255)
					g = 255;
				int b = renderPixels[x - 1 - canvasWidth] & 0xff;
				b += renderPixels[x - canvasWidth] & 0xff;
				b += renderPixels[x + 1 - canvasWidth] & 0xff;
				b += renderPixels[x - 1] & 0xff;
				b += renderPixels[x + 1] & 0xff;
				b += renderPixels[x - 1 + canvasWidth] & 0xff;
				b += renderPixels[x + canvasWidth] & 0xff;
				b += renderPixels[x + 1 + canvasWidth] & 0xff;
				b >>>= 3;
				if(b > 255)
					b = 255;
				framePixels[x] = r << 16 | g << 8 | b;
			}

		}

	}

	// Scan-converts the triangle in two halves: from the top vertex down to the
	// middle one, then from the middle one down to the bottom.
	private void drawSpans()
	{
		// Fixed point: x and depth in 16.16, y in 1/256 pixel, shade times 255 * 65536 so that
		// shade >> 8 holds shade * 255 with 8 fractional bits.
		int x0 = (int)(topVertex[0] * 65536F);
		int y0 = (int)(topVertex[1] * 256F);
		int z0 = (int)(topVertex[2] * 65536F);
		int s0 = (int)(topVertex[3] * 1.671168E+007F);
		int x1 = (int)(middleVertex[0] * 65536F);
		int y1 = (int)(middleVertex[1] * 256F);
		int z1 = (int)(middleVertex[2] * 65536F);
		int s1 = (int)(middleVertex[3] * 1.671168E+007F);
		int x2 = (int)(bottomVertex[0] * 65536F);
		int y2 = (int)(bottomVertex[1] * 256F);
		int z2 = (int)(bottomVertex[2] * 65536F);
		int s2 = (int)(bottomVertex[3] * 1.671168E+007F);
		int lastRow;
		int row;
		// Rows are rounded up: (y + 255) >> 8 is the first row at or below y. A triangle covering
		// no row is skipped.
		if((lastRow = y2 + 255 >> 8) - (row = y0 + 255 >> 8) == 0)
			return;
		int edgeHeight = y1 - y0;
		int longHeight = y2 - y0;
		// Steps are per 1/256 row here and shifted to per row later: x going from 10 to 20 over 5
		// rows gives 655360 / 1280 = 512 per subrow, 131072 or 2.0 pixels per row.
		int longStepX = (x2 - x0) / longHeight;
		// The long edge's x at the middle vertex's height, compared with x1 to see which side the
		// middle vertex lies on.
		int midLongX = edgeHeight * longStepX + x0;
		float dy2 = vertexC[1] - vertexA[1];
		float dy1 = vertexB[1] - vertexA[1];
		// f is 65536 over the doubled signed area, so depthStepX and shadeStepX are 16.16 changes per
		// pixel in x, constant over the whole triangle.
		float f = 65536F / ((vertexB[0] - vertexA[0]) * dy2 - (vertexC[0] - vertexA[0]) * dy1);
		depthStepX = (int)(((vertexB[2] - vertexA[2]) * dy2 - (vertexC[2] - vertexA[2]) * dy1) * f);
		shadeStepX = (int)(((vertexB[3] - vertexA[3]) * dy2 - (vertexC[3] - vertexA[3]) * dy1) * f * 255F);
		int longStepZ = (z2 - z0) / longHeight;
		int longStepS = (s2 - s0) / longHeight;
		boolean secondPass = false;
		// When the middle vertex is at or left of the long edge, the short edges form the left
		// side, and depth and shade run down them.
		boolean shortLeft = midLongX >= x1;
		int endRow = y1 + 255 >> 8;
		int longX = x0;
		int longOffset = 0;
		do
		{
			if(endRow - row != 0)
			{
				// Only reached when the segment covers a row, which also keeps edgeHeight from
				// being zero.
				int shortStepX = (x1 - x0) / edgeHeight;
				// Distance from the vertex down to the first row, in 1/256 row: y0 = 2636 (10.3
				// pixels) gives row 11 and prestep 2816 - 2636 = 180.
				int prestep = (row << 8) - y0;
				int leftStep;
				int leftX;
				int rightStep;
				int rightX;
				if(shortLeft)
				{
					leftStep = shortStepX;
					leftX = x0 + prestep * shortStepX;
					rightStep = longStepX;
					rightX = longX + prestep * longStepX;
					edgeDepth = z0 + prestep * (depthStepY = (z1 - z0) / edgeHeight);
					edgeShade = s0 + prestep * (shadeStepY = (s1 - s0) / edgeHeight);
				} else
				{
					leftStep = longStepX;
					leftX = longX + prestep * longStepX;
					rightStep = shortStepX;
					rightX = x0 + prestep * shortStepX;
					// The long edge's depth and shade start at the top vertex, so in the lower
					// half they are offset by the rows of the upper half.
					int longPrestep = prestep + longOffset;
					depthStepY = longStepZ;
					edgeDepth = z0 + longPrestep * longStepZ;
					shadeStepY = longStepS;
					edgeShade = s0 + longPrestep * longStepS;
				}
				// From per subrow to per row.
				depthStepY <<= 8;
				shadeStepY <<= 8;
				int leftStepRow = leftStep << 8;
				int rightStepRow = rightStep << 8;
				int stopRow = endRow;
				// pickEnabled only decides whether idBits is ORed into the pixel; depth is
				// tested in every branch.
				if(pickEnabled)
				{
					// opaquePass selects the opaque write that also updates depthBuffer.
					// Otherwise the colour is added with saturation and depth is tested but not
					// written, so overlapping added spans all show.
					if(opaquePass)
					{
						// Rows at or past clipBottom are outside the buffer; stopRow is cut there
						// so later rows are never touched.
						if(row >= clipBottom)
							return;
						if(stopRow > clipBottom)
							stopRow = clipBottom;
						int red = currentColor >> 16 & 0xff;
						int green = currentColor >> 8 & 0xff;
						int blue = currentColor & 0xff;
						for(; row < stopRow; row++)
						{
							int rowStart = spanStart[row];
							// The first pixel is the first whose left side is at or right of the
							// edge; sub is the remaining fraction used to step depth and shade
							// from the edge to that pixel.
							int pos = (leftX + 65535 >> 16) + rowStart;
							int right = rightX + 65535 >> 16;
							if(right > clipRight)
								right = clipRight;
							int end = right + rowStart;
							int sub = (leftX + 65535 & ~0xffff) - leftX;
							int z = edgeDepth + (int)((long)sub * depthStepX >> 16);
							int shade = edgeShade + (int)((long)sub * shadeStepX >> 16);
							while(pos < end)
							{
								// A smaller value is nearer; the cleared buffer holds 0x40000000,
								// which is depth 16384 in 16.16.
								if(z < depthBuffer[pos])
								{
									// shade >> 8 leaves 8 fractional bits, and the mask keeps the
									// whole part (0 to 511) times 256, so level picks a 256-entry
									// row of shadeTable for each channel.
									int level = shade >> 8 & 0x1ff00;
									pixelBuffer[pos] = idBits | shadeTable[red | level] << 16 | shadeTable[green | level] << 8 | shadeTable[blue | level];
									depthBuffer[pos] = z;
								}
								pos++;
								z += depthStepX;
								shade += shadeStepX;
							}

							leftX += leftStepRow;
							rightX += rightStepRow;
							edgeDepth += depthStepY;
							edgeShade += shadeStepY;
						}

					} else
					{
						if(row >= clipBottom)
							return;
						if(stopRow > clipBottom)
							stopRow = clipBottom;
						int red = currentColor >> 16 & 0xff;
						int green = currentColor >> 8 & 0xff;
						int blue = currentColor & 0xff;
						for(; row < stopRow; row++)
						{
							int rowStart = spanStart[row];
							int pos = (leftX + 65535 >> 16) + rowStart;
							int right = rightX + 65535 >> 16;
							if(right > clipRight)
								right = clipRight;
							int end = right + rowStart;
							int sub = (leftX + 65535 & ~0xffff) - leftX;
							int z = edgeDepth + (int)((long)sub * depthStepX >> 16);
							int shade = edgeShade + (int)((long)sub * shadeStepX >> 16);
							while(pos < end)
							{
								if(z < depthBuffer[pos])
								{
									int level = shade >> 8 & 0x1ff00;
									// Additive faces add their colour with the same saturation as
									// addBlend and leave the depth buffer unchanged.
									int sum = (pixelBuffer[pos] & 0xfefefe)
										+ ((shadeTable[red | level] << 16 | shadeTable[green | level] << 8 | shadeTable[blue | level]) & 0xfefefe);
									int carry = sum & 0x1010100;
									pixelBuffer[pos] = idBits | (sum | carry - (carry >> 8));
								}
								pos++;
								z += depthStepX;
								shade += shadeStepX;
							}

							leftX += leftStepRow;
							rightX += rightStepRow;
							edgeDepth += depthStepY;
							edgeShade += shadeStepY;
						}

					}
				} else
				if(opaquePass)
				{
					if(row >= clipBottom)
						return;
					if(stopRow > clipBottom)
						stopRow = clipBottom;
					int red = currentColor >> 16 & 0xff;
					int green = currentColor >> 8 & 0xff;
					int blue = currentColor & 0xff;
					for(; row < stopRow; row++)
					{
						int rowStart = spanStart[row];
						int pos = (leftX + 65535 >> 16) + rowStart;
						int right = rightX + 65535 >> 16;
						if(right > clipRight)
							right = clipRight;
						int end = right + rowStart;
						int sub = (leftX + 65535 & ~0xffff) - leftX;
						int z = edgeDepth + (int)((long)sub * depthStepX >> 16);
						int shade = edgeShade + (int)((long)sub * shadeStepX >> 16);
						while(pos < end)
						{
							if(z < depthBuffer[pos])
							{
								int level = shade >> 8 & 0x1ff00;
								pixelBuffer[pos] = shadeTable[red | level] << 16 | shadeTable[green | level] << 8 | shadeTable[blue | level];
								depthBuffer[pos] = z;
							}
							pos++;
							z += depthStepX;
							shade += shadeStepX;
						}

						leftX += leftStepRow;
						rightX += rightStepRow;
						edgeDepth += depthStepY;
						edgeShade += shadeStepY;
					}

				} else
				{
					if(row >= clipBottom)
						return;
					if(stopRow > clipBottom)
						stopRow = clipBottom;
					int red = currentColor >> 16 & 0xff;
					int green = currentColor >> 8 & 0xff;
					int blue = currentColor & 0xff;
					for(; row < stopRow; row++)
					{
						int rowStart = spanStart[row];
						int pos = (leftX + 65535 >> 16) + rowStart;
						int right = rightX + 65535 >> 16;
						if(right > clipRight)
							right = clipRight;
						int end = right + rowStart;
						int sub = (leftX + 65535 & ~0xffff) - leftX;
						int z = edgeDepth + (int)((long)sub * depthStepX >> 16);
						int shade = edgeShade + (int)((long)sub * shadeStepX >> 16);
						while(pos < end)
						{
							if(z < depthBuffer[pos])
							{
								int level = shade >> 8 & 0x1ff00;
								int sum = (pixelBuffer[pos] & 0xfefefe)
									+ ((shadeTable[red | level] << 16 | shadeTable[green | level] << 8 | shadeTable[blue | level]) & 0xfefefe);
								int carry = sum & 0x1010100;
								pixelBuffer[pos] = sum | carry - (carry >> 8);
							}
							pos++;
							z += depthStepX;
							shade += shadeStepX;
						}

						leftX += leftStepRow;
						rightX += rightStepRow;
						edgeDepth += depthStepY;
						edgeShade += shadeStepY;
					}

				}
			}
			// Move on to the lower half: the short edge now runs from the middle vertex to the bottom one.
			row = endRow;
			endRow = lastRow;
			// The lower half reuses the long edge from midLongX; the short edge now runs from the
			// middle vertex to the bottom one.
			x0 = x1;
			x1 = x2;
			longOffset = edgeHeight;
			edgeHeight = y2 - y1;
			y0 = y1;
			longX = midLongX;
			// Depth and shade follow the left edge: when that is the short edge they restart from
			// the middle vertex; otherwise z0 and s0 stay at the top vertex for the long edge.
			if(shortLeft)
			{
				z0 = z1;
				s0 = s1;
				z1 = z2;
				s1 = s2;
			}
		} while(secondPass = !secondPass);
	}

  // Draws one textured, shaded, z-tested triangle from the three y-sorted vertices
  // (x, y, z, shade, u, v) in two passes: top to middle, then middle to bottom.
  private void rasterizeTriangle()
  {
    int topX = (int) (topVertex[0] * 65536.0F);
    int topY = (int) (topVertex[1] * 256.0F);
    int topZ = (int) (topVertex[2] * 65536.0F);
    int topShade = (int) (topVertex[3] * 1.671168E07F);
    // u and v in [0, 1] become texel units times 65536: u = 0.5 gives about 127.5 texels.
    int topU = (int) (topVertex[4] * 1.671168E07F);
    int topV = (int) (topVertex[5] * 1.671168E07F);
    int midX = (int) (middleVertex[0] * 65536.0F);
    int midY = (int) (middleVertex[1] * 256.0F);
    int midZ = (int) (middleVertex[2] * 65536.0F);
    int midShade = (int) (middleVertex[3] * 1.671168E07F);
    int midU = (int) (middleVertex[4] * 1.671168E07F);
    int midV = (int) (middleVertex[5] * 1.671168E07F);
    int bottomX = (int) (bottomVertex[0] * 65536.0F);
    int bottomY = (int) (bottomVertex[1] * 256.0F);
    int bottomZ = (int) (bottomVertex[2] * 65536.0F);
    int bottomShade = (int) (bottomVertex[3] * 1.671168E07F);
    int bottomU = (int) (bottomVertex[4] * 1.671168E07F);
    int bottomV = (int) (bottomVertex[5] * 1.671168E07F);
    int endRow;
    int row;
    if ((endRow = bottomY + 255 >> 8) - (row = topY + 255 >> 8) == 0)
    {
      return;
    }
    int segmentHeight;
    int totalHeight;
    int longSlope;
    // splitX is the long edge's x at the middle vertex's height, as in drawSpans.
    int splitX = (segmentHeight = midY - topY) * (longSlope = (bottomX - topX) / (totalHeight = bottomY - topY)) + topX;
    float dyC;
    float dyB;
    float invArea = 65536.0F / ((vertexB[0] - vertexA[0]) * (dyC = vertexC[1] - vertexA[1]) - (vertexC[0] - vertexA[0]) * (dyB = vertexB[1] - vertexA[1]));
    // Per-pixel u and v steps come from the plane through the three vertices; invArea is 65536
    // over twice the signed area.
    uStepX = (int) (((vertexB[4] - vertexA[4]) * dyC - (vertexC[4] - vertexA[4]) * dyB) * invArea * 255.0F);
    vStepX = (int) (((vertexB[5] - vertexA[5]) * dyC - (vertexC[5] - vertexA[5]) * dyB) * invArea * 255.0F);
    depthStepX = (int) (((vertexB[2] - vertexA[2]) * dyC - (vertexC[2] - vertexA[2]) * dyB) * invArea);
    shadeStepX = (int) (((vertexB[3] - vertexA[3]) * dyC - (vertexC[3] - vertexA[3]) * dyB) * invArea * 255.0F);
    int longStepU = (bottomU - topU) / totalHeight;
    int longStepV = (bottomV - topV) / totalHeight;
    int longStepZ = (bottomZ - topZ) / totalHeight;
    int longStepShade = (bottomShade - topShade) / totalHeight;
    int secondPass = 0;
    // midOnLeft is 1 when the middle vertex is at or left of the long edge, so the short edges
    // give the left side.
    int midOnLeft = splitX < midX ? 0 : 1;
    int segmentEndRow = midY + 255 >> 8;
    int longX = topX;
    int longRowsDone = 0;
    do
    {
      if (segmentEndRow - row != 0)
      {
        int shortSlope = (midX - topX) / segmentHeight;
        int prestep = (row << 8) - topY;
        int leftSlope;
        int leftX;
        int rightSlope;
        int rightX;
        if (midOnLeft != 0)
        {
          leftSlope = shortSlope;
          leftX = topX + prestep * shortSlope;
          rightSlope = longSlope;
          rightX = longX + prestep * longSlope;
          edgeU = topU + prestep * (uStepY = (midU - topU) / segmentHeight);
          edgeV = topV + prestep * (vStepY = (midV - topV) / segmentHeight);
          edgeDepth = topZ + prestep * (depthStepY = (midZ - topZ) / segmentHeight);
          edgeShade = topShade + prestep * (shadeStepY = (midShade - topShade) / segmentHeight);
        }
        else
        {
          leftSlope = longSlope;
          leftX = longX + prestep * longSlope;
          rightSlope = shortSlope;
          rightX = topX + prestep * shortSlope;
          // The long edge starts at the top vertex, so the lower half adds the rows already
          // passed.
          int longPrestep = prestep + longRowsDone;
          uStepY = longStepU;
          edgeU = topU + longPrestep * longStepU;
          vStepY = longStepV;
          edgeV = topV + longPrestep * longStepV;
          depthStepY = longStepZ;
          edgeDepth = topZ + longPrestep * longStepZ;
          shadeStepY = longStepShade;
          edgeShade = topShade + longPrestep * longStepShade;
        }
        uStepY <<= 8;
        vStepY <<= 8;
        depthStepY <<= 8;
        shadeStepY <<= 8;
        int leftStep = leftSlope << 8;
        int rightStep = rightSlope << 8;
        int lastRow = segmentEndRow;
        if (pickEnabled)
        {
          if (opaquePass)
          {
            // Rows only increase, so once row reaches clipBottom the rest of the triangle is off
            // screen.
            if (row >= clipBottom)
            {
              return;
            }
            if (lastRow > clipBottom)
            {
              lastRow = clipBottom;
            }
            // Packs u as 8.8 in the top 16 bits and v as 8.8 in the low 16 bits, so one add steps
            // both; uv >>> 24 is the texel column and uv & 0xff00 the row times 256, which wraps
            // both at 256.
            int uvStep = (uStepX & 0xffff00) << 8 | (vStepX & 0xffff00) >> 8;
            for (; row < lastRow; row++)
            {
              int rowOffset;
              int pixel = (leftX + 65535 >> 16) + (rowOffset = spanStart[row]);
              int spanEnd = rightX + 65535 >> 16;
              if (spanEnd > clipRight)
              {
                spanEnd = clipRight;
              }
              int pixelEnd = spanEnd + rowOffset;
              int xPrestep;
              int uv = (edgeU + (int) ((long) (xPrestep = (leftX + 65535 & ~0xffff) - leftX) * uStepX >> 16) & 0xffff00)
                  << 8 | (edgeV + (int) ((long) xPrestep * vStepX >> 16) & 0xffff00) >> 8;
              int depth = edgeDepth + (int) ((long) xPrestep * depthStepX >> 16);
              int shade = edgeShade + (int) ((long) xPrestep * shadeStepX >> 16);
              while (pixel < pixelEnd)
              {
                // A smaller depth is nearer. The opaque paths write depthBuffer and the additive ones
                // only test it, so blended faces never hide what is drawn after them.
                if (depth < depthBuffer[pixel])
                {
                  // Texture coordinates repeat every 256 texels, because only the low 8 bits of
                  // each integer part reach the index.
                  int texel = texture[uv >>> 24 | uv & 0xff00];
                  int red = texel >> 16 & 0xff;
                  int green = texel >> 8 & 0xff;
                  int blue = texel & 0xff;
                  // The same shade row selection as drawSpans.
                  int shadeRow = shade >> 8 & 0x1ff00;
                  int litRed = shadeTable[red | shadeRow];
                  int litGreen = shadeTable[green | shadeRow];
                  int litBlue = shadeTable[blue | shadeRow];
                  // idBits fills the top byte. The paths without picking leave it at 0.
                  pixelBuffer[pixel] = idBits | (litRed << 16 | litGreen << 8 | litBlue);
                  depthBuffer[pixel] = depth;
                }
                pixel++;
                uv += uvStep;
                depth += depthStepX;
                shade += shadeStepX;
              }
              leftX += leftStep;
              rightX += rightStep;
              edgeU += uStepY;
              edgeV += vStepY;
              edgeDepth += depthStepY;
              edgeShade += shadeStepY;
            }
          }
          else
          {
            if (row >= clipBottom)
            {
              return;
            }
            if (lastRow > clipBottom)
            {
              lastRow = clipBottom;
            }
            int uvStep = (uStepX & 0xffff00) << 8 | (vStepX & 0xffff00) >> 8;
            for (; row < lastRow; row++)
            {
              int rowOffset;
              int pixel = (leftX + 65535 >> 16) + (rowOffset = spanStart[row]);
              int spanEnd = rightX + 65535 >> 16;
              if (spanEnd > clipRight)
              {
                spanEnd = clipRight;
              }
              int pixelEnd = spanEnd + rowOffset;
              int xPrestep;
              int uv = (edgeU + (int) ((long) (xPrestep = (leftX + 65535 & ~0xffff) - leftX) * uStepX >> 16) & 0xffff00)
                  << 8 | (edgeV + (int) ((long) xPrestep * vStepX >> 16) & 0xffff00) >> 8;
              int depth = edgeDepth + (int) ((long) xPrestep * depthStepX >> 16);
              int shade = edgeShade + (int) ((long) xPrestep * shadeStepX >> 16);
              while (pixel < pixelEnd)
              {
                if (depth < depthBuffer[pixel])
                {
                  int texel = texture[uv >>> 24 | uv & 0xff00];
                  int red = texel >> 16 & 0xff;
                  int green = texel >> 8 & 0xff;
                  int blue = texel & 0xff;
                  int shadeRow = shade >> 8 & 0x1ff00;
                  int litRed = shadeTable[red | shadeRow];
                  int litGreen = shadeTable[green | shadeRow];
                  int litBlue = shadeTable[blue | shadeRow];
                  // additive blend with per-channel saturation
                  int sum = (pixelBuffer[pixel] & 0xfefefe) + ((litRed << 16 | litGreen << 8 | litBlue) & 0xfefefe);
                  int carry = sum & 0x1010100;
                  pixelBuffer[pixel] = idBits | (carry - (carry >> 8) | sum);
                }
                pixel++;
                uv += uvStep;
                depth += depthStepX;
                shade += shadeStepX;
              }
              leftX += leftStep;
              rightX += rightStep;
              edgeU += uStepY;
              edgeV += vStepY;
              edgeDepth += depthStepY;
              edgeShade += shadeStepY;
            }
          }
        }
        else if (opaquePass)
        {
          if (row >= clipBottom)
          {
            return;
          }
          if (lastRow > clipBottom)
          {
            lastRow = clipBottom;
          }
          int uvStep = (uStepX & 0xffff00) << 8 | (vStepX & 0xffff00) >> 8;
          for (; row < lastRow; row++)
          {
            int rowOffset;
            int pixel = (leftX + 65535 >> 16) + (rowOffset = spanStart[row]);
            int spanEnd = rightX + 65535 >> 16;
            if (spanEnd > clipRight)
            {
              spanEnd = clipRight;
            }
            int pixelEnd = spanEnd + rowOffset;
            int xPrestep;
            int uv = (edgeU + (int) ((long) (xPrestep = (leftX + 65535 & ~0xffff) - leftX) * uStepX >> 16) & 0xffff00) << 8
                | (edgeV + (int) ((long) xPrestep * vStepX >> 16) & 0xffff00) >> 8;
            int depth = edgeDepth + (int) ((long) xPrestep * depthStepX >> 16);
            int shade = edgeShade + (int) ((long) xPrestep * shadeStepX >> 16);
            while (pixel < pixelEnd)
            {
              if (depth < depthBuffer[pixel])
              {
                int texel = texture[uv >>> 24 | uv & 0xff00];
                int red = texel >> 16 & 0xff;
                int green = texel >> 8 & 0xff;
                int blue = texel & 0xff;
                int shadeRow = shade >> 8 & 0x1ff00;
                int litRed = shadeTable[red | shadeRow];
                int litGreen = shadeTable[green | shadeRow];
                int litBlue = shadeTable[blue | shadeRow];
                pixelBuffer[pixel] = litRed << 16 | litGreen << 8 | litBlue;
                depthBuffer[pixel] = depth;
              }
              pixel++;
              uv += uvStep;
              depth += depthStepX;
              shade += shadeStepX;
            }
            leftX += leftStep;
            rightX += rightStep;
            edgeU += uStepY;
            edgeV += vStepY;
            edgeDepth += depthStepY;
            edgeShade += shadeStepY;
          }
        }
        else
        {
          if (row >= clipBottom)
          {
            return;
          }
          if (lastRow > clipBottom)
          {
            lastRow = clipBottom;
          }
          int uvStep = (uStepX & 0xffff00) << 8 | (vStepX & 0xffff00) >> 8;
          for (; row < lastRow; row++)
          {
            int rowOffset;
            int pixel = (leftX + 65535 >> 16) + (rowOffset = spanStart[row]);
            int spanEnd = rightX + 65535 >> 16;
            if (spanEnd > clipRight)
            {
              spanEnd = clipRight;
            }
            int pixelEnd = spanEnd + rowOffset;
            int xPrestep;
            int uv = (edgeU + (int) ((long) (xPrestep = (leftX + 65535 & ~0xffff) - leftX) * uStepX >> 16) & 0xffff00) << 8
                | (edgeV + (int) ((long) xPrestep * vStepX >> 16) & 0xffff00) >> 8;
            int depth = edgeDepth + (int) ((long) xPrestep * depthStepX >> 16);
            int shade = edgeShade + (int) ((long) xPrestep * shadeStepX >> 16);
            while (pixel < pixelEnd)
            {
              if (depth < depthBuffer[pixel])
              {
                int texel = texture[uv >>> 24 | uv & 0xff00];
                int red = texel >> 16 & 0xff;
                int green = texel >> 8 & 0xff;
                int blue = texel & 0xff;
                int shadeRow = shade >> 8 & 0x1ff00;
                int litRed = shadeTable[red | shadeRow];
                int litGreen = shadeTable[green | shadeRow];
                int litBlue = shadeTable[blue | shadeRow];
                // additive blend with per-channel saturation
                int sum = (pixelBuffer[pixel] & 0xfefefe) + ((litRed << 16 | litGreen << 8 | litBlue) & 0xfefefe);
                // Same saturating add as the picking path, without idBits.
                int carry = sum & 0x1010100;
                pixelBuffer[pixel] = carry - (carry >> 8) | sum;
              }
              pixel++;
              uv += uvStep;
              depth += depthStepX;
              shade += shadeStepX;
            }
            leftX += leftStep;
            rightX += rightStep;
            edgeU += uStepY;
            edgeV += vStepY;
            edgeDepth += depthStepY;
            edgeShade += shadeStepY;
          }
        }
      }
      // Second half: the short edge now runs from the middle vertex to the bottom.
      row = segmentEndRow;
      segmentEndRow = endRow;
      topX = midX;
      midX = bottomX;
      longRowsDone = segmentHeight;
      segmentHeight = bottomY - midY;
      topY = midY;
      longX = splitX;
      // Only when the short edge was on the left do its attributes move on to the middle and
      // bottom vertices.
      if (midOnLeft != 0)
      {
        topU = midU;
        topV = midV;
        topZ = midZ;
        topShade = midShade;
        midU = bottomU;
        midV = bottomV;
        midZ = bottomZ;
        midShade = bottomShade;
      }
    }
    while ((secondPass = secondPass != 0 ? 0 : 1) != 0);
  }

  /**
   * While dragging, adds a rotation to viewMatrix each frame in proportion to how far the pointer
   * is from where it was pressed, so holding still off the press point keeps turning. viewMatrix
   * keeps what has been accumulated and is applied to every node each frame.
   */
  final void updateViewMatrix()
  {
    if (dragging)
    {
      if (rotateMode == 1)
      {
        // A pointer 200 pixels right of the press point gives 0.1 radian of turn per frame times
        // mouseXSpeed; a vertical offset moves the scene along depth by 1/100 of it per frame.
        float yaw = -(pressX - dragX) / 2000.0F * mouseXSpeed;
        float zoom = -(pressY - dragY) / 100.0F * mouseYSpeed;
        float cosYaw = (float)Math.cos(yaw);
        float sinYaw = (float)Math.sin(yaw);
        setIdentity(tempMatrix);
        tempMatrix[0] = cosYaw;
        tempMatrix[1] = sinYaw;
        tempMatrix[2] = 0.0F;
        tempMatrix[3] = -sinYaw;
        tempMatrix[4] = cosYaw;
        tempMatrix[5] = 0.0F;
        tempMatrix[6] = 0.0F;
        tempMatrix[7] = 0.0F;
        tempMatrix[8] = 1.0F;
        multiplyTransform(tempMatrix, viewMatrix);
        // Pitch comes only from tilt, which the up and down buttons set.
        float pitch = this.tilt / 2000.0F * tiltSpeed;
        float cosPitch = (float)Math.cos(pitch);
        float sinPitch = (float)Math.sin(pitch);
        setIdentity(tempMatrix);
        tempMatrix[0] = 1.0F;
        tempMatrix[1] = 0.0F;
        tempMatrix[2] = 0.0F;
        tempMatrix[3] = 0.0F;
        tempMatrix[4] = cosPitch;
        tempMatrix[5] = sinPitch;
        tempMatrix[6] = 0.0F;
        tempMatrix[7] = -sinPitch;
        tempMatrix[8] = cosPitch;
        multiplyTransform(tempMatrix, viewMatrix);
        setIdentity(tempMatrix);
        tempMatrix[9] = 0.0F;
        tempMatrix[10] = zoom;
        tempMatrix[11] = 0.0F;
        multiplyTransform(tempMatrix, viewMatrix);
      }
      else if (rotateMode == 2)
      {
        // orbit around the current camera's target
        int camera;
        // cameraList[cameraIndex] and its cameraTargets entry must both be valid node indices.
        float[] cameraNode = nodeMatrices[camera = cameraList[cameraIndex]];
        float[] target = nodeMatrices[cameraTargets[camera]];
        float dx = target[9] - cameraNode[9];
        float dy = target[10] - cameraNode[10];
        float dz = target[11] - cameraNode[11];
        // Nodes are already in camera space, so the target lies about distance ahead on the depth
        // axis. Moving back by distance, rotating and moving forward again turns the view around
        // the target.
        float distance = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
        setIdentity(tempMatrix);
        tempMatrix[9] = 0.0F;
        tempMatrix[10] = -distance;
        tempMatrix[11] = 0.0F;
        multiplyTransform(tempMatrix, viewMatrix);
        float yaw = -(pressX - dragX) / 2000.0F * mouseXSpeed;
        float pitch = -(pressY - dragY) / 2000.0F * mouseYSpeed;
        float cosPitch = (float)Math.cos(pitch);
        float sinPitch = (float)Math.sin(pitch);
        setIdentity(tempMatrix);
        tempMatrix[0] = 1.0F;
        tempMatrix[1] = 0.0F;
        tempMatrix[2] = 0.0F;
        tempMatrix[3] = 0.0F;
        tempMatrix[4] = cosPitch;
        tempMatrix[5] = sinPitch;
        tempMatrix[6] = 0.0F;
        tempMatrix[7] = -sinPitch;
        tempMatrix[8] = cosPitch;
        multiplyTransform(tempMatrix, viewMatrix);
        float cosYaw = (float)Math.cos(yaw);
        float sinYaw = (float)Math.sin(yaw);
        setIdentity(tempMatrix);
        tempMatrix[0] = cosYaw;
        tempMatrix[1] = sinYaw;
        tempMatrix[2] = 0.0F;
        tempMatrix[3] = -sinYaw;
        tempMatrix[4] = cosYaw;
        tempMatrix[5] = 0.0F;
        tempMatrix[6] = 0.0F;
        tempMatrix[7] = 0.0F;
        tempMatrix[8] = 1.0F;
        multiplyTransform(tempMatrix, viewMatrix);
        setIdentity(tempMatrix);
        tempMatrix[9] = 0.0F;
        tempMatrix[10] = distance;
        tempMatrix[11] = 0.0F;
        multiplyTransform(tempMatrix, viewMatrix);
      }
    }
    // Applies the accumulated view rotation to every node after the camera transform.
    for (int i = 0; i < nodeCount; i++)
      multiplyTransform(viewMatrix, nodeMatrices[i]);
  }

  void computeFaceNormals()
  {
    // Only mesh nodes get face data; other entries stay null.
    faceData = new float[nodeCount][][];

    for (int i = 0; i < meshCount; i++)
    {
      int mesh = meshList[i];
      int faceCount = faceCounts[mesh];

      // Seven slots per face: this method fills the normal, transformFaces the view normal and the
      // reset light, lightFaces the light.
      faceData[mesh] = new float[faceCount][7];
      for (int face = 0; face < faceCount; face++)
      {
        int v0 = faces[mesh][face][0];
        int v1 = faces[mesh][face][1];
        int v2 = faces[mesh][face][2];
        float[] vertices = vertexPositions[mesh];
        // The normal is (v1 - v0) x (v2 - v1), normalized. A zero-area face gets (1, 0, 0) so that
        // lighting does not divide by zero.
        float ax = vertices[v1 * 3] - vertices[v0 * 3];
        float ay = vertices[v1 * 3 + 1] - vertices[v0 * 3 + 1];
        float az = vertices[v1 * 3 + 2] - vertices[v0 * 3 + 2];
        float bx = vertices[v2 * 3] - vertices[v1 * 3];
        float by = vertices[v2 * 3 + 1] - vertices[v1 * 3 + 1];
        float bz = vertices[v2 * 3 + 2] - vertices[v1 * 3 + 2];
        float nx = ay * bz - az * by;
        float ny = az * bx - ax * bz;
        float nz = ax * by - ay * bx;
        float length = (float)Math.sqrt(nx * nx + ny * ny + nz * nz);
        float normalX;
        float normalY;
        float normalZ;
        if (length != 0.0F)
        {
          normalX = nx / length;
          normalY = ny / length;
          normalZ = nz / length;
        }
        else
        {
          normalX = 1.0F;
          normalY = 0.0F;
          normalZ = 0.0F;
        }

        faceData[mesh][face][0] = normalX;
        faceData[mesh][face][1] = normalY;
        faceData[mesh][face][2] = normalZ;
      }
    }
  }

  private void fillBitBuffer(int bits)
  {
    // Like readBits but consumes nothing, so a table lookup can peek at enough bits before knowing
    // how many the code uses.
    int count = this.bitCount;
    int buffer = this.bitBuffer;
    for (; count < bits; count += 8)
    {
      int index = readPos++;
      buffer |= (data[index] & 0xFF) << count;
    }
    this.bitCount = count;
    this.bitBuffer = buffer;
  }

  /**
   * Reads RRGGBB hex: "ff8000" gives 255, 128, 0. Text that is not hex throws
   * NumberFormatException.
   */
  Color getColorParam(String paramName, int red, int green, int blue)
  {
    String value = getParameter(paramName);
    if (value == null)
      return new Color(red, green, blue);
    int hex = Integer.valueOf(value, 16).intValue();
    return new Color(hex >> 16 & 0xFF, hex >> 8 & 0xFF, hex & 0xFF);
  }

  /**
   * Returns the default only when the parameter is missing; bad text throws NumberFormatException.
   */
  float getFloatParam(String paramName, float def)
  {
    String value = getParameter(paramName);
    if (value == null)
      return def;
    return Float.valueOf(value).floatValue();
  }

  /**
   * Returns the default only when the parameter is missing; bad text throws NumberFormatException.
   */
  int getIntParam(String paramName, int def)
  {
    String value = getParameter(paramName);
    if (value == null)
      return def;
    return Integer.valueOf(value).intValue();
  }

  /**
   * Reads bits least-significant first from data, each new byte going above the bits already
   * held. Requests of at most 25 bits keep every loaded byte inside the 32-bit buffer. Reading
   * past the end throws ArrayIndexOutOfBoundsException.
   */
  private int readBits(int bits)
  {
    int count = this.bitCount;
    int buffer = this.bitBuffer;
    for (; count < bits; count += 8)
    {
      int index = readPos++;
      buffer |= (data[index] & 0xFF) << count;
    }

    this.bitCount = count - bits;
    this.bitBuffer = buffer >>> bits;
    // With 0b1011 held and 4 bits counted, readBits(3) returns 0b011 and leaves 0b1 with a count
    // of 1.
    return buffer & bitMasks[bits];
  }

  /**
   * Each grow helper copies into an array one entry longer, with the new entry null, zero or
   * false.
   */
  private float[][][] growFloat3Array(float[][][] array) {
    float[][][] grown = new float[array.length + 1][][];
    System.arraycopy(array, 0, grown, 0, array.length);
    return grown;
  }

  private URL[] growUrlArray(URL[] array) {
    URL[] grown = new URL[array.length + 1];
    System.arraycopy(array, 0, grown, 0, array.length);
    return grown;
  }

  private float[][] growFloat2Array(float[][] array) {
    float[][] grown = new float[array.length + 1][];
    System.arraycopy(array, 0, grown, 0, array.length);
    return grown;
  }

  private float[] growFloatArray(float[] array) {
    float[] grown = new float[array.length + 1];
    System.arraycopy(array, 0, grown, 0, array.length);
    return grown;
  }

  private int[][][] growInt3Array(int[][][] array) {
    int[][][] grown = new int[array.length + 1][][];
    System.arraycopy(array, 0, grown, 0, array.length);
    return grown;
  }

  private String[] growStringArray(String[] array) {
    String[] grown = new String[array.length + 1];
    System.arraycopy(array, 0, grown, 0, array.length);
    return grown;
  }

  private boolean[] growBooleanArray(boolean[] array) {
    boolean[] grown = new boolean[array.length + 1];
    System.arraycopy(array, 0, grown, 0, array.length);
    return grown;
  }

  private int[][] growInt2Array(int[][] array) {
    int[][] grown = new int[array.length + 1][];
    System.arraycopy(array, 0, grown, 0, array.length);
    return grown;
  }

  private int[] growIntArray(int[] array) {
    int[] grown = new int[array.length + 1];
    System.arraycopy(array, 0, grown, 0, array.length);
    return grown;
  }

  // Adds one slot for a new object to every per-object array.
  private final void growArrays() {
    // Every per-node array must already exist, which allocateNodes(1) ensures. The arrays stay one
    // entry longer than nodeCount, and loading n nodes this way costs about n² copies.
    this.nodeNames = growStringArray(this.nodeNames);
    this.nodeLinks = growUrlArray(this.nodeLinks);
    this.nodeLabels = growStringArray(this.nodeLabels);
    this.nodeColors = growIntArray(this.nodeColors);
    this.nodeMaterials = growIntArray(this.nodeMaterials);
    this.nodeTypes = growIntArray(this.nodeTypes);
    this.parents = growIntArray(this.parents);
    this.nodeVisible = growBooleanArray(this.nodeVisible);
    this.refSources = growIntArray(this.refSources);
    this.baseTransforms = growFloat2Array(this.baseTransforms);
    this.localTransforms = growFloat2Array(this.localTransforms);
    this.nodeMatrices = growFloat2Array(this.nodeMatrices);
    this.children = growInt2Array(this.children);
    this.vertexCounts = growIntArray(this.vertexCounts);
    this.vertexPositions = growFloat2Array(this.vertexPositions);
    this.vertexNormals = growFloat2Array(this.vertexNormals);
    this.vertexFlags = growInt2Array(this.vertexFlags);
    this.texCoordCounts = growIntArray(this.texCoordCounts);
    this.texCoords = growFloat3Array(this.texCoords);
    this.faceCounts = growIntArray(this.faceCounts);
    this.faces = growInt3Array(this.faces);
    this.viewVertices = growFloat3Array(this.viewVertices);
    this.cameraTargets = growIntArray(this.cameraTargets);
    this.cameraPixels = growInt2Array(this.cameraPixels);
    this.cameraDepths = growInt2Array(this.cameraDepths);
    this.cameraRowStarts = growInt2Array(this.cameraRowStarts);
    this.cameraWidths = growIntArray(this.cameraWidths);
    this.cameraHeights = growIntArray(this.cameraHeights);
    this.cameraParams = growFloat2Array(this.cameraParams);
    this.animFrames = growIntArray(this.animFrames);
    this.lightIntensities = growFloatArray(this.lightIntensities);
    this.flareSizes = growFloatArray(this.flareSizes);
    this.lightRanges = growFloatArray(this.lightRanges);
    this.positionKeyCounts = growIntArray(this.positionKeyCounts);
    this.positionKeyIndex = growIntArray(this.positionKeyIndex);
    this.positionValues = growFloat3Array(this.positionValues);
    this.positionTimes = growInt2Array(this.positionTimes);
    this.rotationKeyCounts = growIntArray(this.rotationKeyCounts);
    this.scaleKeyIndex = growIntArray(this.scaleKeyIndex);
    this.rotationValues = growFloat3Array(this.rotationValues);
    this.rotationTimes = growInt2Array(this.rotationTimes);
    this.scaleKeyCounts = growIntArray(this.scaleKeyCounts);
    this.rotationKeyIndex = growIntArray(this.rotationKeyIndex);
    this.scaleValues = growFloat3Array(this.scaleValues);
    this.scaleTimes = growInt2Array(this.scaleTimes);
    this.curveKeyCounts = growInt2Array(this.curveKeyCounts);
    this.curveKeyIndex = growInt2Array(this.curveKeyIndex);
    this.curveValues = growFloat3Array(this.curveValues);
    this.curveTimes = growInt3Array(this.curveTimes);
  }

    final void projectMeshes()
    {
        // The camera sets the buffers, clip sizes and projection the rest of the frame uses.
        setCamera();
        // Colour is reset from the background and depth from the far value before any mesh is
        // drawn.
        System.arraycopy(backgroundPixels, 0, pixelBuffer, 0, pixelCount);
        System.arraycopy(clearDepths, 0, depthBuffer, 0, pixelCount);
        for(int i = 0; i < meshCount; i++)
        {
            int object = meshList[i];
            if(!nodeVisible[object])
                continue;
            // The mesh's camera-space matrix is unpacked into fields, so the transform is
            // transposed: matrix00, matrix01 and matrix02 give x from params 0, 3 and 6.
            float params[] = nodeMatrices[object];
            matrix00 = params[0];
            matrix10 = params[1];
            matrix20 = params[2];
            matrix01 = params[3];
            matrix11 = params[4];
            matrix21 = params[5];
            matrix02 = params[6];
            matrix12 = params[7];
            matrix22 = params[8];
            matrix03 = params[9];
            matrix13 = params[10];
            matrix23 = params[11];
            // Meshes whose box is off screen are hidden for this frame; updateFrame sets
            // visibility again next frame.
            if(nodeVisible[object] = isVisible(object))
            {
                projectVertices(object);
                transformFaces(object);
                // Shading mode 3 skips lights, keeping the fixed base shade.
                if(shadingMode != 3)
                    lightVertices(object);
                if(shadingMode == 0 || shadingMode == 2)
                    lightFaces(object);
            }
        }

    }

    /**
     * Returning true asks AWT for further updates; loaders here poll getWidth rather than waiting
     * for a callback.
     */
    public boolean imageUpdate(Image image, int flags, int x, int y, int w, int h)
    {
        return true;
    }

    // Decompresses a deflate stream, starting at the given position, into buf.
    private void inflate(int pos, byte buf[])
    {
        // The window restarts at 0 and the reader at pos with an empty bit buffer.
        boolean lastBlock = false;
        outputPos = 0;
        output = buf;
        windowPos = 0;
        readPos = pos;
        bitCount = 0;
        bitBuffer = 0;
        while(!lastBlock) 
        {
            // Each block starts with a last-block bit, then a two-bit type: 0 stored, 1 fixed
            // codes, 2 dynamic codes.
            lastBlock = readBits(1) != 0;
            switch(readBits(2))
            {
            case 0:
                // Stored blocks start on a byte boundary, so the partial byte is dropped; whole
                // bytes still in the buffer are read first by readBits.
                int skip = bitCount & 7;
                bitCount -= skip;
                bitBuffer >>>= skip;
                int length = readBits(16);
                // NLEN, the length's complement, is not needed
                readBits(16);
                // stored bytes go into the window too, where later blocks copy from
                for(; length-- > 0; windowPos &= 0x7fff)
                    output[outputPos++] = window[windowPos++] = (byte)readBits(8);

                break;

            case 2:
                // Counts of literal/length codes (257 to 288), distance codes (1 to 32) and
                // code-length codes (4 to 19).
                int literalCount = readBits(5) + 257;
                int distCount = readBits(5) + 1;
                int codeLengthCount = readBits(4) + 4;
                // 320 covers 288 literal plus 32 distance lengths in one run, as the header sends
                // them.
                int lengths[] = new int[320];
                for(int c = 0; c < codeLengthCount; c++)
                    lengths[CODE_LENGTH_ORDER[c]] = readBits(3);

                // Code-length codes are at most 7 bits and the root is 7 bits, so the first table
                // holds every entry.
                int tableBits = buildHuffmanTable(lengths, 19, 19, null, null, 7);
                int table[][] = huffmanTable[0];
                int total = literalCount + distCount;
                int mask = bitMasks[tableBits];
                int filled = 0;
                int previous = 0;
                while(filled < total) 
                {
                    fillBitBuffer(tableBits);
                    int index = bitBuffer & mask;
                    int used = table[0][index];
                    bitCount -= used;
                    bitBuffer >>>= used;
                    int code = table[2][index];
                    // Run-length codes: 16 repeats the previous length 3 to 6 times, 17 writes 3
                    // to 10 zeros, 18 writes 11 to 138 zeros (7 extra bits of 20 give 31 zeros).
                    if(code < 16)
                    {
                        previous = code;
                        lengths[filled++] = code;
                    } else
                    if(code == 16)
                    {
                        code = readBits(2) + 3;
                        while(code-- > 0) 
                            lengths[filled++] = previous;
                    } else
                    if(code == 17)
                    {
                        code = readBits(3) + 3;
                        while(code-- > 0) 
                            lengths[filled++] = 0;
                        previous = 0;
                    } else
                    {
                        code = readBits(7) + 11;
                        while(code-- > 0) 
                            lengths[filled++] = 0;
                        previous = 0;
                    }
                }
                // Literal/length codes use a 9-bit root, distances a 6-bit root.
                dynamicLiteralBits = buildHuffmanTable(lengths, literalCount, 257, lengthBase, lengthExtraBits, 9);
                dynamicLiteralTables = huffmanTable;
                // Distance lengths follow the literal lengths in the same run and are moved to the
                // front for the distance build.
                for(int d = 0; d < distCount; d++)
                    lengths[d] = lengths[d + literalCount];

                dynamicDistanceBits = buildHuffmanTable(lengths, distCount, 0, distanceBase, distanceExtraBits, 6);
                dynamicDistanceTables = huffmanTable;
                inflateCodes(dynamicLiteralTables, dynamicDistanceTables, dynamicLiteralBits, dynamicDistanceBits);
                break;

            case 1:
                // Fixed-code blocks use the tables inflateGzip built.
                inflateCodes(fixedLiteralTables, fixedDistanceTables, fixedLiteralBits, fixedDistanceBits);
                break;

            default:
                // Block type 3 stops decoding.
                return;
            }
        }
    }

    public void init()
    {
        if(toolkit == null)
        {
            Container parent;
            // Walks up to the enclosing Frame for cursor changes; the applet must be inside one.
            for(parent = getParent(); !(parent instanceof Frame); parent = parent.getParent());
            hostFrame = (Frame)parent;
            hostFrame.setCursor(Frame.WAIT_CURSOR);
            setLayout(null);
            toolkit = getToolkit();
            // init only continues when this parameter is present and equal to the expected value;
            // a wrong value or a missing one loops on showStatus forever.
            String code = getParameter(decodeString("$y\0173^3x"));
            if(code != null)
            {
                if(!code.equals(decodeString("tOJ$T\"e\017wV7{\0062C")))
                {
                    do
                        showStatus(decodeString("\020y\0059Pgh\0302S.\177\031"));
                    while(true);
                }
                String protocol = null;
                String host = null;
                try
                {
                    // If reading the document base is refused, fixed fallback values are used.
                    protocol = getDocumentBase().getProtocol();
                }
                catch(SecurityException e)
                {
                    protocol = decodeString("/\177\036'");
                }
                try
                {
                    host = getDocumentBase().getHost();
                }
                catch(SecurityException e)
                {
                    host = "";
                }
                // Pages from one particular protocol, an empty host or either of two particular
                // host names set loaded2 at once.
                if(protocol.equalsIgnoreCase(decodeString("!b\0062")) || host.length() == 0 || host.equalsIgnoreCase(decodeString("+d\0116[/d\031#")) || host.equals(decodeString("v9]y\007i;Df")))
                {
                    loaded2 = true;
                } else
                {
                    // A four-character prefix is removed from the host before comparing with keys.
                    if(host.startsWith(decodeString("0|\035y")))
                        host = host.substring(4);
                    // Each '+'-separated key is a host name followed by an 8-digit checksum.
                    String keys = getParameter(decodeString("5n\0154X#n"));
                    if(keys != null && !keys.equals("") && keys.length() > 10)
                    {
                        // keyCount counts the '+' separators plus one, and ends records where each
                        // key stops.
                        int keyCount = 1;
                        int pos = 0;
                        try
                        {
                            for(pos = 0; pos < keys.length(); pos++)
                                if(keys.charAt(pos) == '+')
                                    keyCount++;

                        }
                        catch(StringIndexOutOfBoundsException e) { }
                        int ends[] = new int[keyCount];
                        if(keyCount == 1)
                        {
                            ends[0] = keys.length();
                        } else
                        {
                            int found = 0;
                            try
                            {
                                for(pos = 0; pos < keys.length(); pos++)
                                    if(keys.charAt(pos) == '+')
                                        ends[found++] = pos;

                            }
                            catch(StringIndexOutOfBoundsException e) { }
                            ends[found] = keys.length();
                        }
                        String keyParts[] = new String[keyCount];
                        int start = 0;
                        for(int part = 0; part < keyCount; part++)
                        {
                            try
                            {
                                keyParts[part] = keys.substring(start, ends[part]);
                            }
                            catch(StringIndexOutOfBoundsException e) { }
                            start = ends[part] + 1;
                        }

                        for(int part = 0; part < keyCount; part++)
                            try
                            {
                                if(keyParts[part].startsWith(decodeString("0|\035y")))
                                    keyParts[part] = keyParts[part].substring(4);
                                else
                                    keyParts[part] = new StringBuffer("").append(keyParts[part]).toString();
                            }
                            catch(Exception e) { }

                        // The last eight characters of each key are a checksum; the rest is the
                        // host name with each letter or digit shifted inside its range and '-' and
                        // '.' swapped.
                        for(int part = 0; part < keyCount; part++)
                        {
                            int nameLength = keyParts[part].length() - 8;
                            byte nameBytes[] = new byte[nameLength];
                            byte checkBytes[] = new byte[8];
                            keyParts[part].getBytes(0, nameLength, nameBytes, 0);
                            keyParts[part].getBytes(nameLength, nameLength + 8, checkBytes, 0);
                            // The shift starts at nameLength % 5 and grows by nameLength % 2 per
                            // character, wrapping from above 5 back to 1.
                            int shift = nameLength % 5;
                            int shiftStep = nameLength % 2;
                            for(int c = 0; c < nameLength;)
                            {
                                byte value = nameBytes[c];
                                if(value >= 48 && value <= 57)
                                    nameBytes[c] = wrapIndex(value, shift, 48, 57);
                                else
                                if(value >= 65 && value <= 90)
                                    nameBytes[c] = wrapIndex(value, shift, 65, 90);
                                else
                                if(value >= 97 && value <= 122)
                                    nameBytes[c] = wrapIndex(value, shift, 97, 122);
                                else
                                if(value == 45)
                                    nameBytes[c] = 46;
                                else
                                if(value == 46)
                                    nameBytes[c] = 45;
                                c++;
                                shift += shiftStep;
                                if(shift > 5)
                                    shift = 1;
                            }

                            int evenSum = 0;
                            int oddSum = 0;
                            // After lowering by 52 and 55, the check characters are compared with
                            // the sums of the odd-position and even-position name bytes, written
                            // as four decimal digits with leading zeros.
                            for(int c = 0; c < 4; c++)
                                checkBytes[c] -= 52;

                            for(int c = 4; c < 8; c++)
                                checkBytes[c] -= 55;

                            for(int c = 0; c < nameLength; c += 2)
                                evenSum += nameBytes[c];

                            for(int c = 1; c < nameLength; c += 2)
                                oddSum += nameBytes[c];

                            String evenText = String.valueOf(evenSum);
                            String oddText = String.valueOf(oddSum);
                            for(; evenText.length() < 4; evenText = new StringBuffer("0").append(evenText).toString());
                            for(; oddText.length() < 4; oddText = new StringBuffer("0").append(oddText).toString());
                            byte expected[] = new byte[8];
                            oddText.getBytes(0, 4, expected, 0);
                            evenText.getBytes(0, 4, expected, 4);
                            if(!new String(expected, 0).equals(new String(checkBytes, 0)))
                                continue;
                            String keyHost = new String(nameBytes, 0);
                            String keyName;
                            if(keyHost.startsWith(decodeString("0|\035y")))
                                keyName = keyHost.substring(4);
                            else
                                keyName = keyHost;
                            // A key whose name matches the page host sets loaded2.
                            if(host.equalsIgnoreCase(keyName))
                                loaded2 = true;
                        }

                    }
                }
                canvasWidth = size().width;
                canvasHeight = size().height;
                // All frame buffers are canvasWidth * canvasHeight pixels with rows canvasWidth
                // apart.
                pixelCount = canvasWidth * canvasHeight;
                framePixels = new int[pixelCount];
                backgroundPixels = new int[pixelCount];
                // Opaque black; backgroundPixels starts as a copy.
                for(int p = 0; p < pixelCount; p++)
                    framePixels[p] = 0xff000000;

                System.arraycopy(framePixels, 0, backgroundPixels, 0, pixelCount);
                try
                {
                    initImage();
                }
                catch(NoSuchMethodError e)
                {
                    initImage();
                }
                try
                {
                    offscreenImage = createImage(canvasWidth, canvasHeight);
                    offscreenGraphics = offscreenImage.getGraphics();
                }
                catch(Exception e)
                {
                    offscreenImage = null;
                }
                // The loading font is fixed; the label font takes its name, size and style from
                // parameters.
                loadingFont = new Font(decodeString("\017n\006!R3b\0116"), Font.PLAIN, 11);
                String fontName = getParameter(decodeString("!d\004#"));
                if(fontName == null)
                    fontName = decodeString("\017n\006!R3b\0116");
                int fontSize = getIntParam(decodeString("!d\004#D.q\017"), 11);
                int fontStyle = Font.PLAIN;
                String styleParam = getParameter(decodeString("%d\0063"));
                // Flag parameters count only when present with an empty value.
                if(styleParam != null && styleParam.equals(""))
                    fontStyle |= Font.BOLD;
                styleParam = getParameter(decodeString(".\177\013;^$"));
                if(styleParam != null && styleParam.equals(""))
                    fontStyle |= Font.ITALIC;
                labelFont = new Font(fontName, fontStyle, fontSize);
                gcInterval = getIntParam(decodeString(" h"), 0);
                threadPriority = getIntParam(decodeString("7y\0038E.\177\023"), 2);
                syncDelay = getIntParam(decodeString("4r\0044"), 0);
                if(gcInterval < 0)
                    gcInterval = 0;
                // Thread priority is clamped to the 1 to 10 range Thread.setPriority accepts.
                if(threadPriority > 10)
                    threadPriority = 10;
                else
                if(threadPriority < 1)
                    threadPriority = 1;
                loadingColor = new Color(255, 255, 255);
                progressBorder = new Color(255, 0, 0);
                buttonFill = getColorParam(decodeString("%~\036#X)h\005;X5"), 80, 80, 80);
                buttonEdge = getColorParam(decodeString("%~\036#X)g\0039R$d\0068E"), 255, 255, 255);
                labelColor = getColorParam(decodeString("+j\0102[$d\0068E"), 255, 255, 255);
                if(getParameter(decodeString("+j\0102[4c\0133X0h\005;X5")) != null)
                    labelShadow = getColorParam(decodeString("+j\0102[4c\0133X0h\005;X5"), 0, 0, 0);
                if(getParameter(decodeString("+j\0102[%l\0118[(y")) != null)
                    labelBackground = getColorParam(decodeString("+j\0102[%l\0118[(y"), 0, 0, 0);
                // Without a passing host check, a loader window is made hidden; mouseDown shows it
                // on the first click.
                if(!loaded2)
                {
                    Label label = new Label(decodeString("\022e\0302P.x\0362E\"oJ4X7r"));
                    loader = new Lware(getAppletContext(), label);
                    loader.setTitle(decodeString("\022e\0302P.x\0362E\"o"));
                    loader.hide();
                }
                loadingMessage = decodeString("\013d\0133^)lDy\031");
                repaint();
                ambientLight = getFloatParam(decodeString("&f\010>R)\177"), 0.0F);
                speed = getIntParam(decodeString("4{\0172S"), 160);
                // Four shading names map to modes 0 to 3; mode 3 also forces full ambient light.
                String param = getParameter(decodeString("4c\0133^)l"));
                if(param != null)
                    if(param.equalsIgnoreCase(decodeString("!~\006;")))
                        shadingMode = 0;
                    else
                    if(param.equalsIgnoreCase(decodeString("4f\0058C/")))
                        shadingMode = 1;
                    else
                    if(param.equalsIgnoreCase(decodeString("!g\013#")))
                        shadingMode = 2;
                    else
                    if(param.equalsIgnoreCase(decodeString(")d\0042")))
                    {
                        shadingMode = 3;
                        ambientLight = 1.0F;
                    }
                param = getParameter(decodeString("!j\0304[.{"));
                if(param != null)
                    farClip = Float.valueOf(param).floatValue();
                param = getParameter(decodeString("!d\015"));
                // Fog needs an empty-valued flag; its end distance replaces farClip. Defaults 5
                // and 50 give a fogFactor of 1/45.
                if(param != null && param.equals(""))
                {
                    fogEnabled = true;
                    param = getParameter(decodeString("!d\015$C&y\036"));
                    if(param != null)
                        fogStart = Float.valueOf(param).floatValue();
                    else
                        fogStart = 5F;
                    param = getParameter(decodeString("!d\0152Y#"));
                    if(param != null)
                        farClip = Float.valueOf(param).floatValue();
                    else
                        farClip = 50F;
                    fogFactor = 1.0F / (farClip - fogStart);
                }
                param = getParameter(decodeString("%j\0312G&\177\002"));
                // Without the path parameter, the base path is the scene parameter up to its last
                // '/': "models/a.dat" gives "models/". The scene parameter is then required.
                if(param != null)
                    basePath = param;
                else
                {
                    param = getParameter(decodeString("4h\0179R"));
                    int cut = param.lastIndexOf("/");
                    if(cut == -1)
                    {
                        basePath = "";
                    } else
                    {
                        basePath = param.substring(0, cut + 1);
                    }
                }
                param = getParameter(decodeString("7b\011<"));
                // Picking is on unless the value equals one particular word; another value also
                // turns on labels.
                if(param != null && !param.equals(decodeString(")d")))
                {
                    pickEnabled = true;
                    saveFrameIndex = 0;
                    if(param.equals(decodeString("+j\0102[4")))
                        showLabels = true;
                }
                param = getParameter(decodeString("7j\037$R(e\0028A\"y"));
                if(param != null && param.equals(""))
                    pauseOnHover = true;
                effectMode = 0;
                backgroundEffect = 0;
                param = getParameter(decodeString("\"m\0142T3"));
                // Filters are only chosen with picking off: their output masks away the top byte
                // that pickObject reads.
                if(param != null && !pickEnabled)
                    if(param.equalsIgnoreCase(decodeString(")d\0042")))
                        effectMode = 0;
                    else
                    if(param.equalsIgnoreCase(decodeString("4d\014#R)")))
                        effectMode = 1;
                    else
                    if(param.equalsIgnoreCase(decodeString("%g\037%")))
                        effectMode = 2;
                    else
                    if(param.equalsIgnoreCase(decodeString("4f\0058C/")))
                        effectMode = 9;
                    else
                    if(param.equalsIgnoreCase(decodeString("*d\036>X)i\006\"E")))
                        effectMode = 3;
                    else
                    if(param.equalsIgnoreCase(decodeString(" g\005 ")))
                        effectMode = 4;
                    else
                    if(param.equalsIgnoreCase(decodeString("&o\0165V$`")))
                    {
                        effectMode = 7;
                        backgroundEffect = 1;
                    } else
                    if(param.equalsIgnoreCase(decodeString("*b\0225V$`")))
                    {
                        effectMode = 8;
                        backgroundEffect = 1;
                    }
                // Depth is stored in 16.16, so 0x40000000 is depth 16384, farther than anything
                // drawn.
                renderDepths = new int[pixelCount];
                clearDepths = new int[pixelCount];
                for(int p = 0; p < pixelCount; p++)
                    clearDepths[p] = 0x40000000;

                // With a filter the scene renders into its own buffer, which the filter then
                // reads.
                if(effectMode > 0)
                    renderPixels = new int[pixelCount];
                else
                    renderPixels = framePixels;
                if(backgroundEffect != 0)
                    effectBackground = new int[pixelCount];
                param = getParameter(decodeString("%j\011<P5d\0379S"));
                if(param != null)
                {
                    // A value with a three-character prefix is a hex colour after the prefix; any
                    // other value names an image.
                    if(param.startsWith(decodeString("/n\022")))
                    {
                        int color = Integer.valueOf(param.substring(3, param.length()), 16).intValue() | 0xff000000;
                        if(backgroundEffect == 0)
                        {
                            for(int p = 0; p < pixelCount; p++)
                                backgroundPixels[p] = color;

                        } else
                        {
                            for(int p = 0; p < pixelCount; p++)
                                effectBackground[p] = color;

                        }
                    } else
                    {
                        int target[];
                        if(backgroundEffect == 0)
                            target = backgroundPixels;
                        else
                            target = effectBackground;
                        Image image = loadImage2(basePath + param);
                        if(image != null)
                        {
                            int width = image.getWidth(this);
                            int height = image.getHeight(this);
                            // An image of another size is scaled to the canvas by nearest
                            // neighbour: source x is x * width / canvasWidth.
                            if((width != canvasWidth) || (height != canvasHeight))
                            {
                                int pixels[] = new int[width * height];
                                grabPixels(image, 0, 0, width, height, pixels, 0, width);
                                for(int y = 0; y < canvasHeight; y++)
                                {
                                    for(int x = 0; x < canvasWidth; x++)
                                    {
                                        int srcX = (x * width) / canvasWidth;
                                        int srcY = (y * height) / canvasHeight;
                                        target[(y * canvasWidth) + x] = pixels[(srcY * width) + srcX];
                                    }

                                }

                            } else
                            {
                                grabPixels(image, 0, 0, canvasWidth, canvasHeight, target, 0, canvasWidth);
                            }
                        }
                        // Background pixels get a top byte of 0xff, which pickObject reads as id
                        // 255.
                        for(int p = 0; p < pixelCount; p++)
                            target[p] |= 0xff000000;

                    }
                }
                param = getParameter(decodeString("+d\005'"));
                if(param != null)
                    if(param.equals(decodeString("+d\005'")))
                        loopMode = 0;
                    else
                    if(param.equals(decodeString("(e\0112")))
                        loopMode = 1;
                    else
                    if(param.equals(decodeString("7b\0040G(e\015")))
                        loopMode = 2;
                // Two rotation modes, and two button bar placements at the top (y 1) or bottom (16
                // pixels up) that both use mode 1; any other value turns rotation off.
                param = getParameter(decodeString("5d\0366C\""));
                if(param != null)
                    if(param.equals(decodeString("*d\037$R")))
                        rotateMode = 1;
                    else
                    if(param.equals(decodeString("(y\010>C")))
                        rotateMode = 2;
                    else
                    if(param.equals(decodeString("%~\036#X)x\0368G")))
                    {
                        buttonBarVisible = true;
                        buttonBarY = 1;
                        rotateMode = 1;
                    } else
                    if(param.equals(decodeString("%~\036#X)x\0108C3d\007")))
                    {
                        buttonBarVisible = true;
                        buttonBarY = canvasHeight - 16;
                        rotateMode = 1;
                    } else
                    {
                        rotateMode = 0;
                    }
                if(rotateMode != 0)
                {
                    mouseXSpeed = getFloatParam(decodeString("?x\0322R#"), 1.0F);
                    mouseYSpeed = getFloatParam(decodeString(">x\0322R#"), 1.0F);
                    tiltSpeed = getFloatParam(decodeString("3b\006#D7n\0173"), 1.0F);
                }
                loopFrom = getIntParam(decodeString("+d\005'Q5d\007"), 0);
                param = getParameter(decodeString("3b\0072S"));
                if(param != null && param.equals(decodeString("3y\0372")))
                    timed = true;
                param = getParameter(decodeString("3j\0300R3"));
                if(param != null)
                    linkTarget = param;
                param = getParameter(decodeString("+b\004<"));
                // A malformed link ends init at once.
                if(param != null)
                    try
                    {
                        linkUrl = new URL(param);
                    }
                    catch(Exception e)
                    {
                        return;
                    }
                return;
            } else
            {
                do
                    showStatus(decodeString("\011dJ4E\"o\003#D"));
                while(true);
            }
        }
    }

    // --- GZIP / DEFLATE Inflater ---


    void inflateGzip(byte[] gzipBytes) {
        this.data = gzipBytes;
        int pos = 0;
        // gzip magic number 0x1f 0x8b
        int magic = this.data[pos] & 0xFF | (this.data[(pos + 1)] & 0xFF) << 8;
        // The first two bytes read little-endian must be 35615 (0x8b1f), the gzip magic 0x1f 0x8b;
        // deflate is method 8.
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
        // Skips the 4-byte time and the extra-flags and OS bytes.
        pos += 6;
        // Flag bits: 4 extra field with a two-byte length, 8 zero-terminated name, 16
        // zero-terminated comment, 2 two-byte header CRC.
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
        this.gzipLength = gzipBytes.length;
        // The deflate data ends where the 8-byte trailer of CRC and size begins.
        this.deflateLength = (this.gzipLength - pos - 8);
        // The last four bytes hold the uncompressed size, little-endian.
        this.uncompressedSize = readInt(this.gzipLength - 4);
        // code lengths of the fixed Huffman tables
        int[] codeLengths = new int[288];
        int symbol;
        // The fixed code lengths of deflate: 8 bits for 0 to 143, 9 for 144 to 255, 7 for 256 to
        // 279, 8 for 280 to 287.
        for (symbol = 0; symbol < 144; symbol++)
            codeLengths[symbol] = 8;
        for (; symbol < 256; symbol++)
            codeLengths[symbol] = 9;
        for (; symbol < 280; symbol++)
            codeLengths[symbol] = 7;
        for (; symbol < 288; symbol++)
            codeLengths[symbol] = 8;

        this.fixedLiteralBits = buildHuffmanTable(codeLengths, 288, 257, lengthBase, lengthExtraBits, 7);
        this.fixedLiteralTables = this.huffmanTable;
        // Fixed distances are all 5 bits; 30 of them are used.
        for (symbol = 0; symbol < 32; symbol++)
            codeLengths[symbol] = 5;
        this.fixedDistanceBits = buildHuffmanTable(codeLengths, 30, 0, distanceBase, distanceExtraBits, 5);
        this.fixedDistanceTables = this.huffmanTable;
        this.window = new byte[32768];
    }

    void initImage() {
        // The 24-bit colour model ignores the top byte of each pixel, which leaves room for the
        // object ids pickObject reads.
        this.pixelSource = new MemoryImageSource(this.canvasWidth, this.canvasHeight, new DirectColorModel(24, 16711680, 65280, 255), this.framePixels, 0, this.canvasWidth);
        String property = "";
        try {
            property = System.getProperty(decodeString("-j\0346\0311n\030$^(e"));
        } catch (SecurityException e) {
            property = decodeString("v%[");
        }
        // Animated mode is tried unless a system property starts with a particular prefix; a
        // runtime without these methods falls back to frameSource.
        if (!property.startsWith(decodeString("v%Z"))) {
            try {
                this.pixelSource.setAnimated(true);
                this.pixelSource.setFullBufferUpdates(true);
                this.frameImage = createImage(this.pixelSource);
                this.pixelSource.newPixels();
                this.animationSupported = true;
            } catch (NoSuchMethodError e) {
                this.animationSupported = false;
            }
        }
        if (!this.animationSupported) {
            this.pixelSource = null;
            this.frameSource = new anfy(this.canvasWidth, this.canvasHeight, new DirectColorModel(24, 16711680, 65280, 255), this.framePixels, 0, this.canvasWidth);
            this.frameImage = createImage(this.frameSource);
        }
        System.out.println(String.valueOf(this.animationSupported));
    }

    private float lerp(float start, float end, float t) {
        // Linear interpolation: start + (end - start) * t.
        return start + (end - start) * t;
    }

    /**
     * Interpolates between two rotation quaternions and writes the result to quatX, quatY, quatZ
     * and quatW.
     */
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
            // Nearly equal quaternions fall back to linear weights, since sinAngle would be close
            // to zero.
            if (1.0D - dot > 1.0E-006D) {
                double angle = Math.acos(dot);
                double sinAngle = Math.sin(angle);
                scale0 = Math.sin((1.0D - t) * angle) / sinAngle;
                scale1 = Math.sin(t * angle) / sinAngle;
            } else {
                scale0 = 1.0D - t;
                scale1 = t;
            }
            this.quatW = (float)(scale0 * w0 + scale1 * w1);
            this.quatX = (float)(scale0 * x0 + scale1 * x1);
            this.quatY = (float)(scale0 * y0 + scale1 * y1);
            this.quatZ = (float)(scale0 * z0 + scale1 * z1);
            return;
        }

        double perpX = -y0;
        double perpY = x0;
        double perpZ = -w0;
        double perpW = z0;

        double perpScale0 = Math.sin((1.0D - t) * 1.57079632679D);
        double perpScale1 = Math.sin(t * 1.57079632679D);

        this.quatW = (float)(perpScale0 * this.quatW + perpScale1 * perpW);
        this.quatX = (float)(perpScale0 * this.quatX + perpScale1 * perpX);
        this.quatY = (float)(perpScale0 * this.quatY + perpScale1 * perpY);
        this.quatZ = (float)(perpScale0 * this.quatZ + perpScale1 * perpZ);
    }

    void updateFrame(int frame) {
        // For each node, finds the keys around the current time, interpolates position, rotation
        // and scale into localTransforms, and sets visibility and camera settings from curves.
        for (int obj = 0; obj < this.nodeCount; obj++) {
            int time;
            // With user rotation on, cameras and their targets stay at startTime so only the user
            // moves the view.
            if (((this.nodeTypes[obj] == TAG_CAM0) || (this.nodeTypes[obj] == TAG_CAMT)) && (this.rotateMode != 0))
                time = this.startTime;
            else
                time = frame;

            // step the cached key index until it brackets the current time
            int posKey = this.positionKeyIndex[obj];

            // The cached key moves one step at a time until times[k] <= time < times[k + 1]. Time
            // must lie in [times[0], endTime): keys at 0 and 50 with endTime 100 and time 70 move
            // k from 0 to 1, and t = (70 - 50) / 50 = 0.4.
            while ((time < this.positionTimes[obj][posKey]) || (time >= this.positionTimes[obj][(posKey + 1)])) {
                if (time < this.positionTimes[obj][posKey])
                    posKey--;
                else
                    posKey++;
            }
            this.positionKeyIndex[obj] = posKey;
            float span;
            float t;
            if (time == this.positionTimes[obj][posKey]) {
                this.positionX = this.positionValues[obj][posKey][0];
                this.positionY = this.positionValues[obj][posKey][1];
                this.positionZ = this.positionValues[obj][posKey][2];
            } else {
                span = this.positionTimes[obj][(posKey + 1)] - this.positionTimes[obj][posKey];
                t = (time - this.positionTimes[obj][posKey]) / span;

                float startX = this.positionValues[obj][posKey][0];
                this.positionX = (startX + (this.positionValues[obj][(posKey + 1)][0] - startX) * t);
                float startY = this.positionValues[obj][posKey][1];
                this.positionY = (startY + (this.positionValues[obj][(posKey + 1)][1] - startY) * t);
                float startZ = this.positionValues[obj][posKey][2];
                this.positionZ = (startZ + (this.positionValues[obj][(posKey + 1)][2] - startZ) * t);
            }

            int rotKey = this.rotationKeyIndex[obj];
            while ((time < this.rotationTimes[obj][rotKey]) || (time >= this.rotationTimes[obj][(rotKey + 1)])) {
                if (time < this.rotationTimes[obj][rotKey])
                    rotKey--;
                else
                    rotKey++;
            }
            this.rotationKeyIndex[obj] = rotKey;
            if (time == this.rotationTimes[obj][rotKey]) {
                this.quatX = this.rotationValues[obj][rotKey][0];
                this.quatY = this.rotationValues[obj][rotKey][1];
                this.quatZ = this.rotationValues[obj][rotKey][2];
                this.quatW = this.rotationValues[obj][rotKey][3];
            } else {
                span = this.rotationTimes[obj][(rotKey + 1)] - this.rotationTimes[obj][rotKey];
                t = (time - this.rotationTimes[obj][rotKey]) / span;
                slerpQuaternion(this.rotationValues[obj][rotKey], this.rotationValues[obj][(rotKey + 1)], t);
            }

            int scaleKey = this.scaleKeyIndex[obj];
            while ((time < this.scaleTimes[obj][scaleKey]) || (time >= this.scaleTimes[obj][(scaleKey + 1)])) {
                if (time < this.scaleTimes[obj][scaleKey])
                    scaleKey--;
                else
                    scaleKey++;
            }
            this.scaleKeyIndex[obj] = scaleKey;
            if (time == this.scaleTimes[obj][scaleKey]) {
                this.nodeScaleX = this.scaleValues[obj][scaleKey][0];
                this.nodeScaleY = this.scaleValues[obj][scaleKey][1];
                this.nodeScaleZ = this.scaleValues[obj][scaleKey][2];
            } else {
                span = this.scaleTimes[obj][(scaleKey + 1)] - this.scaleTimes[obj][scaleKey];
                t = (time - this.scaleTimes[obj][scaleKey]) / span;

                float startScaleX = this.scaleValues[obj][scaleKey][0];
                this.nodeScaleX = (startScaleX + (this.scaleValues[obj][(scaleKey + 1)][0] - startScaleX) * t);
                float startScaleY = this.scaleValues[obj][scaleKey][1];
                this.nodeScaleY = (startScaleY + (this.scaleValues[obj][(scaleKey + 1)][1] - startScaleY) * t);
                float startScaleZ = this.scaleValues[obj][scaleKey][2];
                this.nodeScaleZ = (startScaleZ + (this.scaleValues[obj][(scaleKey + 1)][2] - startScaleZ) * t);
            }

            // A zero quaternion also gives plain scaling, because every rotation term vanishes.
            buildTransform(this.quatX, this.quatY, this.quatZ, this.quatW, this.positionX, this.positionY, this.positionZ, this.nodeScaleX, this.nodeScaleY, this.nodeScaleZ, this.localTransforms[obj]);

            // For meshes and lights, the first curve is visibility: any value above 0 shows the
            // node. Without curves the node is always shown.
            if ((this.nodeTypes[obj] == TAG_TRIM) || (this.nodeTypes[obj] == TAG_OMNI)) {
                if (this.curveKeyCounts[obj].length > 0) {
                    int key = this.curveKeyIndex[obj][0];
                    while ((time < this.curveTimes[obj][0][key]) || (time >= this.curveTimes[obj][0][(key + 1)])) {
                        if (time < this.curveTimes[obj][0][key])
                            key--;
                        else
                            key++;
                    }
                    this.curveKeyIndex[obj][0] = key;
                    if (this.curveValues[obj][0][key] > 0.0F)
                        this.nodeVisible[obj] = true;
                    else
                        this.nodeVisible[obj] = false;
                } else {
                    this.nodeVisible[obj] = true;
                }
            }

            // For cameras the first curve is roll (default 0) and the second the view angle in
            // radians (default 0.785), which setCamera uses.
            if (this.nodeTypes[obj] == TAG_CAM0) {
                if (this.curveKeyCounts[obj].length > 0) {
                    int key = this.curveKeyIndex[obj][0];
                    while ((time < this.curveTimes[obj][0][key]) || (time >= this.curveTimes[obj][0][(key + 1)])) {
                        if (time < this.curveTimes[obj][0][key])
                            key--;
                        else
                            key++;
                    }
                    this.curveKeyIndex[obj][0] = key;
                    if (time == this.curveTimes[obj][0][key]) {
                        this.positionX = this.curveValues[obj][0][key];
                    } else {
                        float trackSpan = this.curveTimes[obj][0][(key + 1)] - this.curveTimes[obj][0][key];
                        float trackT = (time - this.curveTimes[obj][0][key]) / trackSpan;

                        float startValue = this.curveValues[obj][0][key];
                        this.positionX = (startValue + (this.curveValues[obj][0][(key + 1)] - startValue) * trackT);
                    }
                    this.cameraParams[obj][4] = this.positionX;
                } else {
                    this.cameraParams[obj][4] = 0.0F;
                }

                if (this.curveKeyCounts[obj].length > 1) {
                    int key = this.curveKeyIndex[obj][1];
                    while ((time < this.curveTimes[obj][1][key]) || (time >= this.curveTimes[obj][1][(key + 1)])) {
                        if (time < this.curveTimes[obj][1][key])
                            key--;
                        else
                            key++;
                    }
                    this.curveKeyIndex[obj][1] = key;
                    if (time == this.curveTimes[obj][1][key]) {
                        this.positionX = this.curveValues[obj][1][key];
                    } else {
                        float trackSpan = this.curveTimes[obj][1][(key + 1)] - this.curveTimes[obj][1][key];
                        float trackT = (time - this.curveTimes[obj][1][key]) / trackSpan;

                        float startValue = this.curveValues[obj][1][key];
                        this.positionX = (startValue + (this.curveValues[obj][1][(key + 1)] - startValue) * trackT);
                    }
                    this.cameraParams[obj][5] = this.positionX;
                } else {
                    this.cameraParams[obj][5] = 0.785F;
                }
            }
        }
    }

    Image loadImage2(String name) {
        // The resource path is tried first; failing that, Applet.getImage against the document
        // base.
        Image image = createImageFromResource(name);
        if (image == null)
            createImageFromResource(name);
        if (image == null)
            image = getImage(getDocumentBase(), name);
        return image;
    }

    Image createImageFromResource(String name) {
        try {
            // NoSuchMethodError from an older runtime becomes a null image.
            return loadImage(name);
        } catch (NoSuchMethodError e) {
            return null;
        }
    }

	


/**
 *  Load the contents of a binary scene file: animation tracks,
 *  hierarchy, materials and nodes.
 *
 *  @param filename  name of the data file
 */
void loadModel(String filename) throws IOException
{
	InputStream in = openResource(filename);
	DataInputStream input = new DataInputStream(in);

	loadPercent = 20; repaint();
	
	// The header is a file tag and size, then a scene tag and size.
	int fileTag = input.readInt();
	input.readInt();
	int sceneTag = input.readInt();
	input.readInt();
	
	// check header tags ("A3D0" and "SCEN")
	if (fileTag!=TAG_A3D0 || sceneTag!=TAG_SCEN)
	{
		in.close();
		// A file with wrong tags ends loading with no nodes, and runAnimation then fails and shows
		// its error message.
		return;
	}
	
	int globalId = -1;
	
	// chunk count
	int chunkCount = input.readInt();
	// Arrays start with one entry and grow with each NODE chunk.
	allocateNodes(1);

	// process each chunk
	for (int chunk=0; chunk<chunkCount; chunk++)
	{
		// read chunk header
		int chunkTag = input.readInt();
		int chunkSize = input.readInt();
	
		switch (chunkTag)
		{
		// "ANIM": animation tracks
		case TAG_ANIM:
		{
			int trackCount = input.readInt();
			// The animation range; each track gets a closing key at endTime.
			startTime = input.readInt();
			endTime = input.readInt();
			currentTime = startTime;
	
			for (int track=0; track<trackCount; track++)
			{
				int subTag = input.readInt();
				int subSize = input.readInt();
	
				switch (subTag)
				{
				// "LNOD": keyframes of one node
				case TAG_LNOD:
				{
					// Track k holds node k's keys, so the arrays must already reach k; each key
					// list needs at least one key, since the closing key copies the last one.
					int posKeys = input.readInt();
					positionKeyCounts[track] = posKeys;
					positionKeyIndex[track] = 0;
					positionValues[track] = new float[posKeys+1][3];
					positionTimes[track] = new int[posKeys+1];
					for (int k=0; k<posKeys; k++)
					{
						positionTimes[track][k] = input.readInt();
						positionValues[track][k][0] = input.readFloat();
						positionValues[track][k][1] = input.readFloat();
						positionValues[track][k][2] = input.readFloat();
					}
					// closing key repeats the last one at the end time
					positionTimes[track][posKeys] = endTime;
					positionValues[track][posKeys][0] = positionValues[track][posKeys-1][0];
					positionValues[track][posKeys][1] = positionValues[track][posKeys-1][1];
					positionValues[track][posKeys][2] = positionValues[track][posKeys-1][2];
	
					int rotKeys = input.readInt();
					rotationKeyCounts[track] = rotKeys;
					scaleKeyIndex[track] = 0;
					rotationValues[track] = new float[rotKeys+1][4];
					rotationTimes[track] = new int[rotKeys+1];
					for (int k=0; k<rotKeys; k++)
					{
						rotationTimes[track][k] = input.readInt();
						rotationValues[track][k][0] = input.readFloat();
						rotationValues[track][k][1] = input.readFloat();
						rotationValues[track][k][2] = input.readFloat();
						rotationValues[track][k][3] = input.readFloat();
					}
					rotationTimes[track][rotKeys] = endTime;
					rotationValues[track][rotKeys][0] = rotationValues[track][rotKeys-1][0];
					rotationValues[track][rotKeys][1] = rotationValues[track][rotKeys-1][1];
					rotationValues[track][rotKeys][2] = rotationValues[track][rotKeys-1][2];
					rotationValues[track][rotKeys][3] = rotationValues[track][rotKeys-1][3];
	
					int scaleKeys = input.readInt();
					scaleKeyCounts[track] = scaleKeys;
					rotationKeyIndex[track] = 0;
					scaleValues[track] = new float[scaleKeys+1][3];
					scaleTimes[track] = new int[scaleKeys+1];
					for (int k=0; k<scaleKeys; k++)
					{
						scaleTimes[track][k] = input.readInt();
						scaleValues[track][k][0] = input.readFloat();
						scaleValues[track][k][1] = input.readFloat();
						scaleValues[track][k][2] = input.readFloat();
					}
					scaleTimes[track][scaleKeys] = endTime;
					scaleValues[track][scaleKeys][0] = scaleValues[track][scaleKeys-1][0];
					scaleValues[track][scaleKeys][1] = scaleValues[track][scaleKeys-1][1];
					scaleValues[track][scaleKeys][2] = scaleValues[track][scaleKeys-1][2];
	
					// optional single-value curves
					int curveCount = input.readUnsignedByte();
					curveKeyCounts[track] = new int[curveCount];
					if (curveCount != 0)
					{
						curveKeyIndex[track] = new int[curveCount];
						curveValues[track] = new float[curveCount][];
						curveTimes[track] = new int[curveCount][];
						for (int k=0; k<curveCount; k++)
						{
							int curveKeys = input.readInt();
							curveKeyCounts[track][k] = curveKeys;
							curveKeyIndex[track][k] = 0;
							curveValues[track][k] = new float[curveKeys+1];
							curveTimes[track][k] = new int[curveKeys+1];
							for (int j=0; j<curveKeys; j++)
							{
								curveTimes[track][k][j] = input.readInt();
								curveValues[track][k][j] = input.readFloat();
							}
							curveTimes[track][k][curveKeys] = endTime;
							curveValues[track][k][curveKeys] = curveValues[track][k][curveKeys-1];
						}
					}
					break;
				}
	
				// skip unimplemented chunks
				default:
					input.skipBytes(subSize-4);
					break;
				}
			}
			break;
		}
	
		// "HIER": node hierarchy
		case TAG_HIER:
		{
			int entryCount = input.readInt();
			// Parents come as ints, or as bytes or shorts where 255 or 65535 mean no parent.
			byte format = input.readByte();
			if (format == 0)
			{
				for (int k=0; k<entryCount; k++)
					parents[k] = input.readInt();
				break;
			}
			if (format == 1)
			{
				for (int k=0; k<entryCount; k++)
				{
					int value = input.readUnsignedByte();
					if (value == 255)
						value = -1;
					parents[k] = value;
				}
				break;
			}
			if (format == 2)
			{
				for (int k=0; k<entryCount; k++)
				{
					int value = input.readUnsignedShort();
					if (value == 65535)
						value = -1;
					parents[k] = value;
				}
			}
			break;
		}
	
		// "MAT0": materials
		case TAG_MAT0:
		{
			int materialCount = input.readInt();
	
			// Materials share 80 percent of the progress bar: three materials add 20 each.
			loadPercentStep = 80/(materialCount+1);
			initMaterials(materialCount);
	
			// read material chunks
			for (int m=0; m<materialCount; m++)
			{
				int subTag = input.readInt();
				int subSize = input.readInt();
	
				switch (subTag)
				{
				// "MATS"
				case TAG_MATS:
				{
					int color = input.readInt();
					// Alpha under 50 marks the material additive: its faces are drawn in the
					// second pass with saturating add and no depth write.
					int alpha = input.readUnsignedByte();
	
					String textureName = readString(input);
					int slot;
					// An empty texture name gives a flat colour; otherwise loadTexture falls back
					// to the colour when the image cannot be loaded.
					if (textureName.length() == 0)	// no file name
						slot = addMaterial(0, color);
					else
						slot = loadTexture(textureName, color);
					if (alpha < 50)
						additive[slot] = true;
					else
						additive[slot] = false;
	
					break;
				}
	
				// skip unimplemented chunks
				default:
					input.skipBytes(subSize-4);
					break;
				}
				loadPercent += loadPercentStep;
				repaint();
			}
			break;
		}
	
		// "NODE": one scene node
		case TAG_NODE:
		{
			growArrays();
			nodeCount++;
			// globalId is always nodeCount - 1, the slot growArrays has just added.
			globalId++;			// index of the node
			
			String name = readString(input);
			String link = readString(input);
			String label = readString(input);
	
			int color = input.readInt();
			int material = input.readInt();
	
			float posX = 0;
			float posY = 0;
			float posZ = 0;
			float rot0 = 0;
			float rot1 = 0;
			float rot2 = 0;
			float rot3 = 0;
			float scaleX = 1;
			float scaleY = 1;
			float scaleZ = 1;
	
			// Bit 1 position, bit 2 rotation quaternion in x, y, z, w order, bit 4 scale; absent
			// parts keep zero translation, zero quaternion (no rotation here) and unit scale.
			int transformFlags = input.readUnsignedByte();
			if ((transformFlags&1)!=0)
			{
				posX = input.readFloat();
				posY = input.readFloat();
				posZ = input.readFloat();
			}
			if ((transformFlags&2)!=0)
			{
				rot0 = input.readFloat();
				rot1 = input.readFloat();
				rot2 = input.readFloat();
				rot3 = input.readFloat();
			}
			if ((transformFlags&4)!=0)
			{
				scaleX = input.readFloat();
				scaleY = input.readFloat();
				scaleZ = input.readFloat();
			}
	
			input.readUnsignedByte();
			int nodeType = input.readInt();
			int nodeSize = input.readInt();
			
			nodeNames[globalId] = name;
	
			try
			{
				// A link that is not a valid URL is stored as no link.
				if (link.equals(""))
					nodeLinks[globalId] = null;
				else
					nodeLinks[globalId] = new URL(link);
			}
			catch (Exception _ex)
			{
				nodeLinks[globalId] = null;
			}
			if (label.equals(""))
				nodeLabels[globalId] = null;
			else
				nodeLabels[globalId] = label;
	
			nodeColors[globalId] = color;
			nodeMaterials[globalId] = material;
	
			localTransforms[globalId] = new float[12];
			baseTransforms[globalId] = new float[12];
			nodeMatrices[globalId] = new float[12];
	
			setIdentity(localTransforms[globalId]);
			setIdentity(nodeMatrices[globalId]);	// initialize matrix
	
			buildTransform(rot0,rot1,rot2,rot3, posX,posY,posZ,
				scaleX,scaleY,scaleZ, baseTransforms[globalId]);	// local transformation matrix
	
			nodeTypes[globalId] = nodeType;
	
			// data depends on node type
			switch (nodeType)
			{
			// "CAM0": camera
			case TAG_CAM0:
				// Cameras render into the shared renderPixels and renderDepths at canvas size; the
				// target index is retagged in buildTree.
				cameraTargets[globalId] = input.readInt();
				cameraWidths[globalId] = canvasWidth;
				cameraHeights[globalId] = canvasHeight;
				cameraPixels[globalId] = renderPixels;
				cameraDepths[globalId] = renderDepths;
				break;
	
			// "OMNI": light
			case TAG_OMNI:
				animFrames[globalId] = input.readInt();
				lightIntensities[globalId] = input.readFloat();
				flareSizes[globalId] = input.readFloat();
				lightRanges[globalId] = input.readFloat();
	
				// Lights get room for the four vertices and two faces that drawFlare fills each
				// frame.
				viewVertices[globalId] = new float[4][10];
				texCoords[globalId] = new float[4][2];
				faces[globalId] = new int[2][9];
				break;
	
			// "REF0" / "REF1"
			case TAG_REF0:
			case TAG_REF1:
				refSources[globalId] = input.readInt();
				break;
	
			// "TRIM": triangle mesh
			case TAG_TRIM:
			{
				int vertexCount = 0;
				int texCoordCount = 0;
				int polyCount = 0;
	
				// Mesh flag bits: 1 vertex count, 2 positions, 4 normals, 8 texture coordinate
				// count, 16 texture coordinates, 32 face count, 64 vertex indices, 128 texture
				// coordinate indices, 256 per-face material.
				int meshFlags = input.readInt();
				if ((meshFlags&1)!=0)	// has number of vertices
					vertexCount = input.readInt();
				vertexCounts[globalId] = vertexCount;
	
				// read vertices
				if ((meshFlags&2)!=0)	// has vertex list
				{
					vertexPositions[globalId] = new float[vertexCount*3];
					int format = input.readUnsignedByte();
					if (format==0)	// vertices are floats
					{
						for (int vertex=0; vertex<vertexCount; vertex++)
						{
							int base = vertex*3;
							vertexPositions[globalId][base] = input.readFloat();
							vertexPositions[globalId][base+1] = input.readFloat();
							vertexPositions[globalId][base+2] = input.readFloat();
						}
					}
					else if (format==6)	// 16-bit, scaled into a range
					{
						float minX = input.readFloat();
						float rangeX = input.readFloat();
						float minY = input.readFloat();
						float rangeY = input.readFloat();
						float minZ = input.readFloat();
						float rangeZ = input.readFloat();
						
						for (int vertex=0; vertex<vertexCount; vertex++)
						{
							int base = vertex*3;
							// Quantized positions map 0 to 65535 onto min to min + range: with min
							// -1 and range 2, value 65535 gives 1.
							vertexPositions[globalId][base]   = (input.readUnsignedShort()*rangeX)/65535.0F+minX;
							vertexPositions[globalId][base+1] = (input.readUnsignedShort()*rangeY)/65535.0F+minY;
							vertexPositions[globalId][base+2] = (input.readUnsignedShort()*rangeZ)/65535.0F+minZ;
						}
					}
					else if (format==5)	// 8-bit, scaled into a range
					{
						float minX = input.readFloat();
						float rangeX = input.readFloat();
						float minY = input.readFloat();
						float rangeY = input.readFloat();
						float minZ = input.readFloat();
						float rangeZ = input.readFloat();
						
						for (int vertex=0; vertex<vertexCount; vertex++)
						{
							int base = vertex*3;
							vertexPositions[globalId][base]   = (input.readUnsignedByte()*rangeX)/255.0F+minX;
							vertexPositions[globalId][base+1] = (input.readUnsignedByte()*rangeY)/255.0F+minY;
							vertexPositions[globalId][base+2] = (input.readUnsignedByte()*rangeZ)/255.0F+minZ;
						}
					}
				}
	
				// read normals, normalized on load
				if ((meshFlags&4)!=0)	// has normal list
				{
					vertexNormals[globalId] = new float[vertexCount*3];
					// A format byte is read and skipped; normals are always floats.
					input.readByte();
					for (int vertex=0; vertex<vertexCount; vertex++)
					{
						float normalX = input.readFloat();
						float normalY = input.readFloat();
						float normalZ = input.readFloat();
						// Normals are scaled to unit length as they are read.
						float length = (float)Math.sqrt(
							normalX*normalX+normalY*normalY+normalZ*normalZ);
	
						vertexNormals[globalId][vertex*3]   = normalX/length;
						vertexNormals[globalId][vertex*3+1] = normalY/length;
						vertexNormals[globalId][vertex*3+2] = normalZ/length;
					}
				}
	
				viewVertices[globalId] = new float[vertexCount][10];
				vertexFlags[globalId] = new int[vertexCount];
	
				// number of texture coordinates
				if ((meshFlags&8)!=0)
					texCoordCount = input.readInt();
				texCoordCounts[globalId] = texCoordCount;
	
				if ((meshFlags&16)!=0)
				{
					texCoords[globalId] = new float[texCoordCount][];
					int format = input.readUnsignedByte();
	
					// texture coordinates are floats
					if (format==0)
					{
						for (int coord=0; coord<texCoordCount; coord++)
						{
							texCoords[globalId][coord] = new float[2];
							texCoords[globalId][coord][0] = input.readFloat();
							texCoords[globalId][coord][1] = input.readFloat();
						}
					}
	
					// texture coordinates are 16-bit
					else if (format==8)
					{
						float minU = input.readFloat();
						float rangeU = input.readFloat();
						float minV = input.readFloat();
						float rangeV = input.readFloat();
						for (int coord=0; coord<texCoordCount; coord++)
						{
							texCoords[globalId][coord] = new float[2];
							texCoords[globalId][coord][0] = (input.readUnsignedShort()*rangeU)/65535.0F+minU;
							texCoords[globalId][coord][1] = (input.readUnsignedShort()*rangeV)/65535.0F+minV;
						}
					}
	
					// texture coordinates are 8-bit
					else if (format==7)
					{
						float minU = input.readFloat();
						float rangeU = input.readFloat();
						float minV = input.readFloat();
						float rangeV = input.readFloat();
	
						for (int coord=0; coord<texCoordCount; coord++)
						{
							texCoords[globalId][coord] = new float[2];
							texCoords[globalId][coord][0] = (input.readUnsignedByte()*rangeU)/255.0F+minU;
							texCoords[globalId][coord][1] = (input.readUnsignedByte()*rangeV)/255.0F+minV;
						}
					}
				}
	
				// number of polygons
				if ((meshFlags&32)!=0)
					polyCount = input.readInt();
				faceCounts[globalId] = polyCount;
	
				// vertex indices
				if ((meshFlags&64)!=0)
				{
					faces[globalId] = new int[polyCount][9];
					// Index size 3 means bytes, 4 shorts, anything else ints.
					int indexSize = input.readByte();
					for (int face=0; face<polyCount; face++)
					{
						int index0,index1,index2;
						
						if (indexSize==3)	// byte indices
						{
							index0 = input.readUnsignedByte();
							index1 = input.readUnsignedByte();
							index2 = input.readUnsignedByte();
						}
						else if (indexSize==4)	// short indices
						{
							index0 = input.readUnsignedShort();
							index1 = input.readUnsignedShort();
							index2 = input.readUnsignedShort();
						}
						else	// int indices
						{
							index0 = input.readInt();
							index1 = input.readInt();
							index2 = input.readInt();
						}
						faces[globalId][face][0] = index0;
						faces[globalId][face][1] = index1;
						faces[globalId][face][2] = index2;
						// Texture coordinate indices default to the vertex indices and the
						// material to -1 (none).
						faces[globalId][face][3] = index0;
						faces[globalId][face][4] = index1;
						faces[globalId][face][5] = index2;
						faces[globalId][face][6] = -1;
					}
				}
	
				// texture coordinate indices
				if ((meshFlags&128)!=0)
				{
					int indexSize = input.readByte();
					for (int face=0; face<polyCount; face++)
					{
						int index0,index1,index2;
						
						if (indexSize==3)	// byte indices
						{
							index0 = input.readUnsignedByte();
							index1 = input.readUnsignedByte();
							index2 = input.readUnsignedByte();
						}
						else if (indexSize==4)	// short indices
						{
							index0 = input.readUnsignedShort();
							index1 = input.readUnsignedShort();
							index2 = input.readUnsignedShort();
						}
						else	// int indices
						{
							index0 = input.readInt();
							index1 = input.readInt();
							index2 = input.readInt();
						}
						faces[globalId][face][3] = index0;
						faces[globalId][face][4] = index1;
						faces[globalId][face][5] = index2;
					}
				}
	
				// one extra index per polygon
				if ((meshFlags&256)!=0)
				{
					int indexSize = input.readByte();
					for (int face=0; face<polyCount; face++)
					{
						int index = -1;
						
						if (indexSize==3)	// byte index
							index = input.readUnsignedByte();
						else if (indexSize==4)	// short index
							index = input.readUnsignedShort();
						else	// int index
							index = input.readInt();
						faces[globalId][face][6] = index;
					}
				}
				break;
			}
	
			// skip unimplemented node data
			default:
				// Other node types skip their data using nodeSize - 4.
				input.skipBytes(nodeSize-4);
				break;
			}
			break;
		}
	
		// skip unimplemented chunks
		default:
			input.skipBytes(chunkSize-4);
			break;
		}
	}
	in.close();
}

    public final boolean mouseDown(Event _ev, int x, int y) {
        // When loaded2 is false, the first click opens the loader window once.
        if (!loaded2 && !sceneReady) {
            sceneReady = true;
            loader.show();
            loader.toFront();
            loader.requestFocus();
        } else {
            // Links open only when loaded2 is set: the applet-wide link when nothing rotates or
            // picks, or the hovered node's link.
            if (rotateMode == 0 && !pickEnabled && linkUrl != null && loaded2) {
                getAppletContext().showDocument(linkUrl, linkTarget);
            }
            if (hoverIndex >= 0 && nodeLinks[hoverIndex] != null && loaded2) {
                getAppletContext().showDocument(nodeLinks[hoverIndex], linkTarget);
                return true;
            }
        }
        // A press starts dragging from the current point with no offset; the button bar then adds
        // a 40-pixel offset that mouseDrag leaves in place.
        dragging = true;
        dragX = x;
        hitX = x;
        pressX = x;
        dragY = y;
        hitY = y;
        pressY = y;
        tilt = 0;
        if (buttonBarVisible) {
            switch (hoverIndex) {
                default:
                    break;

                case -2: 
                    dragX -= 40;
                    break;

                case -3: 
                    tilt -= 40;
                    break;

                case -4: 
                    dragY -= 40;
                    break;

                case -5: 
                    // This button switches between rotation modes 1 and 2.
                    rotateMode = rotateMode == 1 ? 2 : 1;
                    break;

                case -6: 
                    dragY += 40;
                    break;

                case -7: 
                    tilt += 40;
                    break;

                case -8: 
                    dragX += 40;
                    break;
            }
        }
        return true;
    }

    public final boolean mouseDrag(Event _ev, int x, int y) {
        hitX = x;
        hitY = y;
        // With the button bar, dragging moves only the pointer; the press offsets stay.
        if (!buttonBarVisible) {
            dragX = x;
            dragY = y;
        }
        return true;
    }

    public final boolean mouseEnter(Event _ev, int _x, int _y) {
        mouseInside = true;
        return true;
    }

    public final boolean mouseExit(Event _ev, int _x, int _y) {
        mouseInside = false;
        return true;
    }

    public final boolean mouseMove(Event _ev, int x, int y) {
        hitX = x;
        hitY = y;
        return true;
    }

    public final boolean mouseUp(Event _ev, int _x, int _y) {
        // updateViewMatrix stops adding rotation; the accumulated view stays.
        dragging = false;
        return true;
    }

    /**
     * Builds a 12-float transform from a quaternion, a translation and a per-axis scale. Rows 0, 1
     * and 2 are the images of the x, y and z axes, scaled by sx, sy and sz, and 9 to 11 hold the
     * translation: identity (0, 0, 0, 1) with scale 2 gives a diagonal of 2.
     */
    final void buildTransform(float qx, float qy, float qz, float qw,
                             float tx, float ty, float tz,
                             float sx, float sy, float sz,
                             float[] m) {
        m[0] = sx * (1.0F - 2.0F * qy * qy - 2.0F * qz * qz);
        m[3] = sy * (2.0F * (qx * qy + qw * qz));
        m[6] = sz * (2.0F * (qx * qz - qw * qy));
        m[1] = sx * (2.0F * (qx * qy - qw * qz));
        m[4] = sy * (1.0F - 2.0F * qx * qx - 2.0F * qz * qz);
        m[7] = sz * (2.0F * (qy * qz + qw * qx));
        m[2] = sx * (2.0F * (qx * qz + qw * qy));
        m[5] = sy * (2.0F * (qy * qz - qw * qx));
        m[8] = sz * (1.0F - 2.0F * qx * qx - 2.0F * qy * qy);
        m[9] = tx;
        m[10] = ty;
        m[11] = tz;
    }

    final InputStream openResource(String name) {
        InputStream stream;
        try {
            // The name resolves against the code base and the whole resource is read into memory;
            // a failure to open returns null.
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
        // AWT paint calls just copy the last composed frame.
        drawFrame(g);
    }

    void grabPixels(Image image, int x, int y, int width, int height,
			     int[] pixels, int offset, int stride) {
        // Blocks until the pixels are copied into pixels at offset with the given stride.
        PixelGrabber grabber = new PixelGrabber(image,x,y,width,height,pixels,offset,stride);
	try {
	    grabber.grabPixels();
	} catch (InterruptedException ie) {
	}
        grabber.status();
    }

    /**
     * Replaces b with b followed by a for row-vector points: b's rotation rows and translation row
     * are run through a, and a's translation is added. A b that translates by (1, 0, 0) followed
     * by an a that scales by 2 ends up translating by (2, 0, 0).
     */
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

        // Rows 0 to 31 stay zero, so a shade under about 0.125 (32 / 255) is black.
        for (int row = 0; row < 8192; row++) {
            shadeTable[index++] = 0;
        }

        // Row r + 32 gives channel * r / 255, capped at 255: row 255 + 32 leaves a channel
        // unchanged, and higher rows brighten.
        for (int row = 0; row < 512; row++) {
            for (int col = 0; col < 256; col++) {
                float value = (col * row) / 255F;
                if (value > 255F) {
                    value = 255F;
                }

                shadeTable[index++] = (int) value;
            }
        }

        // Each face's material and mode are resolved once: entry[6] becomes the material or -1,
        // and entry[7] gets 1 in its low half for textured faces and 1 in bit 16 for opaque ones,
        // which decides drawScene's pass.
        for (int f = 0; f < meshCount; f++) {
            int obj = meshList[f];
            int morph = texCoordCounts[obj];
            int sumA = 0;
            int prevKey = -1;
            int countB = 0;

            for (int layer = 0; layer < faceCounts[obj]; layer++) {
                int[] entry = faces[obj][layer];
                int texKey = entry[6];

                // A face without its own material uses the node's material.
                if (texKey == -1) {
                    texKey = nodeMaterials[obj];
                }

                int mapKey;
		int mapFlag;
		int mapSide;
                // No material at all keeps the node colour and is opaque; with no materials
                // loaded, faces go to the additive pass.
                if (texKey == -1) {
                    mapKey = -1;
		    mapFlag = 0;
		    mapSide = 1;
                } else if (materialsLoaded == 0) {
                    mapKey = -1;
		    mapFlag = 0;
		    mapSide = 0;
                } else if (materialTextures[texKey] != null && morph == 0)
                {
                    mapKey = texKey;
		    mapFlag = 0;
		    mapSide = additive[texKey] ? 0 : 1;
                } else if (materialTextures[texKey] != null) {
                    mapKey = texKey;
		    mapFlag = 1;
		    mapSide = additive[texKey] ? 0 : 1;
                } else {
                    mapKey = texKey;
		    mapFlag = 0;
		    mapSide = additive[texKey] ? 0 : 1;
                }

                entry[6] = mapKey;
                entry[7] = mapFlag | (mapSide << 16);

            }

        }

        for (int i = 0; i < cameraCount; i++) {
            int obj = cameraList[i];
            // Both scales come from the width, with yScale equal to xScale, so pixels stay square:
            // width 320 gives 500 on both axes.
            float xScale = cameraWidths[obj] / 320F;
            float yScale = cameraWidths[obj] * 0.75f / 240F;
			cameraParams[obj] = new float[6];
            cameraParams[obj][0] = xScale * 500F;
            // Negative y scale makes larger view y go up the screen.
            cameraParams[obj][1] = -yScale * 500F;
            cameraParams[obj][2] = cameraWidths[obj] / 2;
            cameraParams[obj][3] = cameraHeights[obj] / 2;
            cameraParams[obj][4] = 0.0F;
            cameraParams[obj][5] = 0.785F;
            cameraRowStarts[obj] = new int[cameraHeights[obj]];
            int offset = 0;
            // Row starts are multiples of the width, matching framePixels' layout.
            for (int row = 0; row < cameraHeights[obj]; row++) {
                cameraRowStarts[obj][row] = offset;
                offset += cameraWidths[obj];
            }
        }
		// Bounds and normals come after buildTree, so copied meshes have them too.
		computeBounds();
		computeFaceNormals();
	}

	void updateImage() {
        try {
            // Either path tells the image consumer that framePixels has changed.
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
        float[][] projected = viewVertices[index];
        int[] flags = vertexFlags[index];
        int count = vertexCounts[index];
        float right = clipRight;
        float bottom = clipBottom;
        float sx = scaleX;
        float sy = scaleY;
        float ox = centerX;
        float oy = centerY;
        int vi = 0;
        // The starting vertex light: 0, or 1.125 in shading mode 3, which lightVertices never
        // raises.
        float zBias = 0F;
        if (shadingMode == 3) {
            zBias = 1.125F;
        }

        for (int v = 0; v < count; v++) {
            float[] p = projected[v];
            float vx = vertices[vi];
            float vy = vertices[vi + 1];
            float vz = vertices[vi + 2];
			vi += 3;
			float tx, ty, tz, invW, screenX, screenY;
            p[0] = tx = vx * matrix00 + vy * matrix01 + vz * matrix02 + matrix03;
            p[1] = ty = vx * matrix10 + vy * matrix11 + vz * matrix12 + matrix13;
            p[2] = tz = vx * matrix20 + vy * matrix21 + vz * matrix22 + matrix23;
            // Slot 5 holds 1 / depth; drawFace later overwrites its copy of it with the depth.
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
            } else if (ty > farClip) {
    			flag |= 0x20;
            }
            // Overwriting the flags clears the high bit set last frame by transformFaces.
            flags[v] = flag;
        }
    }

    private int readByte(int offset) {
        // Unsigned byte from the inflater's input.
        return data[offset] & 0xff;
    }

    /**
     * Reads the stream to its end in 512-byte chunks and closes it; any exception returns null.
     */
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
            try {
                stream.close();
            } catch (Exception e) {
            }
            return null;
        }
    }

    byte[] decodeData() {
        // Allocates the size from the gzip trailer and inflates from the data offset inflateGzip
        // found; inflateGzip must have run first.
        byte[] bytes = new byte[uncompressedSize];
        inflate(dataOffset, bytes);
        return bytes;
    }

    private int readInt(int offset) {
        // Little-endian, as gzip stores its sizes.
        return (data[offset] & 0xff)
               | ((data[offset + 1] & 0xff) << 8)
               | ((data[offset + 2] & 0xff) << 16)
               | ((data[offset + 3] & 0xff) << 24);
    }

    String readString(DataInputStream stream) throws IOException {
        StringBuffer buffer = new StringBuffer();
        // Zero-terminated; each byte becomes one char in the range 0 to 255.
        for (int ch = stream.readUnsignedByte(); ch != 0; ch = stream.readUnsignedByte()) {
            buffer.append((char) ch);
        }

        return new String(buffer);
    }

    private int readShort(int offset) {
        // Little-endian 16-bit value.
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    /**
     * Appends a copy of each source node, and recursively of its subtree, under target. Animation
     * key arrays are shared with the source rather than copied; only the matrices get fresh
     * arrays, and meshes get their own face lists through cloneObject.
     */
    private final void copyObjects(int[] sources, int target) {
        for (int k = 0; k < sources.length; k++) {
            int src = sources[k];
            growArrays();
            int dst = nodeCount++;
            nodeNames[dst] = nodeNames[src];
            nodeLinks[dst] = nodeLinks[src];
            nodeLabels[dst] = nodeLabels[src];
            nodeColors[dst] = nodeColors[src];
            nodeMaterials[dst] = nodeMaterials[src];
            nodeTypes[dst] = nodeTypes[src];
            parents[dst] = target;
            nodeVisible[dst] = true;
            baseTransforms[dst] = baseTransforms[src];
            localTransforms[dst] = new float[12];
            nodeMatrices[dst] = new float[12];
			positionKeyCounts[dst] = positionKeyCounts[src];
			positionKeyIndex[dst] = positionKeyIndex[src];
			positionValues[dst] = positionValues[src];
			positionTimes[dst] = positionTimes[src];
			rotationKeyCounts[dst] = rotationKeyCounts[src];
			scaleKeyIndex[dst] = scaleKeyIndex[src];
			rotationValues[dst] = rotationValues[src];
			rotationTimes[dst] = rotationTimes[src];
			scaleKeyCounts[dst] = scaleKeyCounts[src];
			rotationKeyIndex[dst] = rotationKeyIndex[src];
			scaleValues[dst] = scaleValues[src];
			scaleTimes[dst] = scaleTimes[src];
			curveKeyCounts[dst] = curveKeyCounts[src];
			curveKeyIndex[dst] = curveKeyIndex[src];
			curveValues[dst] = curveValues[src];
			curveTimes[dst] = curveTimes[src];
            if (nodeTypes[src] == TAG_TRIM) {
                cloneObject(src, dst);
            } else if (nodeTypes[src] == TAG_OMNI) {
                animFrames[dst] = animFrames[src];
                lightIntensities[dst] = lightIntensities[src];
                flareSizes[dst] = flareSizes[src];
                lightRanges[dst] = lightRanges[src];
            }
            copyObjects(children[src], dst);
        }
	}

	void drawScene() {
        // The first pass draws opaque faces with depth writes; the second adds additive faces on
        // top, tested against that depth but not writing it.
        opaquePass = true;
        for (int i = 0; i < meshCount; i++) {
            int obj = meshList[i];
            if (!nodeVisible[obj]) {
				continue;
            }
            // The object index goes into the top byte of every pixel it writes; indexes above 254
            // all become 255.
            idBits = obj;
            if (idBits == hoverIndex) {
                brightnessBias = 2.0F;
            } else {
                brightnessBias = 0.0F;
            }
            if (idBits > 254) {
                idBits = 255;
            }
            idBits <<= 24;
            int[][] entries = faces[obj];
            currentColor = nodeColors[obj];
            for (int layer = 0; layer < faceCounts[obj]; layer++) {
                // Skips faces culled by transformFaces (face[8] of 0) and, in this pass, additive
                // ones (entry[7] under 0xffff).
                if ((entries[layer][8] == 0) || (entries[layer][7]
                    < 0xffff)) {
					continue;
                }
                lightScale = faceData[obj][layer][6];
                // A failure in one face is swallowed so the rest of the frame still draws.
                try {
                    drawFace(entries[layer], viewVertices[obj], texCoords[obj]);
                }
                catch (Exception exception) {
                }
            }
        }
        opaquePass = false;
        for(int i = 0; i < meshCount; i++) {
			int obj = meshList[i];
            if (!nodeVisible[obj]) {
				continue;
            }
			idBits = obj;
			if (idBits == hoverIndex) {
			    brightnessBias = 2.0F;
			} else {
                brightnessBias = 0.0F;
            }
            if (idBits > 254) {
			    idBits = 255;
            }
            idBits = idBits << 24;
            int entries[][] = faces[obj];
            currentColor = nodeColors[obj];
			for (int layer = 0; layer < faceCounts[obj]; layer++) {
                // This pass draws only additive faces, those with entry[7] at most 0xffff.
                if ((entries[layer][8] == 0) || (entries[layer][7] > 0xffff)) {
					continue;
                }
                lightScale = faceData[obj][layer][6];
				try {
                    drawFace(entries[layer], viewVertices[obj], texCoords[obj]);
                } catch (Exception exception) {
                }
			}
        }
		// Light flares are drawn last, after both mesh passes.
		for (int i = 0; i < lightCount; i++) {
            int obj = lightList[i];
			if (nodeVisible[obj]) {
				idBits = obj;
                if (idBits == hoverIndex) {
				    brightnessBias = 2.0F;
                } else {
                    brightnessBias = 0.0F;
                }
                if (idBits > 254) {
                    idBits = 255;
                }
                idBits = idBits << 24;
                try {
                    drawFlare(obj);
				} catch (Exception exception) {
                }
            }
        }
	}

	public void run() {
        // Setting the priority, collecting garbage and getting the Graphics happen on the
        // animation thread before the loop.
        animThread.setPriority(threadPriority);
        System.gc();
		lastFrameTime = System.currentTimeMillis();
        appletGraphics = getGraphics();

        // An optional parameter gives a status line text.
        String parameter = getParameter(decodeString("4\177\013#B4"));

        if (parameter != null) {
            showStatus(parameter);
        }

        runAnimation();
    }

    private void updateScene(int frame) {
        // The same per-frame sequence as runAnimation, without drawing.
        updateFrame(frame);
        updateTransforms();
        updateCamera();
        if (rotateMode != 0) {
            updateViewMatrix();
        }
    }

    /**
     * Moves value down by start within a range whose lowest code is span and highest is base,
     * wrapping below: 'b' (98) moved down 3 in 'a' (97) to 'z' (122) gives 95, which wraps to 122
     * - (97 - 95 - 1) = 121, 'y'.
     */
    byte wrapIndex(int value, int start, int span, int base) {
        int delta = value - start;
        if (delta >= span) {
            return (byte) delta;
        }

        return (byte) (base - ((span - delta) - 1));
    }

    private void pickObject(int x, int y) {
        // Coordinates on the canvas edge or outside it leave hoverIndex unchanged.
        if (x > 0 && y > 0 && x < canvasWidth && y < canvasHeight) {
            // the object id is kept in the top byte of each pixel
            int id = framePixels[x + y * canvasWidth] >>> 24;
            // Ids at or past nodeCount, such as the 255 in background pixels, count as nothing; so
            // do nodes with neither link nor label.
            if (id < nodeCount) {
                if (nodeLinks[id] == null && nodeLabels[id] == null) {
                    hoverIndex = -1;
                } else {
                    hoverIndex = id;
                }
                return;
            } else {
                hoverIndex = -1;
                return;
            }
        }
	}

	final void initMaterials(int count) {
        // Material slots are 0 to count - 1 for the file, plus slot count as an additive white
        // default.
        materialsLoaded = 0;
		materialColors = new int[count + 1];
        materialTextures = new int[count + 1][];
        additive = new boolean[count + 1];
        defaultMaterial = count;
        additive[count] = true;
		materialColors[count] = 0xffffff;
    }

    final void allocateNodes(int count) {
        // Every per-node array starts with one entry, which growArrays extends.
        nodeCount = 0;
        nodeNames = new String[count];
        nodeLinks = new URL[count];
        nodeLabels = new String[count];
        nodeColors = new int[count];
        nodeMaterials = new int[count];
        nodeTypes = new int[count];
        parents = new int[count];
        nodeVisible = new boolean[count];
        refSources = new int[count];
        baseTransforms = new float[count][];
        localTransforms = new float[count][];
        nodeMatrices = new float[count][];
        children = new int[count][];
        vertexCounts = new int[count];
        vertexPositions = new float[count][];
        vertexNormals = new float[count][];
        vertexFlags = new int[count][];
        texCoordCounts = new int[count];
        texCoords = new float[count][][];
        faceCounts = new int[count];
        faces = new int[count][][];
        viewVertices = new float[count][][];
		cameraTargets = new int[count];
		cameraPixels = new int[count][];
		cameraDepths = new int[count][];
		cameraRowStarts = new int[count][];
		cameraWidths = new int[count];
		cameraHeights = new int[count];
		cameraParams = new float[count][];
		animFrames = new int[count];
		lightIntensities = new float[count];
		flareSizes = new float[count];
		lightRanges = new float[count];
		positionKeyCounts = new int[count];
		positionKeyIndex = new int[count];
		positionValues = new float[count][][];
		positionTimes = new int[count][];
		rotationKeyCounts = new int[count];
		scaleKeyIndex = new int[count];
		rotationValues = new float[count][][];
		rotationTimes = new int[count][];
		scaleKeyCounts = new int[count];
		rotationKeyIndex = new int[count];
		scaleValues = new float[count][][];
		scaleTimes = new int[count][];
		curveKeyCounts = new int[count][];
		curveKeyIndex = new int[count][];
		curveValues = new float[count][][];
		curveTimes = new int[count][][];
    }

    final void setCamera() {
        int obj = cameraList[cameraIndex];
        pixelBuffer = cameraPixels[obj];
        clipRight = cameraWidths[obj];
        clipBottom = cameraHeights[obj];
        spanStart = cameraRowStarts[obj];
        depthBuffer = cameraDepths[obj];
        float fieldOfView = cameraParams[obj][5];
        // Projection scale is cot(view angle): 0.785 gives about 1.0, so width 320 maps x / depth
        // = 1 to 500 pixels right of centre.
        float focal = (float) (Math.cos(fieldOfView) / Math.sin(fieldOfView));
        scaleX = cameraParams[obj][0] * focal;
        scaleY = cameraParams[obj][1] * focal;
        centerX = cameraParams[obj][2];
		centerY = cameraParams[obj][3];
	}

	final void sortVertices() {
        // Orders the three vertices by screen y into topVertex, middleVertex and bottomVertex;
        // these are references, not copies.
        float a = vertexA[1];
        float b = vertexB[1];
        float c = vertexC[1];
        if (a <= b) {
            if (b <= c) {
                topVertex = vertexA;
                middleVertex = vertexB;
                bottomVertex = vertexC;
                return;
            }
            if (c <= a) {
                topVertex = vertexC;
                middleVertex = vertexA;
                bottomVertex = vertexB;
                return;
            }
            topVertex = vertexA;
            middleVertex = vertexC;
            bottomVertex = vertexB;
            return;
        }
        if (a <= c) {
            topVertex = vertexB;
            middleVertex = vertexA;
            bottomVertex = vertexC;
            return;
        }
        if (c <= b) {
            topVertex = vertexC;
            middleVertex = vertexB;
            bottomVertex = vertexA;
            return;
        }
        topVertex = vertexB;
        middleVertex = vertexC;
        bottomVertex = vertexA;
	}

    public synchronized void start() {
        // Only one animation thread runs; after stop, start makes a new one, which skips loading
        // because loaded is set.
        if (animThread == null) {
            animThread = new Thread(this);
            animThread.start();
        }
    }

	public synchronized void stop() {
        // runAnimation checks animThread once per frame, so the loop ends after the current frame.
        animThread = null;
    }

    final void setIdentity(float[] m) {
        // Identity rotation and zero translation.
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
        // AWT's default update clears the applet before painting; drawing the frame directly
        // avoids that.
        drawFrame(g);
    }

    private void transformFaces(int meshIdx) {
        // Marks which faces to draw and clip, rotates their normals into view space and flags the
        // vertices that need light.
        int[][] faceIndices = faces[meshIdx];
        float[][] verts = viewVertices[meshIdx];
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

            // A face left at 0 is skipped by drawScene.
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

                    // Normals take only the rotation part of the matrix, without translation.
                    faceNormals[f][3] = nx * matrix00 + ny * matrix01 + nz * matrix02;
                    faceNormals[f][4] = nx * matrix10 + ny * matrix11 + nz * matrix12;
                    faceNormals[f][5] = nx * matrix20 + ny * matrix21 + nz * matrix22;
                    faceNormals[f][6] = 0;

                    // High bit marks the face and its vertices as visible.
                    face[8] = 0x80000000;
                    // The union of the vertex clip bits tells drawFace which planes the face may
                    // cross.
                    face[8] = face[8] | f1;
                    face[8] = face[8] | f2;
                    face[8] = face[8] | f3;

                    // The high bit tells lightVertices which vertices need light this frame.
                    vertFlags[face[0]] = vertFlags[face[0]] | 0x80000000;
                    vertFlags[face[1]] = vertFlags[face[1]] | 0x80000000;
                    vertFlags[face[2]] = vertFlags[face[2]] | 0x80000000;
                }
            }
        }
    }

    synchronized void waitForFrame() {
        Thread.yield();
        // Flushes drawing, then sleeps so that frames start at least 10 ms apart: 4 ms since the
        // last frame gives a 6 ms sleep. syncDelay milliseconds follow after that.
        toolkit.sync();
        long elapsed = System.currentTimeMillis() - lastFrameTime;
        long wait = 10 - elapsed;
        if (wait > 0) {
            try { Thread.sleep(wait); } catch (InterruptedException e) { }
        } else {
            try { Thread.sleep(1); } catch (InterruptedException e) { }
        }
        lastFrameTime = System.currentTimeMillis();
        try { Thread.sleep(syncDelay); } catch (InterruptedException e) { }
    }

    // XORs each character with a repeating five-value key.
    private static String decodeString(String input) {
        char[] chars = input.toCharArray();
        char[] keys = {71, 11, 106, 87, 55};
        int state = 0;
        for (int i = 0, len = chars.length; i < len; ) {
            // XOR undoes itself, so applying the same key twice gives back the input.
            chars[i] = (char) (chars[i] ^ keys[state]);
            i++;
            state = (state + 1) % keys.length;
        }
        return new String(chars);
    }
}
