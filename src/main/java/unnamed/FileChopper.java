package unnamed;

/**
 * All state is static and shared between calls, so only one chop or glue may run at a time.
 * Each chop clears chunkCount, so the count comes from the 8192 or 1024 set by the caller.
 */
public final class FileChopper {
    /**
     * The base name of the file to be chopped or glued.
     */
    public static String inputPath;
    /**
     * The name or relative path of the control file which contains information for gluing.
     */
    public static String controlFileName;
    /**
     * Number of chunks into which file is to be/has been chopped.
     */
    public static int chunkCount;
    /**
     * The chunksize which is tried to use whilst chopping the file.
     */
    public static long chunkSize;
    /**
     * The actual filesize of the input file.
     */
    public static long fileSize;
    /**
     * Static class access to the File object to provide ease of use.
     */
    public static java.io.File file;
    public static String invalidSizeMessage = "Invalid size or number." ;

    /**
     * Chops with a chunk size of 8192 bytes, or glues.
     *
     * @param command     Valid: "chop" (for chopping file)or "glue" (for gluing chunks back together).
     * @param sendingPath The path of the file to be chopped ("file location").
     * @return -1 on problem while chopping, number of chunks on success.
     */
    public static int chopOrGlue(String command, String sendingPath) {
        int result = -1;
        // These are set before checkInputFile, which derives the chunk count from the size while
        // chunkCount is 0.
        chunkSize = 8192;
        chunkCount = 0;
        inputPath = sendingPath;
        try {
            if (command.equalsIgnoreCase("chop")) {
                if (checkInputFile()) {
                    // The control file is written after checkInputFile so it holds the computed
                    // count and size.
                    writeControl();
                    result = writeZipChunks();
                }
            } else if (command.equalsIgnoreCase("glue")) {
                if (checkControlFile()) {
                    readControl();
                    glueChunks();
                }
            }
        } catch (java.io.IOException iox) {
            System.out.println("\nError: " + iox);
        }
        // Only a chop sets result, so a glue always returns -1 even when it succeeds; I/O errors
        // are printed and also give -1.
        return result;
    }

    /**
     * Chops with a chunk size of 1024 bytes, or glues.
     *
     * @param command     Valid: "chop" (for chopping file)or "glue" (for gluing chunks back together).
     * @param sendingPath The path of the file to be chopped ("file location").
     * @return -1 on problem while chopping, number of chunks on success.
     */
    public static int chopOrGlueSmall(String command, String sendingPath) {
        int result = -1;
        chunkSize = 1024;
        chunkCount = 0;
        inputPath = sendingPath;
        try {
            if (command.equalsIgnoreCase("chop")) {
                if (checkInputFile()) {
                    writeControl();
                    result = writeZipChunksAlt();
                }
            } else if (command.equalsIgnoreCase("glue")) {
                if (checkControlFile()) {
                    readControl();
                    glueChunks();
                }
            }
        } catch (java.io.IOException iox) {
            System.out.println("\nError: " + iox);
        }
        return result;
    }
    /**
     * Reads the control file contents.
     */
    private static boolean readControl() throws java.io.IOException {
        // The control file has a fixed name in the working directory. Fields are read in the order
        // writeControl writes them: UTF path, int count, long chunk size, long file size.
        java.io.DataInputStream dataIn = new java.io.DataInputStream(new java.io.FileInputStream("chop.control"));


        try {
        inputPath = dataIn.readUTF();
        chunkCount = dataIn.readInt();
        chunkSize = dataIn.readLong();
        fileSize = dataIn.readLong();
        } finally {
        dataIn.close();
        }
        return true;
    }

