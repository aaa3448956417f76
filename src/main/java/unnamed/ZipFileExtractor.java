/*
 * Re-packs each entry of a zip file on disk into its own single-entry zip under baseDir/exchange,
 * or baseDir/exchange/fileName when a file name is given. The constructor starts the thread, and
 * run lowercases the names and calls extract. extract first tries to delete the target path. For
 * each entry it then deflates the bytes into a memory buffer and writes them to a file named after
 * the entry, with the extension changed to .zip. A failed entry is skipped, and a damaged archive
 * ends the loop.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipFileExtractor extends Thread
{
	public String	baseDir	= null;
	public String	exchange	= null;
	public String	fileName	= null;
	public File		zipFile	= null;
	public String	suffix	= null;

	public ZipFileExtractor(String fileDirectory, String exchange, String fileName, File zippedFile)
	{
		setName(this.getName()+"-FileExtarctor");
		setPriority(Thread.NORM_PRIORITY + 3);
		baseDir = fileDirectory;
		this.exchange = exchange;
		this.fileName = fileName;
		zipFile = zippedFile;
		start();
	}

	/**
	 * When suffix is set, the inner entry is named as the base name plus suffix; without it, the
	 * inner entry is named data.
	 */
	public ZipFileExtractor(String fileDirectory, String exchange, String fileName, File zippedFile, String suffix)
	{
		setName(this.getName()+"-FileExtarctor");
		setPriority(Thread.NORM_PRIORITY + 3);
		baseDir = fileDirectory;
		this.exchange = exchange;
		this.fileName = fileName;
		zipFile = zippedFile;
		this.suffix = suffix;
		start();
	}
	

	public void run()
	{
		// The class lock guards the shared counter, and the finally block decrements it even if
		// extract throws.
		synchronized (ThreadCounter.class)	{ ThreadCounter.count++; }
		try
		{
		String modifiedFileName = null;
		if (fileName != null)
		{
			modifiedFileName = fileName.toLowerCase();
		}
		else
		{
			modifiedFileName = fileName;
		}
		extract(baseDir.toLowerCase(), exchange, modifiedFileName, zipFile);
		}
		finally
		{
			synchronized (ThreadCounter.class)	{ ThreadCounter.count--; }
		}
	}

	private final void extract(String baseDir, String exchange, String fileName, File file)
	{
		
			if(file==null)	return;
			
			File ff = null;
			try
			{
				if (fileName == null)
				{
					ff = new File(baseDir + "/" + exchange.toLowerCase());
				}
				else
				{
					ff = new File(baseDir + "/" + exchange.toLowerCase() + "/" + fileName);
				}
				// File.delete removes only a file or an empty directory, and a false result is
				// ignored.
				ff.delete();		ff = null;
			}catch (Exception ex)	{		}
			
			ZipInputStream zin = null;
			ZipOutputStream zout = null;
			FileOutputStream extractedFileWriter = null;
			ByteArrayOutputStream bao = null; 
			byte[] buffer = new byte[1024];
			try	{
				zin = new ZipInputStream(new FileInputStream(file));
				ZipEntry entry;
				String fn = null;
				int bytesRead = -1;
				while (true)
				{
					try {
					entry = zin.getNextEntry();
					if (entry == null)	break;
					bao = new ByteArrayOutputStream(); 
					zout = new ZipOutputStream(bao);
					//deflate the file
					zout.setLevel(Deflater.BEST_COMPRESSION);
					zout.setMethod(Deflater.DEFLATED);

					// Only the last path component is kept, and everything from its first dot on
					// becomes .zip, e.g. dir/t1.csv.bak gives t1.zip; a name with no dot or a
					// leading dot (pos 0) is left as it is.
					fn = entry.getName();
					File tf = new File(fn);
					fn = tf.getName();
					int pos = fn.indexOf(".");
					if (pos > 0)
					{
						fn = fn.substring(0, pos) + ".zip";
					}
					if (suffix != null)
					{
						// pos still matches the shortened fn, so t1.csv with suffix .txt gives
						// t1.txt; with pos 0 the substring is empty and the entry is only the
						// suffix.
						zout.putNextEntry(new ZipEntry(new ZipEntry((pos >= 0 ? fn.substring(0, pos) : fn) + suffix)));
					}
					else
					{
						zout.putNextEntry(new ZipEntry("data"));
					}
					
					try
					{
						if (fileName == null)
						{
							extractedFileWriter = new FileOutputStream(baseDir + "/" + exchange.toLowerCase() + "/" + fn, false);
						}
						else
						{
							extractedFileWriter = new FileOutputStream(baseDir + "/" + exchange.toLowerCase() + "/" + fileName
									+ "/" + fn, false);
						}
					}catch (Exception ex)
					{
						// The open fails when directories are missing, so each level is created
						// and the open is retried once; if that also fails, the writer stays null
						// and the write below throws, which skips this entry.
						try	{
							try
							{
								new File(baseDir).mkdirs();
							} catch (Exception ex0)
							{
							}
							try
							{
								new File(baseDir + "/" + exchange.toLowerCase()).mkdirs();
							} catch (Exception ex0)
							{
							}
							if (fileName != null)
							{
								try
								{
									new File(baseDir + "/" + exchange.toLowerCase() + "/" + fileName).mkdirs();
								} catch (Exception ex0)
								{
								}
							}
							if (fileName == null)
							{
								extractedFileWriter = new FileOutputStream(baseDir + "/" + exchange.toLowerCase() + "/" + fn,
										false);
							}
							else
							{
								extractedFileWriter = new FileOutputStream(baseDir + "/" + exchange.toLowerCase() + "/"
										+ fileName + "/" + fn, false);
							}
						}catch (Exception ex1)	{extractedFileWriter = null;}
					}

					while ((bytesRead = zin.read(buffer)) != -1)
					{
						zout.write(buffer, 0, bytesRead);
					}
					// finish writes the central directory into bao, so toByteArray yields a
					// complete single-entry zip.
					zout.closeEntry();
					zout.flush();
					zout.finish();
					zin.closeEntry();

					buffer = bao.toByteArray();
					zout.close();
					extractedFileWriter.write(buffer);
					extractedFileWriter.close();
					
					extractedFileWriter=null;
					bao = null;
					zout=null;
					
				}catch (java.io.EOFException | java.util.zip.ZipException ex)
				{
					// The archive itself is damaged, so no further entry can be read.
					break;
				}catch (Exception ex)	{		}	
				finally
				{
					if (extractedFileWriter != null)
					{
						try	{ extractedFileWriter.close(); } catch (Exception ex)	{		}
						extractedFileWriter = null;
						// the entry failed after its file was opened, so the empty file goes too
						new File(baseDir + "/" + exchange.toLowerCase() + "/" + (fileName == null ? "" : fileName + "/") + fn).delete();
					}
				}
				// A failed entry does not stop the remaining ones, unless the archive is damaged.
				pause(10);
			}
			// Reached once the loop ends on a null entry or a damaged archive; a failure to open
			// the input goes straight to the outer catch.
			zin.close();		zin=null;		buffer = null;			file=null;
		}catch (Exception ex)	{		}
		zout=null;				file=null;		buffer = null;
		bao = null;
		extractedFileWriter=null;		
	}

	private final void pause(long time)
	{
		try
		{
			Thread.sleep(time);
		} catch (InterruptedException ex)	{		}
	}

}
