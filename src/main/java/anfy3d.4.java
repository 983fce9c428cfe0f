import java.applet.Applet;
import java.awt.Color;
import java.awt.image.ImageObserver;
import java.net.URL;

public class anfy3d extends Applet
  implements Runnable, ImageObserver
{

  int[][] objectLinks;
  int[] objectTypes;
  int[] objectTargets;
  int[] objectModes;
  int cameraTarget;
  float perspective;
  int centerX;
  int centerY;
  int tilt;
  private int bitCount;
  private int bitBuffer;
  private static final int[] BIT_MASKS;
  private int readPos;
  int[] spanStarts;
  int[] spanEnds;
  int[] spanDepths;
  float[][] objectOrigins;
  int[] objectStates;
  int[][] objectChildren;
  int[][] objectKeyframes;
  int[] parentIndices;
  int[] objectDepths;
  int[][] objectTracks;
  int[] cameraTargets;
  float[] tempMatrix;
  int shadeStepY;
  int uStepY;
  int vStepY;
  int zStepY;
  int shadeStepX;
  int uStepX;
  int vStepX;
  int zStepX;
  float[][][] objectPaths;
  int[][][] objectPathKeys;
  float[] viewMatrix;
  float mouseXSpeed;
  float mouseYSpeed;
  float tiltSpeed;
  int cameraMode;
  int edgeShade;
  boolean applyAlpha;
  int[] shadeTable;
  int clipHeight;
  int alphaBits;
  int[] pixels;
  boolean opaque;
  int[] texture;
  int clipWidth;
  /**
   * rowOffsets[row] is the index in pixels and zBuffer of the row's first pixel.
   */
  int[] rowOffsets;
  int[] zBuffer;
  int[][] objectTextureData;
  int[] objectTextureIds;
  String[] objectNames;
  URL[] objectUrls;
  float[][] objectPivots;
  int[] objectShading;
  String[] objectFiles;
  float[][] objectRotations;
  int[] objectColors;
  int[] objectAlphas;
  float[][] objectMatrices;
  int[] objectBlendModes;
  boolean[] objectVisible;
  int[][] objectTextureSizes;
  int objectCount;
  int[] objectFrames;
  int[] objectFrameCounts;
  int[] objectAnimIds;
  int meshCount;
  int[] objectSpinAxes;
  float[] objectSpinX;
  float[] objectSpinY;
  float[] objectSpinZ;
  float[] vertA;
  float[] vertB;
  float[] vertC;
  float[] sortedTop;
  float[] sortedMid;
  float[] sortedBottom;
  float[][][] objectAnimVertices;
  int[][] objectAnimTimes;
  int mouseX;
  int mouseY;
  boolean mouseActive;
  float[][][] objectMorphVertices;
  int[][] objectMorphTimes;
  float[][][] objectMotionKeys;
  int[][] objectMotionTimes;
  int[][][] meshFaces;
  int[][] meshEdges;
  float[][][] faceNormals;
  float[][][] vertexNormals;
  float[][] transformedVertices;
  int[] faceCounts;
  int[] vertexCounts;
  int[] meshFlags;
  float[][][] faceUvs;
  float[][] meshVertices;
  int[] meshObjects;
  int edgeU;
  int edgeV;
  int edgeZ;
  /**
   * Byte source for readBits and fillBitBuffer. readPos is the next byte to load.
   */
  byte[] packedData;

  // Draws one textured, shaded, z-tested triangle from the three y-sorted vertices
  // (x, y, z, shade, u, v) in two passes: top to middle, then middle to bottom.
  private void rasterizeTriangle()
  {
    int topX = (int) (sortedTop[0] * 65536.0F);
    int topY = (int) (sortedTop[1] * 256.0F);
    int topZ = (int) (sortedTop[2] * 65536.0F);
    // 1.671168E07 is 255 * 65536, so shade, u and v in 0..1 become 8.16 fixed-point values from 0
    // to 255.
    int topShade = (int) (sortedTop[3] * 1.671168E07F);
    int topU = (int) (sortedTop[4] * 1.671168E07F);
    int topV = (int) (sortedTop[5] * 1.671168E07F);
    int midX = (int) (sortedMid[0] * 65536.0F);
    int midY = (int) (sortedMid[1] * 256.0F);
    int midZ = (int) (sortedMid[2] * 65536.0F);
    int midShade = (int) (sortedMid[3] * 1.671168E07F);
    int midU = (int) (sortedMid[4] * 1.671168E07F);
    int midV = (int) (sortedMid[5] * 1.671168E07F);
    int bottomX = (int) (sortedBottom[0] * 65536.0F);
    int bottomY = (int) (sortedBottom[1] * 256.0F);
    int bottomZ = (int) (sortedBottom[2] * 65536.0F);
    int bottomShade = (int) (sortedBottom[3] * 1.671168E07F);
    int bottomU = (int) (sortedBottom[4] * 1.671168E07F);
    int bottomV = (int) (sortedBottom[5] * 1.671168E07F);
    int endRow;
    int row;
    // Y is 24.8 fixed point, and rows start at the ceiling. For example, topY 10.3 becomes 2636,
    // and row is (2636 + 255) >> 8 = 11. If no row center falls inside the triangle, nothing is
    // drawn. This return also guarantees that totalHeight is non-zero for the divisions below.
    if ((endRow = bottomY + 255 >> 8) - (row = topY + 255 >> 8) == 0)
    {
      return;
    }
    int segmentHeight;
    int totalHeight;
    int longSlope;
    // X is 16.16 and Y is 24.8, so slopes are X per 1/256 row. splitX is the long edge's x at the
    // height of the middle vertex.
    int splitX = (segmentHeight = midY - topY) * (longSlope = (bottomX - topX) / (totalHeight = bottomY - topY)) + topX;
    float dyC;
    float dyB;
    // This is twice the signed screen area of the unsorted vertices. The per-pixel x steps of u,
    // v, z and shade are constant over the triangle and come from it once. u, v and shade use the
    // same 255 * 65536 scale as the vertex values.
    float invArea = 65536.0F / ((vertB[0] - vertA[0]) * (dyC = vertC[1] - vertA[1]) - (vertC[0] - vertA[0]) * (dyB = vertB[1] - vertA[1]));
    uStepX = (int) (((vertB[4] - vertA[4]) * dyC - (vertC[4] - vertA[4]) * dyB) * invArea * 255.0F);
    vStepX = (int) (((vertB[5] - vertA[5]) * dyC - (vertC[5] - vertA[5]) * dyB) * invArea * 255.0F);
    zStepX = (int) (((vertB[2] - vertA[2]) * dyC - (vertC[2] - vertA[2]) * dyB) * invArea);
    shadeStepX = (int) (((vertB[3] - vertA[3]) * dyC - (vertC[3] - vertA[3]) * dyB) * invArea * 255.0F);
    int longStepU = (bottomU - topU) / totalHeight;
    int longStepV = (bottomV - topV) / totalHeight;
    int longStepZ = (bottomZ - topZ) / totalHeight;
    int longStepShade = (bottomShade - topShade) / totalHeight;
    int secondPass = 0;
    // This is 0 when the long edge lies left of the middle vertex. The left edge carries u, v, z
    // and shade down the rows, so which edge it is decides which slopes feed them.
    int midOnLeft = splitX < midX ? 0 : 1;
    int segmentEndRow = midY + 255 >> 8;
    int longX = topX;
    int longRowsDone = 0;
    // The loop toggles secondPass 0 -> 1 -> 0, so the body runs exactly twice: top half, then
    // bottom half.
    do
    {
      // A half that spans no row center is skipped. This also keeps segmentHeight non-zero for the
      // divisions.
      if (segmentEndRow - row != 0)
      {
        int shortSlope = (midX - topX) / segmentHeight;
        // Distance in 1/256 rows from the segment's top vertex to the first row center, for
        // example 11 * 256 - 2636 = 180.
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
          edgeZ = topZ + prestep * (zStepY = (midZ - topZ) / segmentHeight);
          edgeShade = topShade + prestep * (shadeStepY = (midShade - topShade) / segmentHeight);
        }
        else
        {
          leftSlope = longSlope;
          leftX = longX + prestep * longSlope;
          rightSlope = shortSlope;
          rightX = topX + prestep * shortSlope;
          // The long edge starts at the original top vertex, so in the second pass the first
          // half's height is added back to its prestep.
          int longPrestep = prestep + longRowsDone;
          uStepY = longStepU;
          edgeU = topU + longPrestep * longStepU;
          vStepY = longStepV;
          edgeV = topV + longPrestep * longStepV;
          zStepY = longStepZ;
          edgeZ = topZ + longPrestep * longStepZ;
          shadeStepY = longStepShade;
          edgeShade = topShade + longPrestep * longStepShade;
        }
        // The Y steps so far are per 1/256 row. Shifting by 8 makes them per full row, matching
        // leftStep and rightStep.
        uStepY <<= 8;
        vStepY <<= 8;
        zStepY <<= 8;
        shadeStepY <<= 8;
        int leftStep = leftSlope << 8;
        int rightStep = rightSlope << 8;
        int lastRow = segmentEndRow;
        if (applyAlpha)
        {
          if (opaque)
          {
            // Rows only increase, so once row reaches clipHeight the rest of the triangle is off
            // screen.
            if (row >= clipHeight)
            {
              return;
            }
            if (lastRow > clipHeight)
            {
              lastRow = clipHeight;
            }
            // Packs u and v into one int: u's integer byte in bits 24-31, u's fraction in 16-23,
            // v's integer in 8-15 and v's fraction in 0-7. One add steps both, and u wraps at 256
            // by overflow.
            int uvStep = (uStepX & 0xffff00) << 8 | (vStepX & 0xffff00) >> 8;
            for (; row < lastRow; row++)
            {
              int rowOffset;
              int pixel = (leftX + 65535 >> 16) + (rowOffset = rowOffsets[row]);
              int spanEnd = rightX + 65535 >> 16;
              if (spanEnd > clipWidth)
              {
                spanEnd = clipWidth;
              }
              int pixelEnd = spanEnd + rowOffset;
              int xPrestep;
              // xPrestep is the 16.16 distance from leftX to the first pixel center at
              // ceil(leftX). The products use long because up to 65535 times a step can exceed int
              // range.
              int uv = (edgeU + (int) ((long) (xPrestep = (leftX + 65535 & ~0xffff) - leftX) * uStepX >> 16) & 0xffff00)
                  << 8 | (edgeV + (int) ((long) xPrestep * vStepX >> 16) & 0xffff00) >> 8;
              int depth = edgeZ + (int) ((long) xPrestep * zStepX >> 16);
              int shade = edgeShade + (int) ((long) xPrestep * shadeStepX >> 16);
              while (pixel < pixelEnd)
              {
                // A smaller depth is nearer. The opaque paths write zBuffer and the additive ones
                // only test it, so blended faces never hide what is drawn after them.
                if (depth < zBuffer[pixel])
                {
                  // uv >>> 24 | uv & 0xff00 equals u + 256 * v, so texture must hold 256 x 256
                  // texels, one row per v.
                  int texel = texture[uv >>> 24 | uv & 0xff00];
                  int red = texel >> 16 & 0xff;
                  int green = texel >> 8 & 0xff;
                  int blue = texel & 0xff;
                  // shade is 8.16 fixed point. >> 8 & 0x1ff00 keeps its integer part times 256, so
                  // the index is level * 256 + channel, and shadeTable needs 512 * 256 = 131072
                  // entries.
                  int shadeRow = shade >> 8 & 0x1ff00;
                  int litRed = shadeTable[red | shadeRow];
                  int litGreen = shadeTable[green | shadeRow];
                  int litBlue = shadeTable[blue | shadeRow];
                  // alphaBits fills the top byte. The non-alpha paths leave it at 0.
                  pixels[pixel] = alphaBits | (litRed << 16 | litGreen << 8 | litBlue);
                  zBuffer[pixel] = depth;
                }
                pixel++;
                uv += uvStep;
                depth += zStepX;
                shade += shadeStepX;
              }
              leftX += leftStep;
              rightX += rightStep;
              edgeU += uStepY;
              edgeV += vStepY;
              edgeZ += zStepY;
              edgeShade += shadeStepY;
            }
          }
          else
          {
            if (row >= clipHeight)
            {
              return;
            }
            if (lastRow > clipHeight)
            {
              lastRow = clipHeight;
            }
            int uvStep = (uStepX & 0xffff00) << 8 | (vStepX & 0xffff00) >> 8;
            for (; row < lastRow; row++)
            {
              int rowOffset;
              int pixel = (leftX + 65535 >> 16) + (rowOffset = rowOffsets[row]);
              int spanEnd = rightX + 65535 >> 16;
              if (spanEnd > clipWidth)
              {
                spanEnd = clipWidth;
              }
              int pixelEnd = spanEnd + rowOffset;
              int xPrestep;
              int uv = (edgeU + (int) ((long) (xPrestep = (leftX + 65535 & ~0xffff) - leftX) * uStepX >> 16) & 0xffff00)
                  << 8 | (edgeV + (int) ((long) xPrestep * vStepX >> 16) & 0xffff00) >> 8;
              int depth = edgeZ + (int) ((long) xPrestep * zStepX >> 16);
              int shade = edgeShade + (int) ((long) xPrestep * shadeStepX >> 16);
              while (pixel < pixelEnd)
              {
                if (depth < zBuffer[pixel])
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
                  int sum = (pixels[pixel] & 0xfefefe) + ((litRed << 16 | litGreen << 8 | litBlue) & 0xfefefe);
                  // Each operand had the low bit of every channel cleared, so a channel sum up to
                  // 510 keeps its ninth bit in that cleared slot. carry - (carry >> 8) turns each
                  // set carry into 0xFF across its channel. For example, blue 200 + 100 = 0x12C
                  // gives carry 0x100, and 0x100 - 0x1 = 0xFF saturates blue at 255.
                  int carry = sum & 0x1010100;
                  pixels[pixel] = alphaBits | (carry - (carry >> 8) | sum);
                }
                pixel++;
                uv += uvStep;
                depth += zStepX;
                shade += shadeStepX;
              }
              leftX += leftStep;
              rightX += rightStep;
              edgeU += uStepY;
              edgeV += vStepY;
              edgeZ += zStepY;
              edgeShade += shadeStepY;
            }
          }
        }
        else if (opaque)
        {
          if (row >= clipHeight)
          {
            return;
          }
          if (lastRow > clipHeight)
          {
            lastRow = clipHeight;
          }
          int uvStep = (uStepX & 0xffff00) << 8 | (vStepX & 0xffff00) >> 8;
          for (; row < lastRow; row++)
          {
            int rowOffset;
            int pixel = (leftX + 65535 >> 16) + (rowOffset = rowOffsets[row]);
            int spanEnd = rightX + 65535 >> 16;
            if (spanEnd > clipWidth)
            {
              spanEnd = clipWidth;
            }
            int pixelEnd = spanEnd + rowOffset;
            int xPrestep;
            int uv = (edgeU + (int) ((long) (xPrestep = (leftX + 65535 & ~0xffff) - leftX) * uStepX >> 16) & 0xffff00) << 8
                | (edgeV + (int) ((long) xPrestep * vStepX >> 16) & 0xffff00) >> 8;
            int depth = edgeZ + (int) ((long) xPrestep * zStepX >> 16);
            int shade = edgeShade + (int) ((long) xPrestep * shadeStepX >> 16);
            while (pixel < pixelEnd)
            {
              if (depth < zBuffer[pixel])
              {
                int texel = texture[uv >>> 24 | uv & 0xff00];
                int red = texel >> 16 & 0xff;
                int green = texel >> 8 & 0xff;
                int blue = texel & 0xff;
                int shadeRow = shade >> 8 & 0x1ff00;
                int litRed = shadeTable[red | shadeRow];
                int litGreen = shadeTable[green | shadeRow];
                int litBlue = shadeTable[blue | shadeRow];
                pixels[pixel] = litRed << 16 | litGreen << 8 | litBlue;
                zBuffer[pixel] = depth;
              }
              pixel++;
              uv += uvStep;
              depth += zStepX;
              shade += shadeStepX;
            }
            leftX += leftStep;
            rightX += rightStep;
            edgeU += uStepY;
            edgeV += vStepY;
            edgeZ += zStepY;
            edgeShade += shadeStepY;
          }
        }
        else
        {
          if (row >= clipHeight)
          {
            return;
          }
          if (lastRow > clipHeight)
          {
            lastRow = clipHeight;
          }
          int uvStep = (uStepX & 0xffff00) << 8 | (vStepX & 0xffff00) >> 8;
          for (; row < lastRow; row++)
          {
            int rowOffset;
            int pixel = (leftX + 65535 >> 16) + (rowOffset = rowOffsets[row]);
            int spanEnd = rightX + 65535 >> 16;
            if (spanEnd > clipWidth)
            {
              spanEnd = clipWidth;
            }
            int pixelEnd = spanEnd + rowOffset;
            int xPrestep;
            int uv = (edgeU + (int) ((long) (xPrestep = (leftX + 65535 & ~0xffff) - leftX) * uStepX >> 16) & 0xffff00) << 8
                | (edgeV + (int) ((long) xPrestep * vStepX >> 16) & 0xffff00) >> 8;
            int depth = edgeZ + (int) ((long) xPrestep * zStepX >> 16);
            int shade = edgeShade + (int) ((long) xPrestep * shadeStepX >> 16);
            while (pixel < pixelEnd)
            {
              if (depth < zBuffer[pixel])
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
                int sum = (pixels[pixel] & 0xfefefe) + ((litRed << 16 | litGreen << 8 | litBlue) & 0xfefefe);
                // Same saturating add as the alpha path, without alphaBits.
                int carry = sum & 0x1010100;
                pixels[pixel] = carry - (carry >> 8) | sum;
              }
              pixel++;
              uv += uvStep;
              depth += zStepX;
              shade += shadeStepX;
            }
            leftX += leftStep;
            rightX += rightStep;
            edgeU += uStepY;
            edgeV += vStepY;
            edgeZ += zStepY;
            edgeShade += shadeStepY;
          }
        }
      }
      // Sets up the second pass. The short edge now runs from the middle vertex to the bottom
      // vertex, and the long edge continues from splitX.
      row = segmentEndRow;
      segmentEndRow = endRow;
      topX = midX;
      midX = bottomX;
      longRowsDone = segmentHeight;
      segmentHeight = bottomY - midY;
      topY = midY;
      longX = splitX;
      // Short-edge attributes move down only when the short edge is the left one. Otherwise the
      // left edge is the long edge, whose values stay measured from the original top vertex.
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
   * Composes mouse-driven rotation onto viewMatrix, then applies viewMatrix to every object
   * matrix, even when the mouse is inactive.
   */
  final void updateCamera()
  {
    if (mouseActive)
    {
      if (cameraMode == 1)
      {
        // The mouse offset from center sets the amount per call. For example, 200 px right with
        // speed 1 gives a yaw of -0.1 rad. Each call composes its steps onto the existing
        // viewMatrix.
        float yaw = -(mouseX - centerX) / 2000.0F * mouseXSpeed;
        float zoom = -(mouseY - centerY) / 100.0F * mouseYSpeed;
        float cosYaw = (float)Math.cos(yaw);
        float sinYaw = (float)Math.sin(yaw);
        loadIdentity(tempMatrix);
        tempMatrix[0] = cosYaw;
        tempMatrix[1] = sinYaw;
        tempMatrix[2] = 0.0F;
        tempMatrix[3] = -sinYaw;
        tempMatrix[4] = cosYaw;
        tempMatrix[5] = 0.0F;
        tempMatrix[6] = 0.0F;
        tempMatrix[7] = 0.0F;
        tempMatrix[8] = 1.0F;
        multiplyMatrix(tempMatrix, viewMatrix);
        float pitch = this.tilt / 2000.0F * tiltSpeed;
        float cosPitch = (float)Math.cos(pitch);
        float sinPitch = (float)Math.sin(pitch);
        loadIdentity(tempMatrix);
        tempMatrix[0] = 1.0F;
        tempMatrix[1] = 0.0F;
        tempMatrix[2] = 0.0F;
        tempMatrix[3] = 0.0F;
        tempMatrix[4] = cosPitch;
        tempMatrix[5] = sinPitch;
        tempMatrix[6] = 0.0F;
        tempMatrix[7] = -sinPitch;
        tempMatrix[8] = cosPitch;
        multiplyMatrix(tempMatrix, viewMatrix);
        // Entries 9-11 hold the translation. This step moves along y by zoom.
        loadIdentity(tempMatrix);
        tempMatrix[9] = 0.0F;
        tempMatrix[10] = zoom;
        tempMatrix[11] = 0.0F;
        multiplyMatrix(tempMatrix, viewMatrix);
      }
      else if (cameraMode == 2)
      {
        // orbit around the parent of the current camera target
        int targetIndex;
        // cameraTargets[cameraTarget] and its parentIndices entry must both be valid object
        // indices.
        float[] target = objectMatrices[targetIndex = cameraTargets[cameraTarget]];
        float[] parent = objectMatrices[parentIndices[targetIndex]];
        float dx = parent[9] - target[9];
        float dy = parent[10] - target[10];
        float dz = parent[11] - target[11];
        float distance = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Translates out by the distance, rotates, then translates back. This makes the rotation
        // pivot about a point that far along y rather than about the origin.
        loadIdentity(tempMatrix);
        tempMatrix[9] = 0.0F;
        tempMatrix[10] = distance;
        tempMatrix[11] = 0.0F;
        multiplyMatrix(tempMatrix, viewMatrix);
        float yaw = -(mouseX - centerX) / 2000.0F * mouseXSpeed;
        float pitch = -(mouseY - centerY) / 2000.0F * mouseYSpeed;
        float cosPitch = (float)Math.cos(pitch);
        float sinPitch = (float)Math.sin(pitch);
        loadIdentity(tempMatrix);
        tempMatrix[0] = 1.0F;
        tempMatrix[1] = 0.0F;
        tempMatrix[2] = 0.0F;
        tempMatrix[3] = 0.0F;
        tempMatrix[4] = cosPitch;
        tempMatrix[5] = sinPitch;
        tempMatrix[6] = 0.0F;
        tempMatrix[7] = -sinPitch;
        tempMatrix[8] = cosPitch;
        multiplyMatrix(tempMatrix, viewMatrix);
        float cosYaw = (float)Math.cos(yaw);
        float sinYaw = (float)Math.sin(yaw);
        loadIdentity(tempMatrix);
        tempMatrix[0] = cosYaw;
        tempMatrix[1] = sinYaw;
        tempMatrix[2] = 0.0F;
        tempMatrix[3] = -sinYaw;
        tempMatrix[4] = cosYaw;
        tempMatrix[5] = 0.0F;
        tempMatrix[6] = 0.0F;
        tempMatrix[7] = 0.0F;
        tempMatrix[8] = 1.0F;
        multiplyMatrix(tempMatrix, viewMatrix);
        loadIdentity(tempMatrix);
        tempMatrix[9] = 0.0F;
        tempMatrix[10] = -distance;
        tempMatrix[11] = 0.0F;
        multiplyMatrix(tempMatrix, viewMatrix);
      }
    }
    for (int i = 0; i < objectCount; i++)
      multiplyMatrix(viewMatrix, objectMatrices[i]);
  }

  /**
   * Computes a unit normal for each face from the cross product of edges v0->v1 and v1->v2.
   * Vertices are packed as x, y, z per index. Only mesh objects get arrays; the other slots stay
   * null.
   */
  void computeFaceNormals()
  {
    faceNormals = new float[objectCount][][];

    for (int i = 0; i < meshCount; i++)
    {
      int mesh = meshObjects[i];
      int faceCount = faceCounts[mesh];

      // Each face gets seven floats, but only the first three are written here.
      faceNormals[mesh] = new float[faceCount][7];
      for (int face = 0; face < faceCount; face++)
      {
        int v0 = meshFaces[mesh][face][0];
        int v1 = meshFaces[mesh][face][1];
        int v2 = meshFaces[mesh][face][2];
        float[] vertices = meshVertices[mesh];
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
        // A zero-area face would give NaN, so it gets (1, 0, 0) instead.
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

        faceNormals[mesh][face][0] = normalX;
        faceNormals[mesh][face][1] = normalY;
        faceNormals[mesh][face][2] = normalZ;
      }
    }
  }

  /**
   * Loads bytes until at least the requested number of bits is held but consumes none, so a
   * following readBits of the same size loads nothing more.
   */
  private void fillBitBuffer(int bits)
  {
    int count = this.bitCount;
    int buffer = this.bitBuffer;
    for (; count < bits; count += 8)
    {
      int index = readPos++;
      buffer |= (packedData[index] & 0xFF) << count;
    }
    this.bitCount = count;
    this.bitBuffer = buffer;
  }

  /**
   * The value is hex RRGGBB, so "FF8000" gives (255, 128, 0). Bits above 24 are dropped, and
   * non-hex text throws NumberFormatException.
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
   * A missing parameter gives def. Malformed text throws NumberFormatException.
   */
  float getFloatParam(String paramName, float def)
  {
    String value = getParameter(paramName);
    if (value == null)
      return def;
    return Float.valueOf(value).floatValue();
  }

  /**
   * A missing parameter gives def. Non-integer text throws NumberFormatException.
   */
  int getIntParam(String paramName, int def)
  {
    String value = getParameter(paramName);
    if (value == null)
      return def;
    return Integer.valueOf(value).intValue();
  }

  /**
   * Reads bits least-significant first from packedData, each new byte going above the bits already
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
      buffer |= (packedData[index] & 0xFF) << count;
    }

    // Leftover bits stay in the buffer for the next call.
    this.bitCount = count - bits;
    this.bitBuffer = buffer >>> bits;
    return buffer & BIT_MASKS[bits];
  }

  /**
   * Returns a copy one slot longer, with the new slot null. The inner arrays are shared, not
   * copied. The other grow helpers behave the same, with 0 or false in the new slot.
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
    this.objectFiles = growStringArray(this.objectFiles);
    this.objectUrls = growUrlArray(this.objectUrls);
    this.objectNames = growStringArray(this.objectNames);
    this.objectTextureIds = growIntArray(this.objectTextureIds);
    this.objectShading = growIntArray(this.objectShading);
    this.objectBlendModes = growIntArray(this.objectBlendModes);
    this.objectColors = growIntArray(this.objectColors);
    this.objectVisible = growBooleanArray(this.objectVisible);
    this.objectAlphas = growIntArray(this.objectAlphas);
    this.objectRotations = growFloat2Array(this.objectRotations);
    this.objectPivots = growFloat2Array(this.objectPivots);
    this.objectMatrices = growFloat2Array(this.objectMatrices);
    this.objectTextureData = growInt2Array(this.objectTextureData);
    this.meshFlags = growIntArray(this.meshFlags);
    this.meshVertices = growFloat2Array(this.meshVertices);
    this.transformedVertices = growFloat2Array(this.transformedVertices);
    this.meshEdges = growInt2Array(this.meshEdges);
    this.vertexCounts = growIntArray(this.vertexCounts);
    this.vertexNormals = growFloat3Array(this.vertexNormals);
    this.faceCounts = growIntArray(this.faceCounts);
    this.meshFaces = growInt3Array(this.meshFaces);
    this.faceUvs = growFloat3Array(this.faceUvs);
    this.parentIndices = growIntArray(this.parentIndices);
    this.objectKeyframes = growInt2Array(this.objectKeyframes);
    this.objectTracks = growInt2Array(this.objectTracks);
    this.objectChildren = growInt2Array(this.objectChildren);
    this.objectDepths = growIntArray(this.objectDepths);
    this.objectStates = growIntArray(this.objectStates);
    this.objectOrigins = growFloat2Array(this.objectOrigins);
    this.objectSpinAxes = growIntArray(this.objectSpinAxes);
    this.objectSpinX = growFloatArray(this.objectSpinX);
    this.objectSpinZ = growFloatArray(this.objectSpinZ);
    this.objectSpinY = growFloatArray(this.objectSpinY);
    this.objectFrames = growIntArray(this.objectFrames);
    this.objectTypes = growIntArray(this.objectTypes);
    this.objectAnimVertices = growFloat3Array(this.objectAnimVertices);
    this.objectAnimTimes = growInt2Array(this.objectAnimTimes);
    this.objectFrameCounts = growIntArray(this.objectFrameCounts);
    this.objectTargets = growIntArray(this.objectTargets);
    this.objectMorphVertices = growFloat3Array(this.objectMorphVertices);
    this.objectMorphTimes = growInt2Array(this.objectMorphTimes);
    this.objectAnimIds = growIntArray(this.objectAnimIds);
    this.objectModes = growIntArray(this.objectModes);
    this.objectMotionKeys = growFloat3Array(this.objectMotionKeys);
    this.objectMotionTimes = growInt2Array(this.objectMotionTimes);
    this.objectTextureSizes = growInt2Array(this.objectTextureSizes);
    this.objectLinks = growInt2Array(this.objectLinks);
    this.objectPaths = growFloat3Array(this.objectPaths);
    this.objectPathKeys = growInt3Array(this.objectPathKeys);
  }
}
