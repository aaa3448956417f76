package unnamed;

public class ZipEntry2{

    public String       name=null;

    public int                  total;

    public int                  size;

    public byte[] data=null;

    public String filename=null;

    public String frame=null;

    public boolean  done=false;

    public int                  offset;

    public int getNextChunkSize(){

        int nextChunkSize=1024;

        if(data==null){

            return(0);
        }
        
        if((data.length-offset)>nextChunkSize){

            return(nextChunkSize);
        }
        return(data.length-offset);
    }

    public boolean isComplete(){

        return(offset>=total);
    }
}
