package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * The server's ClientListener. Frames that can go no further are logged, file parts that reached
 * their last hop are joined and sent to the remote console client named as their host, and a
 * route (console CONNECT host:port) passes each line of the other server to the remote client.
 */
public class DataStoreImpl implements ClientListener {
    private Hashtable<String, byte[][]> parts = new Hashtable<String, byte[][]>();
    private RemoteClientHandler remote = null;

    public void onMessage(MessageFrame frame) {
        LogManager.logClient("<DataStore> Frame received : " + frame.serialize());
    }

    public void onReply(MessageFrame frame) {
        LogManager.logClient("<DataStore> Frame not delivered, no retries left : " + frame.serialize());
    }

    public void onText(String text) {
        if (remote != null && remote.connected) {
            remote.enqueue(text);
        } else {
            LogManager.logClient("<DataStore> " + text);
        }
    }

    public void onNotice(MessageFrame frame) {
        LogManager.logClient("<DataStore> Notice : " + frame.serialize());
    }

    public void onRoute(RemoteClientHandler remote, String[] fields) {
        final Socket socket;
        try {
            socket = new Socket(fields[0].trim(), Integer.parseInt(fields[1].trim()));
        } catch (Exception e) {
            remote.enqueue("<DataStore> Cannot connect to " + String.join(":", fields) + " : " + e.toString());
            return;
        }
        this.remote = remote;
        remote.enqueue("<DataStore> Connected to " + socket.getInetAddress() + ":" + socket.getPort());
        Thread reader = new Thread("<DataStore> Route " + socket.getInetAddress()) {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String line = null;
                    while ((line = in.readLine()) != null) {
                        onText(line);
                    }
                    socket.close();
                } catch (Exception e) {
                    LogManager.logClient("<DataStore> Route closed : " + e.toString());
                }
            }
        };
        reader.start();
    }

    public synchronized void onStatus(ChunkInfo chunk) {
        try {
            // the header (file name, request id, part, depth, host, parts, file size) is read from the wire form
            byte[] frame = chunk.toBytes();
            int headerLength = ByteConverter.bytesToInt(frame, 1, 4);
            int dataLength = ByteConverter.bytesToInt(frame, 5, 4);
            String[] header = new String(frame, 9, headerLength).split(ProtocolConstants.FIELD_SEPARATOR);
            String key = header[4] + ProtocolConstants.FIELD_SEPARATOR + header[0] + ProtocolConstants.FIELD_SEPARATOR + header[1];
            byte[][] received = parts.get(key);
            if (received == null) {
                received = new byte[Integer.parseInt(header[5])][];
                parts.put(key, received);
            }
            received[Integer.parseInt(header[2])] = Arrays.copyOfRange(frame, 9 + headerLength, 9 + headerLength + dataLength);
            ByteArrayOutputStream data = new ByteArrayOutputStream(Integer.parseInt(header[6]));
            for (int i = 0; i < received.length; i++) {
                if (received[i] == null) {
                    return;
                }
                data.write(received[i]);
            }
            parts.remove(key);
            RemoteConsoleListener.getInstance().sendZipFile(header[4], data.toByteArray());
        } catch (Exception e) {
            LogManager.logClient("<DataStore> Error at file part : " + e.toString());
        }
    }
}
