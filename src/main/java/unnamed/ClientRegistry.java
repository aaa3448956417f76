package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

public class ClientRegistry {
    private static long lastTimestamp = System.currentTimeMillis();

    private ArrayList<ClientConnection> clients = null;
    private Hashtable<String, ClientConnection> clientsByKey = null;
    private Hashtable<String, ClientConnection> clientsBySecondaryKey = null;

    public static int activeConnections = 0;

    public static int scmCount = 0;
    private static ClientRegistry instance = null;


    public ClientRegistry() {
        this.clients = new ArrayList<>();
        this.clientsByKey = new Hashtable();
        this.clientsBySecondaryKey = new Hashtable<>();
    }

    public int clientCount() {
        return this.clients.size();
    }

    public void addClient(ClientConnection o) {
        ((ArrayList) this.clients).add(o);
    }

    public void registerKey(String s, ClientConnection o) {
        ((Hashtable) this.clientsByKey).put(s, o);
    }

    public void registerSecondaryKey(String s, ClientConnection o) {
        ((Hashtable) this.clientsBySecondaryKey).put(s, o);
    }

    public void incrementScmCount() {
        scmCount ++ ;
    }

    public ClientConnection removeByKey(String s) {
        return (ClientConnection) this.clientsByKey.remove(s);
    }

    public ClientConnection getByKey(String s) {
        return (ClientConnection) this.clientsByKey.get(s);
    }

    public ClientConnection getBySecondaryKey(String s) {
        return (ClientConnection) this.clientsBySecondaryKey.get(s);
    }

    public void removeBySecondaryKey(String s) {
        try{
            this.clientsBySecondaryKey.remove(s);
        } catch(Exception e){

        }
    }

    public void removeClient(ClientConnection c) {
        try {
            this.clients.remove(c);
        } catch(Exception e) {
            e.printStackTrace();
        }
        try{
            if (c.terminalId != null) {
                this.clientsByKey.remove(c.terminalId);
            }
            if (c.userName != null) {
                this.clientsByKey.remove(c.userName);
            }
            if (c.clientKey != null) {
                this.clientsByKey.remove(c.clientKey);
            }
            if (c.sessionNumber2 > 0) {
                this.clientsByKey.remove(""+c.sessionNumber2);
            }

        } catch(Exception e){
            e.printStackTrace();
        }

        if(c.clientType == 8) {
            if(scmCount > 0){
                scmCount--;
            }
        }

    }

    public static ClientRegistry getInstance() {
        if (instance == null) {
            instance = new ClientRegistry();
        }
        return instance;
    }

    // Millisecond based id, bumped by one when called again within the same millisecond
    public static synchronized java.lang.String nextUniqueId() {
        long lm = System.currentTimeMillis();
        if (lm > lastTimestamp) {
            lastTimestamp = lm;
            return "" + lastTimestamp;
        } else {
            lastTimestamp++;
            return "" + lastTimestamp;
        }
    }

    public ArrayList<ClientConnection> getClients() {
        return (ArrayList<ClientConnection>) (ArrayList) this.clients;
    }

    public void disconnectAll() {
        Object objects[] = this.clients.toArray();
        for (int i = 0; i < objects.length; i++) {
            ClientConnection c = (ClientConnection) objects[i];
            if (c != null) {
                c.disconnect("Server Connection Down..");
                c = null;
            }
        }
        objects = null;
        try {
            this.clientsByKey.clear();
        } catch(Exception e) {
            e.printStackTrace();
        }
	}

    public int totalQueueSize() {
        ClientConnection c;
        int q = 0;
        for(int i=0; i < this.clients.size(); i++) {
            c = (ClientConnection)this.clients.get(i);
            if(c != null) {
                q += c.getOutQueueSize();
                c = null;
            }
        }
        c = null;
        return q;
    }

    public static int getActiveConnections() {
        return activeConnections;
    }

    public static void incrementActiveConnections() {
        activeConnections++;
    }

    public static void decrementActiveConnections() {
        if(activeConnections > 0) {
            activeConnections--;
        }
    }
    public ClientConnection findClient(String userId) {

        try{
            return (ClientConnection)this.clientsByKey.get(userId);
        } catch(Exception e) {
            return null;
        }

    }

