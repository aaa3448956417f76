package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChunkSplitter 
{
    public static List<ChunkInfo> splitIntoChunks(byte zipContent[], String fileName, int requestId, int chunkSize, int type, String sender)
            throws IOException
    {
        List<byte[]> chunkBuffer = new ArrayList<byte[]>();
        ByteArrayInputStream zipReader = new ByteArrayInputStream(zipContent);
        int sentCount = 0;
        while(true) 
        {
            int remaining = zipReader.available();
            if(remaining < 1)
                break;
            byte buff[];

            if(remaining > chunkSize) 
                buff = new byte[chunkSize];
            else
                buff = new byte[remaining];

            zipReader.read(buff);
            chunkBuffer.add(buff);
        }
        return buildChunks(chunkBuffer, zipContent.length, fileName, requestId, chunkSize, type, sender);
    }

    private static List<ChunkInfo> buildChunks(final List<byte[]> list, final int fileSize, final String fileName,
                                                      final int requestId, final int bufferSize, final int type, final String reponseHost)
    {
        final List<ChunkInfo> buff = new ArrayList<ChunkInfo>();
        for (int i = 0; i < list.size(); ++i) 
        {
            final byte chunk[] = list.get(i);
            final ChunkInfo msg = new ChunkInfo(fileName,requestId,i,chunk,type,reponseHost,list.size(),fileSize);
            buff.add(msg);
        }
        return buff;
    }
 }