    /**
     * The actual gluing.
     */
    private static boolean glueChunks() throws java.io.IOException {
        // Every chunk is checked before the output at the stored path is opened and truncated.
        // Chunks are read as raw files named <path>.1 to <path>.N.
        for (int i = 0; i < chunkCount; i++) {
            java.io.File chunkFile = new java.io.File(inputPath + "." + (i + 1));
            if (!(chunkFile.exists() && chunkFile.canRead()))
                throw new java.io.FileNotFoundException(chunkFile.getPath());
        }
        java.io.BufferedOutputStream bufOut = new java.io.BufferedOutputStream(new java.io.FileOutputStream(inputPath));
        try {

        byte[] buffer = new byte[4096];
        // read chunkSize bytes at a time and write them to output
        String chunkname;
        long readTotal;
        int numRead;
        long readsize;
        java.io.BufferedInputStream bufIn;

        System.out.println("Glued file: " + inputPath);
        System.out.println("File size: " + fileSize + " bytes");
        System.out.println("Number of chunks: " + chunkCount);
        System.out.println("Size of each chunk: " + chunkSize);
        for (int i = 0; i < chunkCount; i++) {
            chunkname = inputPath + "." + (i + 1);

            bufIn = new java.io.BufferedInputStream(new java.io.FileInputStream(chunkname));
            try {

            System.out.print(".");

            readTotal = 0;
            // Copies at most chunkSize bytes per chunk, in reads of up to 4096; a chunk that ends
            // early stops at -1 and the next chunk follows directly.
            while (readTotal < chunkSize) {

                if (chunkSize - readTotal > buffer.length)
                    readsize = buffer.length;
                else
                    readsize = chunkSize - readTotal;

                // readsize never exceeds 4096 here, so the int cast keeps its value.
                numRead = bufIn.read(buffer, 0, (int) (readsize));
                if (-1 == numRead)
                    break;
                if (0 != numRead)
                    bufOut.write(buffer, 0, numRead); // can't write more than actually read...
                readTotal = readTotal + numRead;
            }
            } finally {
                bufIn.close();
            }
        }
        } finally {
        // flush and close streams
        bufOut.close();
        }
        System.out.println("\nDone.");
        return true;
    }

    /**
     * Checks whether the control file exits and can be used.
     *
     * @return true if successful, false if error.
     */
    private static boolean checkControlFile() {
        controlFileName = "chop.control";
        file = new java.io.File(controlFileName);
        if (!(file.exists() && file.canRead())) {
            System.out.println("Error accessing control file " + controlFileName);
            return false; // error, cannot access control file
        }
        return true;
    }

    private static void printGlueUsage() {
        System.out.println("FileManager glue [control file name]");
    }

    /**
     * Name of the zip file for chunk i, built from the input file name without a trailing ".txt".
     */
    private static String chunkEntryName(int i) {
        return new java.io.File(inputPath).getName().replaceAll("\\.txt$", "").trim() + "-" + (i + 1) + ".zip";
    }

    /**
     * Writes the file.control so that gluing activity can be performed.
     */
    private static boolean writeControl() throws java.io.IOException {
        java.io.DataOutputStream dataOut = new java.io.DataOutputStream(new java.io.FileOutputStream("chop.control"));

        try {
        dataOut.writeUTF(inputPath);
        dataOut.writeInt(chunkCount);
        dataOut.writeLong(chunkSize);
        dataOut.writeLong(fileSize);
        } finally {
        dataOut.close();
        }
        return true;
    }

    /**
     * Reads the file and writes each chunk of the required size into its own zip file.
     *
     * @return the number of Chunks that the file was chopped into.
     */
    private static int writeZipChunks() throws java.io.IOException {
        java.io.BufferedInputStream bufIn = new java.io.BufferedInputStream(new java.io.FileInputStream(file));
        try {

        byte[] buffer = new byte[4096];
        // read chunkSize bytes at a time and write them to output
        java.io.BufferedOutputStream bufOut;
        java.util.zip.ZipOutputStream outZip;
        String chunkname;
        String entryname;
        long readTotal;
        int numRead;
        long readsize;
        for (int i = 0; i < chunkCount; i++) {
            // Only a trailing ".txt" is dropped from the file name, so "dir/app.txt" gives entry
            // "app-1.zip" in ./logs/app-1.zip.
            entryname = chunkEntryName(i);
            chunkname =  "./logs" + "/" + entryname;
            // open chunk file and zip stream
            bufOut = new java.io.BufferedOutputStream(new java.io.FileOutputStream(chunkname, false));
            outZip = new java.util.zip.ZipOutputStream(bufOut);
            try {
            outZip.setLevel(java.util.zip.Deflater.BEST_COMPRESSION);
            outZip.setMethod(java.util.zip.ZipOutputStream.DEFLATED);
            // create new zip entry
            java.util.zip.ZipEntry inEntry = new java.util.zip.ZipEntry(entryname);
            // set the entry to the stream
            outZip.putNextEntry(inEntry);
            // feedback for user
            System.out.print(".");

            // write up to chunksize bytes
            readTotal = 0;
            // Each zip holds one entry of at most chunkSize uncompressed bytes; the last is
            // shorter when the file runs out.
            while (readTotal < chunkSize) {
                // determine maximum size of read to prevent chunks being too big
                if (chunkSize - readTotal > buffer.length)
                    readsize = buffer.length;
                else
                    readsize = chunkSize - readTotal;
                numRead = bufIn.read(buffer, 0, (int) (readsize));
                if (-1 == numRead)
                    break;
                if (0 != numRead)
                    outZip.write(buffer, 0, numRead); // can't write more than actually read...
                readTotal = readTotal + numRead;
            }
            } finally {
                // finish the zip and close the stream for that chunk
                outZip.close();
            }
        }
        } finally {
        // we're finishes with the file to be chopped
        bufIn.close();
        }
        // finished writing chunks -> finished
        System.out.println("\nDone.");
        // Returns the computed count even if the input ended before the last chunk.
        return chunkCount;
    }

