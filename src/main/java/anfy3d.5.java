import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;

public class anfy3d extends Applet
    implements Runnable, ImageObserver
{

    int faceIndices[][];
    int faceIndexList[];
    int mapping[];
    float scale;
    int objectType;
    int blockState;
    int selectedIndex;
    private Frame hostFrame;
    boolean zflag;
    private int bitCount;
    private int bitBuffer;
    private static final int bitMasks[];
    private int bytePos;
    int numparts[];
    int altBackground[];
    private Color backgroundColor;
    private Color backgroundColor2;
    private static final int codeLengthOrder[];
    private Color background;
    float cameraParams[][];
    private static final int distanceBase[];
    int displayBuffer2[];
    int depthBuffer[];
    private static final int lengthExtra[];
    private static final int bitLengthTable[];
    int litTables[][][];
    int distCodeCount;
    int prevLitTables[][][];
    int litCodeCount;
    private static final int distCodeTable[];
    int buttonCount;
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
    int mode;
    int effectBuffer[];
    float ambientR;
    float ambientG;
    float ambientB;
    int brightness;
    boolean dirty;
    float fadeSlope;
    float fadeEnd;
    float fadeStart;
    private Font labelFont;
    private Color bgFillColor;
    private String basePart;
    boolean saveEnabled;
    boolean dontUseBufferedImage;
    int saveFrameIndex;
    private Color panelColor;
    private Color buttonColor;
    private Font arialFont2;
    private Color product;
    private String gifImage;
    int values[];
    int zBase[];
    int loopType;
    int frameCounter3;
    int ysize;
    int xsize;
    int gcInterval;
    private int frameCounter2;
    int gray;
    int renderMode2;
    boolean normalflag;
    int huffmanTable[][][];
    float vertexData[][];
    boolean faceVisible[];
    int faceCount;
    private Graphics bufferGraphics;
    private Image bitmap;
    int outPos;
    byte outputBuffer[];
    int frameDelay;
    private boolean loaded2;
    private URL surl;
    int displayBuffer[];
    int distanceTable[][][];
    int distanceTableId;
    int fixedLitTables[][][];
    int fixedLitCount;
    int activeTrack;
    int frameDelay2;
    private String callbackName;
    boolean drawWireframe;
    Toolkit toolkit;
    int pixelCount;
    int vertexIndexList[];
    Lware loader;
    int clipY;
    int flagTable[];

    final void renderFrame()
    {
        setCamera();
        System.arraycopy(displayBuffer2, 0, values, 0, pixelCount);
        System.arraycopy(depthBuffer, 0, zBase, 0, pixelCount);
        for(int i = 0; i < faceCount; i++)
        {
            int object = vertexIndexList[i];
            if(!faceVisible[object])
                continue;
            float params[] = vertexData[object];
            cosA = params[0];
            matrix10 = params[1];
            matrix20 = params[2];
            matrix01 = params[3];
            matrix11 = params[4];
            matrix21 = params[5];
            matrix02 = params[6];
            accelX = params[7];
            accelY = params[8];
            accelZ = params[9];
            mvTy = params[10];
            mvTx = params[11];
            if(!(faceVisible[object] = !isVisible(object)))
            {
                projectVertices(object);
                transformFaces(object);
                if(renderMode2 != 3)
                    applySpecularLight(object);
                if(renderMode2 == 0 || renderMode2 == 2)
                    applyDiffuseLight(object);
            }
        }

    }

    public boolean imageUpdate(Image image, int flags, int x, int y, int w, int h)
    {
        return true;
    }

    // Decompresses a deflate stream, starting at the given position, into buf.
    private void inflate(int pos, byte buf[])
    {
        boolean lastBlock = false;
        outPos = 0;
        outputBuffer = buf;
        activeTrack = 0;
        bytePos = pos;
        bitCount = 0;
        bitBuffer = 0;
        while(!lastBlock) 
        {
            lastBlock = readBits(1) != 0;
            switch(readBits(2))
            {
            case 0:
                int skip = bitCount & 7;
                bitCount -= skip;
                bitBuffer >>>= skip;
                for(int length = readBits(16); length-- > 0;)
                    outputBuffer[outPos++] = (byte)readBits(8);

                break;

            case 2:
                int literalCount = readBits(5) + 257;
                int distCount = readBits(5) + 1;
                int codeLengthCount = readBits(4) + 4;
                int lengths[] = new int[320];
                for(int c = 0; c < codeLengthCount; c++)
                    lengths[codeLengthOrder[c]] = readBits(3);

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
                litCodeCount = buildHuffmanTable(lengths, literalCount, 257, lengthExtra, distanceBase, 9);
                prevLitTables = huffmanTable;
                for(int d = 0; d < distCount; d++)
                    lengths[d] = lengths[d + literalCount];

                distCodeCount = buildHuffmanTable(lengths, distCount, 0, distCodeTable, bitLengthTable, 6);
                litTables = huffmanTable;
                decodeBlock(prevLitTables, litTables, litCodeCount, distCodeCount);
                break;

            case 1:
                decodeBlock(fixedLitTables, distanceTable, fixedLitCount, distanceTableId);
                break;

            default:
                return;
            }
        }
    }

    public void init()
    {
        if(toolkit == null)
        {
            Container parent;
            for(parent = getParent(); !(parent instanceof Frame); parent = ((Component) (parent)).getParent());
            hostFrame = (Frame)parent;
            hostFrame.setCursor(3);
            setLayout(null);
            toolkit = getToolkit();
            String code = getParameter(decodeString(""));
            if(code != null)
            {
                if(!code.equals(decodeString("")))
                {
                    do
                        showStatus(decodeString(""));
                    while(true);
                }
                String protocol = null;
                String host = null;
                try
                {
                    protocol = getDocumentBase().getProtocol();
                }
                catch(SecurityException e)
                {
                    protocol = decodeString("");
                }
                try
                {
                    host = getDocumentBase().getHost();
                }
                catch(SecurityException e)
                {
                    host = "";
                }
                if(protocol.equalsIgnoreCase(decodeString("")) || host.length() == 0 || host.equalsIgnoreCase(decodeString("")) || host.equals(decodeString("")))
                {
                    loaded2 = true;
                } else
                {
                    if(host.startsWith(decodeString("")))
                        host = host.substring(4);
                    // Each '+'-separated key is a host name followed by an 8-digit checksum.
                    String keys = getParameter(decodeString(""));
                    if(keys != null && !keys.equals("") && keys.length() > 10)
                    {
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
                                if(keyParts[part].startsWith(decodeString("")))
                                    keyParts[part] = keyParts[part].substring(4);
                                else
                                    keyParts[part] = new StringBuffer("").append(keyParts[part]).toString();
                            }
                            catch(Exception e) { }

                        for(int part = 0; part < keyCount; part++)
                        {
                            int nameLength = keyParts[part].length() - 8;
                            byte nameBytes[] = new byte[nameLength];
                            byte checkBytes[] = new byte[8];
                            keyParts[part].getBytes(0, nameLength, nameBytes, 0);
                            keyParts[part].getBytes(nameLength, nameLength + 8, checkBytes, 0);
                            int shift = nameLength % 5;
                            int shiftStep = nameLength % 2;
                            for(int c = 0; c < nameLength;)
                            {
                                byte value = nameBytes[c];
                                if(value >= 48 && value <= 57)
                                    nameBytes[c] = shiftByte(value, shift, 48, 57);
                                else
                                if(value >= 65 && value <= 90)
                                    nameBytes[c] = shiftByte(value, shift, 65, 90);
                                else
                                if(value >= 97 && value <= 122)
                                    nameBytes[c] = shiftByte(value, shift, 97, 122);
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
                            for(; evenText.length() < 4; evenText = new StringBuffer("").append(evenText).toString());
                            for(; oddText.length() < 4; oddText = new StringBuffer("").append(oddText).toString());
                            byte expected[] = new byte[8];
                            oddText.getBytes(0, 4, expected, 0);
                            evenText.getBytes(0, 4, expected, 4);
                            if(!new String(expected, 0).equals(new String(checkBytes, 0)))
                                continue;
                            String keyHost = new String(nameBytes, 0);
                            String keyName;
                            if(keyHost.startsWith(decodeString("")))
                                keyName = keyHost.substring(4);
                            else
                                keyName = keyHost;
                            if(host.equalsIgnoreCase(keyName))
                                loaded2 = true;
                        }

                    }
                }
                xsize = size().width;
                ysize = size().height;
                pixelCount = xsize * ysize;
                displayBuffer = new int[pixelCount];
                displayBuffer2 = new int[pixelCount];
                for(int p = 0; p < pixelCount; p++)
                    displayBuffer[p] = 0xff000000;

                System.arraycopy(displayBuffer, 0, displayBuffer2, 0, pixelCount);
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
                    bitmap = createImage(xsize, ysize);
                    bufferGraphics = bitmap.getGraphics();
                }
                catch(Exception e)
                {
                    bitmap = null;
                }
                labelFont = new Font(decodeString(""), 0, 11);
                String fontName = getParameter(decodeString(""));
                if(fontName == null)
                    fontName = decodeString("");
                int fontSize = getIntParam(decodeString(""), 11);
                int fontStyle = 0;
                String styleParam = getParameter(decodeString(""));
                if(styleParam != null && styleParam.equals(""))
                    fontStyle |= 1;
                styleParam = getParameter(decodeString(""));
                if(styleParam != null && styleParam.equals(""))
                    fontStyle |= 2;
                arialFont2 = new Font(fontName, fontStyle, fontSize);
                gcInterval = getIntParam(decodeString(""), 0);
                frameDelay = getIntParam(decodeString(""), 2);
                frameCounter2 = getIntParam(decodeString(""), 0);
                if(gcInterval < 0)
                    gcInterval = 0;
                if(frameDelay > 10)
                    frameDelay = 10;
                else
                if(frameDelay < 1)
                    frameDelay = 1;
                bgFillColor = new Color(255, 255, 255);
                background = new Color(255, 0, 0);
                backgroundColor = getColorParam(decodeString(""), 80, 80, 80);
                backgroundColor2 = getColorParam(decodeString(""), 255, 255, 255);
                buttonColor = getColorParam(decodeString(""), 255, 255, 255);
                if(getParameter(decodeString("")) != null)
                    panelColor = getColorParam(decodeString(""), 0, 0, 0);
                if(getParameter(decodeString("")) != null)
                    product = getColorParam(decodeString(""), 0, 0, 0);
                if(!loaded2)
                {
                    Label label = new Label(decodeString(""));
                    loader = new Lware(getAppletContext(), label);
                    loader.setTitle(decodeString(""));
                    loader.hide();
                }
                gifImage = decodeString("");
                repaint();
                scale = getFloatParam(decodeString(""), 0.0F);
                frameDelay2 = getIntParam(decodeString(""), 160);
                String param = getParameter(decodeString(""));
                if(param != null)
                    if(param.equalsIgnoreCase(decodeString("")))
                        renderMode2 = 0;
                    else
                    if(param.equalsIgnoreCase(decodeString("")))
                        renderMode2 = 1;
                    else
                    if(param.equalsIgnoreCase(decodeString("")))
                        renderMode2 = 2;
                    else
                    if(param.equalsIgnoreCase(decodeString("")))
                    {
                        renderMode2 = 3;
                        scale = 1.0F;
                    }
                param = getParameter(decodeString(""));
                if(param != null)
                    fadeEnd = Float.valueOf(param).floatValue();
                param = getParameter(decodeString(""));
                if(param != null && param.equals(""))
                {
                    dirty = true;
                    param = getParameter(decodeString(""));
                    if(param != null)
                        fadeStart = Float.valueOf(param).floatValue();
                    else
                        fadeStart = 5F;
                    param = getParameter(decodeString(""));
                    if(param != null)
                        fadeEnd = Float.valueOf(param).floatValue();
                    else
                        fadeEnd = 50F;
                    fadeSlope = 1.0F / (fadeEnd - fadeStart);
                }
                param = getParameter(decodeString(""));
                if(param != null)
                    basePart = param;
                else
                {
                    param = getParameter(decodeString(""));
                    int cut = param.lastIndexOf("");
                    if(cut == -1)
                    {
                        basePart = "";
                    } else
                    {
                        basePart = param.substring(0, cut + 1);
                    }
                }
                param = getParameter(decodeString(""));
                if(param != null && !param.equals(decodeString("")))
                {
                    saveEnabled = true;
                    saveFrameIndex = 0;
                    if(param.equals(decodeString("")))
                        dontUseBufferedImage = true;
                }
                param = getParameter(decodeString(""));
                if(param != null && param.equals(""))
                    normalflag = true;
                mode = 0;
                gray = 0;
                param = getParameter(decodeString(""));
                if(param != null && !saveEnabled)
                    if(param.equalsIgnoreCase(decodeString("")))
                        mode = 0;
                    else
                    if(param.equalsIgnoreCase(decodeString("")))
                        mode = 1;
                    else
                    if(param.equalsIgnoreCase(decodeString("")))
                        mode = 2;
                    else
                    if(param.equalsIgnoreCase(decodeString("")))
                        mode = 9;
                    else
                    if(param.equalsIgnoreCase(decodeString("")))
                        mode = 3;
                    else
                    if(param.equalsIgnoreCase(decodeString("")))
                        mode = 4;
                    else
                    if(param.equalsIgnoreCase(decodeString("")))
                    {
                        mode = 7;
                        gray = 1;
                    } else
                    if(param.equalsIgnoreCase(decodeString("")))
                    {
                        mode = 8;
                        gray = 1;
                    }
                flagTable = new int[pixelCount];
                depthBuffer = new int[pixelCount];
                for(int p = 0; p < pixelCount; p++)
                    depthBuffer[p] = 0x40000000;

                if(mode > 0)
                    effectBuffer = new int[pixelCount];
                else
                    effectBuffer = displayBuffer;
                if(gray != 0)
                    altBackground = new int[pixelCount];
                param = getParameter(decodeString(""));
                if(param != null)
                {
                    if(param.startsWith(decodeString("")))
                    {
                        int color = Integer.valueOf(param.substring(3, param.length()), 16).intValue();
                        if(gray == 0)
                        {
                            for(int p = 0; p < pixelCount; p++)
                                displayBuffer2[p] = color;

                        } else
                        {
                            for(int p = 0; p < pixelCount; p++)
                                altBackground[p] = color;

                        }
                    } else
                    {
                        int target[];
                        if(gray == 0)
                            target = displayBuffer2;
                        else
                            target = altBackground;
                        Image image = loadImage2(new StringBuffer(String.valueOf(basePart)).append(param).toString());
                        if(image != null)
                        {
                            int width = image.getWidth(this);
                            int height = image.getHeight(this);
                            if((width != xsize) || (height != ysize))
                            {
                                int pixels[] = new int[width * height];
                                grabPixels(image, 0, 0, width, height, pixels, 0, width);
                                for(int y = 0; y < ysize; y++)
                                {
                                    for(int x = 0; x < xsize; x++)
                                    {
                                        int srcX = (x * width) / xsize;
                                        int srcY = (y * height) / ysize;
                                        target[(y * xsize) + x] = pixels[(srcY * width) + srcX];
                                    }

                                }

                            } else
                            {
                                grabPixels(image, 0, 0, xsize, ysize, target, 0, xsize);
                            }
                        }
                        for(int p = 0; p < pixelCount; p++)
                            target[p] |= 0xff000000;

                    }
                }
                param = getParameter(decodeString(""));
                if(param != null)
                    if(param.equals(decodeString("")))
                        loopType = 0;
                    else
                    if(param.equals(decodeString("")))
                        loopType = 1;
                    else
                    if(param.equals(decodeString("")))
                        loopType = 2;
                param = getParameter(decodeString(""));
                if(param != null)
                    if(param.equals(decodeString("")))
                        brightness = 1;
                    else
                    if(param.equals(decodeString("")))
                        brightness = 2;
                    else
                    if(param.equals(decodeString("")))
                    {
                        zflag = true;
                        clipY = 1;
                        brightness = 1;
                    } else
                    if(param.equals(decodeString("")))
                    {
                        zflag = true;
                        clipY = ysize - 16;
                        brightness = 1;
                    } else
                    {
                        brightness = 0;
                    }
                if(brightness != 0)
                {
                    ambientR = getFloatParam(decodeString(""), 1.0F);
                    ambientG = getFloatParam(decodeString(""), 1.0F);
                    ambientB = getFloatParam(decodeString(""), 1.0F);
                }
                frameCounter3 = getIntParam(decodeString(""), 0);
                param = getParameter(decodeString(""));
                if(param != null && param.equals(decodeString("")))
                    drawWireframe = true;
                param = getParameter(decodeString(""));
                if(param != null)
                    callbackName = param;
                param = getParameter(decodeString(""));
                if(param != null)
                    try
                    {
                        surl = new URL(param);
                    }
                    catch(Exception e)
                    {
                        return;
                    }
                return;
            } else
            {
                do
                    showStatus(decodeString(""));
                while(true);
            }
        }
    }

}
