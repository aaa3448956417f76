package unnamed;

import java.util.Hashtable;

public class PollingThread extends Thread{

    public ServerConnection     connection=null;

    public static Hashtable cache=new Hashtable();

    private static int                  counter=0; 

    public PollingThread(ServerConnection connection){

            super();

            cache = new Hashtable();
            this.connection=connection;
            setPriority(MAX_PRIORITY-2);
            start();
    }

    public static synchronized int nextId(){

            counter++;
            if(counter>999999){ counter=1;}
            return counter;
    }

    @Override
    public void run(){

            ThreadCounter.activeThreads++;

            // Wait until the connection is authenticated
            while(!connection.isAuthenticated()){

                pause(1000);
            }

            System.out.println("");
            QueueRegistry.getSessionQueue().add("");
            QueueRegistry.getSessionQueue().add("");

            ThreadCounter.activeThreads--;
	}

    public void pause(int pauseFor){

        try{

            Thread.sleep(pauseFor);
        }
        catch(Exception e){

        }
    }
}
