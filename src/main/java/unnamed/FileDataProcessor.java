package unnamed;

import com.pelrivo.regional.xremote.remote.fileData.FileDataRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class FileDataProcessor extends Thread {

    private static FileDataProcessor instance=null;

    private static int                  idCounter=1;

    // Synchronized, so the polling thread sees requests added by other threads.
    public List<FileDataRequest> requests=java.util.Collections.synchronizedList(new ArrayList<FileDataRequest>());

    private Hashtable<String,List<ChunkInfo>> results=new Hashtable<String,List<ChunkInfo>>();

	public static FileDataProcessor getInstance(){

		if(instance==null){

			instance=new FileDataProcessor(); 
		}

		return(instance);
	}

	private FileDataProcessor(){

	    super();

        this.start();
	}

    public void enqueue(FileDataRequest request){

        ((List)requests).add(request);
    }

    public void run(){

        FileDataRequest request=null;

        for(;;){

            if(requests.size()>0){

                request=(FileDataRequest)requests.remove(0);

                process(request);
            }
        }
    }

    private final void process(FileDataRequest request){

        try{
            
            // Read file into byte array
            byte[]  data=readFileBytes(request.getPath());
            
            // Delete file...
            File    file=new File(request.getPath());
            file.delete();

            // Obtain unique id..
            String  id=nextId();

            // Split data into chunks
            List chunks=ChunkSplitter.splitIntoChunks(data,request.getPath(),request.getMaxParts(),1024,request.getMaxDepth(),request.getName());
            
            // Register chunks
            results.put(id,chunks);
            
            // Dispatch chunks
            sendResults(chunks);
        }
        catch(IOException e){

            e.printStackTrace();
        }
    }
    
    private final void sendResults(List<ChunkInfo> chunks){
        
        ChunkInfo chunk=null;
        
        for(int i=0;i<chunks.size();i++){
            
            chunk=(ChunkInfo)chunks.get(i);
            
            QueueRegistry.getClientQueue().add(chunk.toBytes());
        }
    }
    
    private final String nextId(){
        
        return(String.valueOf(idCounter++));
    }

    private final byte[] readFileBytes(String path) throws IOException{
        
        FileInputStream     in=new FileInputStream(path);
        byte[]              bytes=new byte[in.available()];
        
        in.read(bytes);
        in.close();
        in=null;
        
        return(bytes);
    }
}
