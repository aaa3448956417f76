/*
 * Packs written bytes into self-contained deflate blocks on the wrapped stream. Bytes collect in
 * inputBuffer until it fills or a write, flush or close forces a block out through flushBlock.
 * Each block is deflated on its own, because the deflater is reset after every block. When
 * deflating does not shrink the data, the raw bytes are stored instead.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

public class CompressingOutputStream
extends FilterOutputStream
{
	private byte[] inputBuffer=null;
	private byte[] compressedBuffer=null;
	private short bufferedCount=0;
	private Deflater deflater=null;
	
	
	public CompressingOutputStream(OutputStream cliOutputStream,int cliCapacity) throws IOException
	{
		// Uses level 9 and strategy 0, and the deflater writes the zlib wrapper because nowrap is
		// false.
		this(cliOutputStream,cliCapacity,9,0);
	}

	
	public CompressingOutputStream(OutputStream cliOutputStream,int cliCapacity,int cliLevel,int cliStrategy) throws IOException
	{
		super(cliOutputStream);
		inputBuffer=new byte[cliCapacity];
		// The 64 extra bytes give room for deflate output that comes out larger than its input on
		// data that does not compress.
		compressedBuffer=new byte[cliCapacity+64];
		deflater=new Deflater(cliLevel,false);
		deflater.setStrategy(cliStrategy);
	}
	
	
	// Writes the buffered bytes as one block: a 2-byte compressed length (0 when stored raw), a 2-byte raw length, then the data.
	public void flushBlock() throws IOException
	{
		if(bufferedCount>0)
		{
			short compressedCount=0;
			deflater.setInput(inputBuffer,0,bufferedCount);
			deflater.finish();
			compressedCount=(short)deflater.deflate(compressedBuffer);
			boolean virtualCompression=bufferedCount>compressedCount;
			if(ServerConfig.printCompressionStats)
			{
				System.out.println("========================================");
				System.out.println("Actual size in bytes : "+bufferedCount);
				System.out.println("Compressed size in bytes : "+compressedCount);
				System.out.println("Compression : "+virtualCompression);
				if(virtualCompression)
				{
					// For example, 1000 raw bytes compressed to 250 give 100-25 = 75%.
					double ratio=100-((double)compressedCount/(double)bufferedCount)*100;
					System.out.println("Ratio : "+Math.abs(ratio)+"%");
				}
				System.out.println("========================================");
				System.out.println("");
			}
			if(virtualCompression)
			{
				out.write(compressedCount>>8&255);
				out.write(compressedCount&255);
				out.write(bufferedCount>>8&255);
				out.write(bufferedCount>>0&255);
				out.write(compressedBuffer,0,compressedCount);
			}else
			{
				out.write(0);
				out.write(0);
				out.write(bufferedCount>>8&255);
				out.write(bufferedCount>>0&255);
				out.write(inputBuffer,0,bufferedCount);
			}
			bufferedCount=0;
			// reset follows finish so that the next block starts a fresh stream.
			deflater.reset();
		}
	}
	
	
	/**
	 * Flushes only the wrapped stream and leaves buffered bytes pending. Exceptions are printed
	 * rather than thrown.
	 */
	public void flushStream()
	{
		try
		{
			out.flush();
		}catch(Exception e)
		{
			System.out.println(e);
		}
	}
	
	
	@Override public void write(int data) throws IOException
	{
		inputBuffer[bufferedCount++]=(byte)data;
		if(bufferedCount==inputBuffer.length) this.flushBlock();
	}
	
	
	@Override public void write(byte[] data,int off,int len) throws IOException
	{
		while(bufferedCount+len>inputBuffer.length)
		{
			int remaining=inputBuffer.length-bufferedCount;
			System.arraycopy(data,off,inputBuffer,bufferedCount,remaining);
			bufferedCount+=remaining;
			this.flushBlock();
			off+=remaining;
			len-=remaining;
		}
		System.arraycopy(data,off,inputBuffer,bufferedCount,len);
		bufferedCount+=len;
		this.flushBlock();
	}
	
	
	@Override public void write(byte[] data) throws IOException
	{
		this.write(data,0,data.length);
	}
	
	
	@Override public void flush() throws IOException
	{
		this.flushBlock();
		out.flush();
	}
	
	
	@Override public void close() throws IOException
	{
		// The last block must be written before end releases the deflater.
		this.flushBlock();
		deflater.end();
		out.close();
	}
	
}
