package unnamed;

/**
 * One chunk of a file that travels between servers. On the wire it is 'R', the header length
 * and the data length (int32, big-endian), the header and the data. The header holds the file
 * name, request id, part number, hop count, sending host, number of parts and file size,
 * separated by FS. Each server that receives the chunk takes one from the hop count and passes
 * it on while some hops remain.
 */
public class ChunkInfo {

    private String fileName = null;
    private int requestId = 0;
    private int part = 0;
    private byte[] data = null;
    private int depth = 0;
    private String host = null;
    private int parts = 0;
    private int fileSize = 0;

    public ChunkInfo(int headerLength, int dataLength, byte[] bytes) {
        String[] fields = new String(bytes, 0, headerLength).split(ProtocolConstants.FIELD_SEPARATOR);
        fileName = fields[0];
        requestId = Integer.parseInt(fields[1]);
        part = Integer.parseInt(fields[2]);
        depth = Integer.parseInt(fields[3]);
        host = fields[4];
        parts = Integer.parseInt(fields[5]);
        fileSize = Integer.parseInt(fields[6]);
        data = new byte[dataLength];
        System.arraycopy(bytes, headerLength, data, 0, dataLength);
    }

    public ChunkInfo(String fileName, int requestId, int part, byte[] data, int depth, String host, int parts, int fileSize) {
        this.fileName = fileName;
        this.requestId = requestId;
        this.part = part;
        this.data = data;
        this.depth = depth;
        this.host = host;
        this.parts = parts;
        this.fileSize = fileSize;
    }

    public void decrementDepth() {
        depth--;
    }

    public int getDepth() {
        return depth;
    }

    public byte[] toBytes() {
        byte[] header = (fileName + ProtocolConstants.FIELD_SEPARATOR + requestId + ProtocolConstants.FIELD_SEPARATOR + part
                + ProtocolConstants.FIELD_SEPARATOR + depth + ProtocolConstants.FIELD_SEPARATOR + host
                + ProtocolConstants.FIELD_SEPARATOR + parts + ProtocolConstants.FIELD_SEPARATOR + fileSize).getBytes();
        byte[] bytes = new byte[9 + header.length + data.length];
        bytes[0] = (byte) 'R';
        System.arraycopy(ByteConverter.intToBytes(header.length), 0, bytes, 1, 4);
        System.arraycopy(ByteConverter.intToBytes(data.length), 0, bytes, 5, 4);
        System.arraycopy(header, 0, bytes, 9, header.length);
        System.arraycopy(data, 0, bytes, 9 + header.length, data.length);
        return bytes;
    }
}