    public String buildUserListReport() {
        StringBuilder clientListReport = new StringBuilder();
        StringBuilder userListReport = new StringBuilder();
        ClientConnection clnt = null;
        String tag = "<USER LIST> ";
        if(this.clients.size() < 100){
            tag = "";
            userListReport.append("User List ").append("\n");
        }else{
            userListReport.append("\nClient List too large Number of clients[").append(this.clients.size()).append("] ").append("Added to the Client log with the tag ").append(tag);
        }
        for (int i = 0; i < this.clients.size(); i++) {
            try {
                clnt = (ClientConnection) this.clients.get(i);
                clientListReport.append("\n\t").append(tag).append("User = ").append(clnt.userName);
                clientListReport.append(", Session = ").append(clnt.terminalId).append(", Login Time = ").append(clnt.connectTime) ;
                clientListReport.append(", Fast Queue Size = ").append(clnt.getPendingSize());
                clientListReport.append(", Queue Size = ").append(clnt.getOutQueueSize()).append(", Version = ").append(clnt.clientVersion);
                clnt = null;
            } catch (Exception ex) {
            }
        }
        if(this.clients.size() >= 100){
            LogManager.logClient(clientListReport.toString());
        }else{
            userListReport.append(clientListReport);
        }
        System.out.println(userListReport.toString());
        return clientListReport.toString();
    }


    public String buildScmListReport() {
        StringBuilder userListReport = new StringBuilder();
        ClientConnection clnt = null;

        if(this.clients.size() < 100){
            for (int i = 0; i < this.clients.size(); i++) {
                try {
                    clnt = (ClientConnection) this.clients.get(i);
                    if (clnt.clientType == 8) {
                        userListReport.append("\n\t").append("SCM = ").append(clnt.userName);
                        userListReport.append(", Session = ").append(clnt.terminalId).append(", Login Time = ").append(clnt.connectTime);
                    }
                } catch (Exception ex) {
                }
            }
        }else{
            userListReport.append("\nClient List too large ").append(this.clients.size());
        }

        System.out.println(userListReport.toString());
        return userListReport.toString();
    }

    public int getNonScmCount() {
        return this.getClients().size() - this.scmCount;
    }

    public int getScmCount() {
        return this.scmCount;
    }


    public int[] getClientTypeCounts() {
        int[] typeCount = new int[6];
        int twCount = 0;
        int scmCount = 0;
        int mubashernetCount = 0;
        int omsCount = 0;
        int proPlusCount = 0;
        int others = 0;
        ClientConnection clnt = null;
        for (int i = 0; i < this.clients.size(); i++) {
            clnt = (ClientConnection) this.clients.get(i);
            if (clnt.getClientType() == 1 || clnt.getClientType() == 30) {
                twCount++;
            } else if (clnt.getClientType() == 8) {
                scmCount++;
            } else if (clnt.getClientType() == 16) {
                mubashernetCount++;
            } else if (clnt.getClientType() == 25) {
                omsCount++;
            } else if (clnt.getClientType() == 18) {
                proPlusCount++;
            } else {
                others++;
            }
        }
        typeCount[0] = twCount;
        typeCount[1] = scmCount;
        typeCount[2] = mubashernetCount;
        typeCount[3] = omsCount;
        typeCount[4] = proPlusCount;
        typeCount[5] = others;
        return typeCount;
    }

    public void broadcastToScm(){
        ClientConnection clnt = null;
        for (int i = 0; i < this.clients.size(); i++) {
            clnt = (ClientConnection) this.clients.get(i);
            if (clnt.getClientType() == 8) {
                clnt.enqueueOutput("95\u0002" + clnt.getUserName());
            }
        }
    }
    public String buildConnectedUsersReport(boolean printDesired) {
        StringBuilder conectedUsersReport = new StringBuilder();

        int twCount = 0;
        int scmCount = 0;
        int mubashernetCount = 0;
        int others = 0;
        int omsCount = 0;
        int proPlusCount = 0;
        ClientConnection clnt = null;
        for (int i = 0; i < this.clients.size(); i++) {
            clnt = (ClientConnection) this.clients.get(i);
            if (clnt.getClientType() == 1 || clnt.getClientType() == 30) {
                twCount++;
            } else if (clnt.getClientType() == 8) {
                scmCount++;
            } else if (clnt.getClientType() == 16) {
                mubashernetCount++;
            } else if (clnt.getClientType() == 25) {
                omsCount++;
            } else if (clnt.getClientType() == 18) {
                proPlusCount++;
            } else {
                others++;
            }
        }

        conectedUsersReport.append("\nConnected Users");
        conectedUsersReport.append("\n\t").append("TW                    : ").append(twCount);
        conectedUsersReport.append("\n\t").append("SCM                   : ").append(scmCount);
        conectedUsersReport.append("\n\t").append("Pelrivo Net          : ").append(mubashernetCount);
        conectedUsersReport.append("\n\t").append("OMS Dealer Clients    : ").append(omsCount);
        conectedUsersReport.append("\n\t").append("Pro Plus              : ").append(proPlusCount);
        conectedUsersReport.append("\n\t").append("Others                : ").append(others);
        if (printDesired) {
            System.out.println(conectedUsersReport.toString());
        }
        return conectedUsersReport.toString();
    }
}
