/*
 * Base thread whose public clientCount drives worker ordering and statistics.
 */
package unnamed;

public class WorkerThread extends Thread{
    
    public int clientCount; 
    
    public WorkerThread(){
        
    }
    
    public int getClientCount(){return clientCount;}
}