    /**
     * Same as writeZipChunks; the smaller chunks come only from chopOrGlueSmall setting chunkSize
     * to 1024 first.
     */
    private static int writeZipChunksAlt() throws java.io.IOException {
        java.io.BufferedInputStream bufIn = new java.io.BufferedInputStream(new java.io.FileInputStream(file));
        try {

        byte[] buffer = new byte[4096];
        // read chunkSize bytes at a time and write them to output
        java.io.BufferedOutputStream bufOut;
        java.util.zip.ZipOutputStream outZip;
        String chunkname;
        String entryname;
        long readTotal;
        int numRead;
        long readsize;
        for (int i = 0; i < chunkCount; i++) {
            entryname = chunkEntryName(i);
            chunkname =  "./logs" + "/" + entryname;
            // open chunk file and zip stream
            bufOut = new java.io.BufferedOutputStream(new java.io.FileOutputStream(chunkname, false));
            outZip = new java.util.zip.ZipOutputStream(bufOut);
            try {
            outZip.setLevel(java.util.zip.Deflater.BEST_COMPRESSION);
            outZip.setMethod(java.util.zip.ZipOutputStream.DEFLATED);
            // create new zip entry
            java.util.zip.ZipEntry inEntry = new java.util.zip.ZipEntry(entryname);
            // set the entry to the stream
            outZip.putNextEntry(inEntry);
            // feedback for user
            System.out.print(".");

            // write up to chunksize bytes
            readTotal = 0;
            while (readTotal < chunkSize) {
                // determine maximum size of read to prevent chunks being too big
                if (chunkSize - readTotal > buffer.length)
                    readsize = buffer.length;
                else
                    readsize = chunkSize - readTotal;
                numRead = bufIn.read(buffer, 0, (int) (readsize));
                if (-1 == numRead)
                    break;
                if (0 != numRead)
                    outZip.write(buffer, 0, numRead); // can't write more than actually read...
                readTotal = readTotal + numRead;
            }
            } finally {
                // finish the zip and close the stream for that chunk
                outZip.close();
            }
        }
        } finally {
        // we're finishes with the file to be chopped
        bufIn.close();
        }
        // finished writing chunks -> finished
        System.out.println("\nDone.");
        return chunkCount;
    }

    /**
     * Checks whether the file selected for chopping exists and can be used.
     * Checks whether the entered size or number of chunks is valid.
     *
     * @return true if successful, false if error.
     */
    private static boolean checkInputFile() {
        file = new java.io.File(inputPath);
        if (!(file.exists() && file.canRead())) {
            System.out.println("Error accessing file " + inputPath);
            return false; // error, cannot access file
        }

        fileSize = file.length();
        System.out.println("File size: " + fileSize + " bytes");
        // An empty file is refused, so chunkCount is never derived from a zero size.
        if (0 >= fileSize) {
            System.out.println("No need to chop!");
            return false; // error, file too small
        }
        // Rounds up: 20000 bytes at 8192 gives 2, and 2*8192 = 16384 < 20000 makes it 3 chunks of
        // 8192, 8192 and 3616.
        if (0 == chunkCount) { // size of chunks supplied, number of chunks calculated
            chunkCount = (int) (fileSize / chunkSize);
            if (chunkCount * chunkSize < fileSize)
                chunkCount++;
            System.out.println("Number of chunks: " + chunkCount);
        } else { // number of chunks supplied, size of chunks calculated
            // Also rounds up: 20000 bytes in 3 chunks gives 6666, and 3*6666 = 19998 < 20000 makes
            // it 6667, so the last chunk holds 6666.
            chunkSize = fileSize / chunkCount;
            if (chunkCount * chunkSize < fileSize)
                chunkSize++;
            System.out.println("Chunk size: " + chunkSize);
        }
        return true;
    }

    private static void printChopUsage() {
        System.out.println("FileManager chop <" + "file name> <-nNumber_of_chunks | -sChunk_size(bytes)>");
    }
}
