import java.applet.Applet;
import java.awt.image.ImageObserver;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 *  3D engine
 */
public class anfy3d extends Applet implements Runnable, ImageObserver
{
	int[][] faceIndices;
	int[] animFrame;
	int[] depthOrder;
	int[] colorIndex;
	int bonesLoaded;
	float scale;
	int frameCounter2;
	
	private static final int[] bitMasks;
	private int bytePos;

	int[] faceVertices;
	int[][] edgeTable;
	int[] linkCount;
	int[] childIndex;
	int[][] colorMaps;
	int[] currentPixels;
	float[][][] meshVertices;
	int[][][] faceCache;
	private int loadPercent;
	boolean[] opaque;
	int canvasHeight;
	int buttonCount;
	int[] faceTexture;
	String[] imageNames;
	URL[] imageUrls;
	float[][] baseTransforms;
	int[] faceFlags;
	String[] labelList;
	float[][] localTransforms;
	int[] groups;
	int[] keyFlags;
	float[][] vertexData;
	int[] frameCounts;
	int[][] faceVertexCounts;
	int boundsCount;
	int[] blockIndices;
	int[] blockParents;
	int[] blockKinds;
	int[] animFrames;
	float[] lightIntensity;
	float[] lightDistance;
	float[] faceVisibility;
	float[][][] faceMatrices;
	int[][] faceIndexGroups;
	float[][][] lightVectors;
	int[][] colorIds;
	float[][][] meshCacheC;
	int[][] meshCacheD;
	private int errorCode;
	int baseIndex;
	int endTime;
	int startTime;
	int[][][] faceIndices2;
	int[][] vertexFlags;
	float[][][] faceNormals;
	float[][] faceCenters;
	int[] faceCounts;
	int[] morphTargets;
	int[] morphCounts;
	float[][][] faceVerts;
	float[][] vertexPositions;
	int[] flagTable;

/**
 *  Load the contents of a binary scene file: animation tracks,
 *  hierarchy, materials and nodes.
 *
 *  @param filename  name of the data file
 */
void loadModel(String filename) throws IOException
{
	InputStream in = openResource(filename);
	DataInputStream in2 = new DataInputStream(in);

	loadPercent = 20; repaint();
	
	int fileTag = in2.readInt();
	in2.readInt();
	int sceneTag = in2.readInt();
	in2.readInt();
	
	// check header tags ("A3D0" and "SCEN")
	if (fileTag!=1093878832 || sceneTag!=1396917582)
	{
		in.close();
		return;
	}
	
	int globalId = -1;
	
	// chunk count
	int chunkCount = in2.readInt();
	allocateObjects(1);

	// process each chunk
	for (int chunk=0; chunk<chunkCount; chunk++)
	{
		// read chunk header
		int chunkTag = in2.readInt();
		int chunkSize = in2.readInt();
	
		switch (chunkTag)
		{
		// "ANIM": animation tracks
		case 1095649613:
		{
			int trackCount = in2.readInt();
			startTime = in2.readInt();
			endTime = in2.readInt();
			baseIndex = startTime;
	
			for (int track=0; track<trackCount; track++)
			{
				int subTag = in2.readInt();
				int subSize = in2.readInt();
	
				switch (subTag)
				{
				// "LNOD": keyframes of one node
				case 1280200516:
				{
					int posKeys = in2.readInt();
					blockIndices[track] = posKeys;
					animFrame[track] = 0;
					faceMatrices[track] = new float[posKeys+1][3];
					faceIndexGroups[track] = new int[posKeys+1];
					for (int k=0; k<posKeys; k++)
					{
						faceIndexGroups[track][k] = in2.readInt();
						faceMatrices[track][k][0] = in2.readFloat();
						faceMatrices[track][k][1] = in2.readFloat();
						faceMatrices[track][k][2] = in2.readFloat();
					}
					// closing key repeats the last one at the end time
					faceIndexGroups[track][posKeys] = endTime;
					faceMatrices[track][posKeys][0] = faceMatrices[track][posKeys-1][0];
					faceMatrices[track][posKeys][1] = faceMatrices[track][posKeys-1][1];
					faceMatrices[track][posKeys][2] = faceMatrices[track][posKeys-1][2];
	
					int rotKeys = in2.readInt();
					blockParents[track] = rotKeys;
					depthOrder[track] = 0;
					lightVectors[track] = new float[rotKeys+1][4];
					colorIds[track] = new int[rotKeys+1];
					for (int k=0; k<rotKeys; k++)
					{
						colorIds[track][k] = in2.readInt();
						lightVectors[track][k][0] = in2.readFloat();
						lightVectors[track][k][1] = in2.readFloat();
						lightVectors[track][k][2] = in2.readFloat();
						lightVectors[track][k][3] = in2.readFloat();
					}
					colorIds[track][rotKeys] = endTime;
					lightVectors[track][rotKeys][0] = lightVectors[track][rotKeys-1][0];
					lightVectors[track][rotKeys][1] = lightVectors[track][rotKeys-1][1];
					lightVectors[track][rotKeys][2] = lightVectors[track][rotKeys-1][2];
					lightVectors[track][rotKeys][3] = lightVectors[track][rotKeys-1][3];
	
					int scaleKeys = in2.readInt();
					blockKinds[track] = scaleKeys;
					colorIndex[track] = 0;
					meshCacheC[track] = new float[scaleKeys+1][3];
					meshCacheD[track] = new int[scaleKeys+1];
					for (int k=0; k<scaleKeys; k++)
					{
						meshCacheD[track][k] = in2.readInt();
						meshCacheC[track][k][0] = in2.readFloat();
						meshCacheC[track][k][1] = in2.readFloat();
						meshCacheC[track][k][2] = in2.readFloat();
					}
					meshCacheD[track][scaleKeys] = endTime;
					meshCacheC[track][scaleKeys][0] = meshCacheC[track][scaleKeys-1][0];
					meshCacheC[track][scaleKeys][1] = meshCacheC[track][scaleKeys-1][1];
					meshCacheC[track][scaleKeys][2] = meshCacheC[track][scaleKeys-1][2];
	
					// optional single-value curves
					int curveCount = in2.readUnsignedByte();
					faceVertexCounts[track] = new int[curveCount];
					if (curveCount != 0)
					{
						faceIndices[track] = new int[curveCount];
						meshVertices[track] = new float[curveCount][];
						faceCache[track] = new int[curveCount][];
						for (int k=0; k<curveCount; k++)
						{
							int curveKeys = in2.readInt();
							faceVertexCounts[track][k] = curveKeys;
							faceIndices[track][k] = 0;
							meshVertices[track][k] = new float[curveKeys+1];
							faceCache[track][k] = new int[curveKeys+1];
							for (int j=0; j<curveKeys; j++)
							{
								faceCache[track][k][j] = in2.readInt();
								meshVertices[track][k][j] = in2.readFloat();
							}
							faceCache[track][k][curveKeys] = endTime;
							meshVertices[track][k][curveKeys] = meshVertices[track][k][curveKeys-1];
						}
					}
					break;
				}
	
				// skip unimplemented chunks
				default:
					in2.skipBytes(subSize-4);
					break;
				}
			}
			break;
		}
	
		// "HIER": node hierarchy
		case 1212761426:
		{
			int entryCount = in2.readInt();
			byte format = in2.readByte();
			if (format == 0)
			{
				for (int k=0; k<entryCount; k++)
					groups[k] = in2.readInt();
				break;
			}
			if (format == 1)
			{
				for (int k=0; k<entryCount; k++)
				{
					int value = in2.readUnsignedByte();
					if (value == 255)
						value = -1;
					groups[k] = value;
				}
				break;
			}
			if (format == 2)
			{
				for (int k=0; k<entryCount; k++)
				{
					int value = in2.readUnsignedShort();
					if (value == 65535)
						value = -1;
					groups[k] = value;
				}
			}
			break;
		}
	
		// "MAT0": materials
		case 1296127024:
		{
			int materialCount = in2.readInt();
	
			errorCode = 80/(materialCount+1);
			initSlots(materialCount);
	
			// read material chunks
			for (int m=0; m<materialCount; m++)
			{
				int subTag = in2.readInt();
				int subSize = in2.readInt();
	
				switch (subTag)
				{
				// "MATS"
				case 1296127059:
				{
					int materialId = in2.readInt();
					int alpha = in2.readUnsignedByte();
	
					String str1 = readString(in2);
					int slot;
					if (str1.length() == 0)	// no file name
						slot = addNode(0, materialId);
					else
						slot = loadTexture(str1, materialId);
					if (alpha < 50)
						opaque[slot] = true;
					else
						opaque[slot] = false;
	
					break;
				}
	
				// skip unimplemented chunks
				default:
					in2.skipBytes(subSize-4);
					break;
				}
				loadPercent += errorCode;
				repaint();
			}
			break;
		}
	
		// "NODE": one scene node
		case 1313817669:
		{
			growAllArrays();
			boundsCount++;
			globalId++;			// index of the node
			
			String str2 = readString(in2);
			String str3 = readString(in2);
			String str4 = readString(in2);
	
			int eax = in2.readInt();
			int ebx = in2.readInt();
	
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
	
			int transformFlags = in2.readUnsignedByte();
			if ((transformFlags&1)!=0)
			{
				posX = in2.readFloat();
				posY = in2.readFloat();
				posZ = in2.readFloat();
			}
			if ((transformFlags&2)!=0)
			{
				rot0 = in2.readFloat();
				rot1 = in2.readFloat();
				rot2 = in2.readFloat();
				rot3 = in2.readFloat();
			}
			if ((transformFlags&4)!=0)
			{
				scaleX = in2.readFloat();
				scaleY = in2.readFloat();
				scaleZ = in2.readFloat();
			}
	
			in2.readUnsignedByte();
			int nodeType = in2.readInt();
			int nodeSize = in2.readInt();
			
			labelList[globalId] = str2;
	
			try
			{
				if (str3.equals(""))
					imageUrls[globalId] = null;
				else
					imageUrls[globalId] = new URL(str3);
			}
			catch (Exception _ex)
			{
				imageUrls[globalId] = null;
			}
			if (str4.equals(""))
				imageNames[globalId] = null;
			else
				imageNames[globalId] = str4;
	
			faceTexture[globalId] = eax;
			faceFlags[globalId] = ebx;
	
			baseTransforms[globalId] = new float[12];
			localTransforms[globalId] = new float[12];
			vertexData[globalId] = new float[12];
	
			setIdentity(baseTransforms[globalId]);
			setIdentity(vertexData[globalId]);	// initialize matrix
	
			buildTransform(rot0,rot1,rot2,rot3, posX,posY,posZ,
				scaleX,scaleY,scaleZ, localTransforms[globalId]);	// local transformation matrix
	
			frameCounts[globalId] = nodeType;
	
			// data depends on node type
			switch (nodeType)
			{
			// "CAM0": camera
			case 1128353072:
				linkCount[globalId] = in2.readInt();
				childIndex[globalId] = buttonCount;
				faceVertices[globalId] = canvasHeight;
				edgeTable[globalId] = currentPixels;
				colorMaps[globalId] = flagTable;
				break;
	
			// "OMNI": light
			case 1330466377:
				animFrames[globalId] = in2.readInt();
				lightIntensity[globalId] = in2.readFloat();
				faceVisibility[globalId] = in2.readFloat();
				lightDistance[globalId] = in2.readFloat();
	
				faceVerts[globalId] = new float[4][10];
				faceNormals[globalId] = new float[4][2];
				faceIndices2[globalId] = new int[2][9];
				break;
	
			// "REF0" / "REF1"
			case 1380271664:
			case 1380271665:
				keyFlags[globalId] = in2.readInt();
				break;
	
			// "TRIM": triangle mesh
			case 1414678861:
			{
				int vertexCount = 0;
				int texCoordCount = 0;
				int polyCount = 0;
	
				int meshFlags = in2.readInt();
				if ((meshFlags&1)!=0)	// has number of vertices
					vertexCount = in2.readInt();
				morphCounts[globalId] = vertexCount;
	
				// read vertices
				if ((meshFlags&2)!=0)	// has vertex list
				{
					vertexPositions[globalId] = new float[vertexCount*3];
					int format = in2.readUnsignedByte();
					if (format==0)	// vertices are floats
					{
						for (int z=0; z<vertexCount; z++)
						{
							int base = z*3;
							vertexPositions[globalId][base] = in2.readFloat();
							vertexPositions[globalId][base+1] = in2.readFloat();
							vertexPositions[globalId][base+2] = in2.readFloat();
						}
					}
					else if (format==6)	// 16-bit, scaled into a range
					{
						float fx0 = in2.readFloat();
						float fx1 = in2.readFloat();
						float fx2 = in2.readFloat();
						float fx3 = in2.readFloat();
						float fx4 = in2.readFloat();
						float fx5 = in2.readFloat();
						
						for (int z=0; z<vertexCount; z++)
						{
							int base = z*3;
							vertexPositions[globalId][base]   = (in2.readUnsignedShort()*fx1)/65535.0F+fx0;
							vertexPositions[globalId][base+1] = (in2.readUnsignedShort()*fx3)/65535.0F+fx2;
							vertexPositions[globalId][base+2] = (in2.readUnsignedShort()*fx5)/65535.0F+fx4;
						}
					}
					else if (format==5)	// 8-bit, scaled into a range
					{
						float fx0 = in2.readFloat();
						float fx1 = in2.readFloat();
						float fx2 = in2.readFloat();
						float fx3 = in2.readFloat();
						float fx4 = in2.readFloat();
						float fx5 = in2.readFloat();
						
						for (int z=0; z<vertexCount; z++)
						{
							int base = z*3;
							vertexPositions[globalId][base]   = (in2.readUnsignedByte()*fx1)/255.0F+fx0;
							vertexPositions[globalId][base+1] = (in2.readUnsignedByte()*fx3)/255.0F+fx2;
							vertexPositions[globalId][base+2] = (in2.readUnsignedByte()*fx5)/255.0F+fx4;
						}
					}
				}
	
				// read normals, normalized on load
				if ((meshFlags&4)!=0)	// has normal list
				{
					faceCenters[globalId] = new float[vertexCount*3];
					in2.readByte();
					for (int z=0; z<vertexCount; z++)
					{
						float fx0 = in2.readFloat();
						float fx1 = in2.readFloat();
						float fx2 = in2.readFloat();
						float fx3 = (float)Math.sqrt(
							fx0*fx0+fx1*fx1+fx2*fx2);
	
						faceCenters[globalId][z*3]   = fx0/fx3;
						faceCenters[globalId][z*3+1] = fx1/fx3;
						faceCenters[globalId][z*3+2] = fx2/fx3;
					}
				}
	
				faceVerts[globalId] = new float[vertexCount][10];
				vertexFlags[globalId] = new int[vertexCount];
	
				// number of texture coordinates
				if ((meshFlags&8)!=0)
					texCoordCount = in2.readInt();
				morphTargets[globalId] = texCoordCount;
	
				if ((meshFlags&16)!=0)
				{
					faceNormals[globalId] = new float[texCoordCount][];
					int format = in2.readUnsignedByte();
	
					// texture coordinates are floats
					if (format==0)
					{
						for (int z=0; z<texCoordCount; z++)
						{
							faceNormals[globalId][z] = new float[2];
							faceNormals[globalId][z][0] = in2.readFloat();
							faceNormals[globalId][z][1] = in2.readFloat();
						}
					}
	
					// texture coordinates are 16-bit
					else if (format==8)
					{
						float fx0 = in2.readFloat();
						float fx1 = in2.readFloat();
						float fx2 = in2.readFloat();
						float fx3 = in2.readFloat();
						for (int z=0; z<texCoordCount; z++)
						{
							faceNormals[globalId][z] = new float[2];
							faceNormals[globalId][z][0] = (in2.readUnsignedShort()*fx1)/65535.0F+fx0;
							faceNormals[globalId][z][1] = (in2.readUnsignedShort()*fx3)/65535.0F+fx2;
						}
					}
	
					// texture coordinates are 8-bit
					else if (format==7)
					{
						float fx0 = in2.readFloat();
						float fx1 = in2.readFloat();
						float fx2 = in2.readFloat();
						float fx3 = in2.readFloat();
	
						for (int z=0; z<texCoordCount; z++)
						{
							faceNormals[globalId][z] = new float[2];
							faceNormals[globalId][z][0] = (in2.readUnsignedByte()*fx1)/255.0F+fx0;
							faceNormals[globalId][z][1] = (in2.readUnsignedByte()*fx3)/255.0F+fx2;
						}
					}
				}
	
				// number of polygons
				if ((meshFlags&32)!=0)
					polyCount = in2.readInt();
				faceCounts[globalId] = polyCount;
	
				// vertex indices
				if ((meshFlags&64)!=0)
				{
					faceIndices2[globalId] = new int[polyCount][9];
					int z = in2.readByte();
					for (int y=0; y<polyCount; y++)
					{
						int y1,y2,y3;
						
						if (z==3)	// byte indices
						{
							y1 = in2.readUnsignedByte();
							y2 = in2.readUnsignedByte();
							y3 = in2.readUnsignedByte();
						}
						else if (z==4)	// short indices
						{
							y1 = in2.readUnsignedShort();
							y2 = in2.readUnsignedShort();
							y3 = in2.readUnsignedShort();
						}
						else	// int indices
						{
							y1 = in2.readInt();
							y2 = in2.readInt();
							y3 = in2.readInt();
						}
						faceIndices2[globalId][y][0] = y1;
						faceIndices2[globalId][y][1] = y2;
						faceIndices2[globalId][y][2] = y3;
						faceIndices2[globalId][y][3] = y1;
						faceIndices2[globalId][y][4] = y2;
						faceIndices2[globalId][y][5] = y3;
						faceIndices2[globalId][y][6] = -1;
					}
				}
	
				// texture coordinate indices
				if ((meshFlags&128)!=0)
				{
					int z = in2.readByte();
					for (int c=0; c<polyCount; c++)
					{
						int y1,y2,y3;
						
						if (z==3)	// byte indices
						{
							y1 = in2.readUnsignedByte();
							y2 = in2.readUnsignedByte();
							y3 = in2.readUnsignedByte();
						}
						else if (z==4)	// short indices
						{
							y1 = in2.readUnsignedShort();
							y2 = in2.readUnsignedShort();
							y3 = in2.readUnsignedShort();
						}
						else	// int indices
						{
							y1 = in2.readInt();
							y2 = in2.readInt();
							y3 = in2.readInt();
						}
						faceIndices2[globalId][c][3] = y1;
						faceIndices2[globalId][c][4] = y2;
						faceIndices2[globalId][c][5] = y3;
					}
				}
	
				// one extra index per polygon
				if ((meshFlags&256)!=0)
				{
					int z = in2.readByte();
					for (int ex=0; ex<polyCount; ex++)
					{
						int di = -1;
						
						if (z==3)	// byte index
							di = in2.readUnsignedByte();
						else if (z==4)	// short index
							di = in2.readUnsignedShort();
						else	// int index
							di = in2.readInt();
						faceIndices2[globalId][ex][6] = di;
					}
				}
				break;
			}
	
			// skip unimplemented node data
			default:
				in2.skipBytes(nodeSize-4);
				break;
			}
			break;
		}
	
		// skip unimplemented chunks
		default:
			in2.skipBytes(chunkSize-4);
			break;
		}
	}
	in.close();
}
}
