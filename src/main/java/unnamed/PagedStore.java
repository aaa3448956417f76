package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stores trade records in fixed-size pages indexed by stamp.
 */
public class PagedStore implements Serializable {

	private static final long serialVersionUID = 751362480032L;
	
	public ArrayList pages;
	
	public int pageSize = 5000;
	
	private String sessionKey = null;
	
	private int count = 0;
	
	private boolean enabled = true;
	
	public PagedStore(String sessionKey, boolean enabled) {
		
		this.enabled = enabled;
		this.pages = new ArrayList();
		this.sessionKey = sessionKey;
		this.count = 0;
	}
	
	public void clear() {
		
		count = 0;
		pages.clear();
	}
	
	public void putItem(int stamp, TradeRecord record) {
		
		if (!enabled) {
			return;
		}
		
		try {
		
			// calculate segment positions
			int sample = stamp - 1;
			int rowOffset = sample % pageSize;
			int pageOffset = (sample - rowOffset) / pageSize;
			
			TradeRecord[] ref = null;
			
			if (pageOffset > (pages.size() - 1)) {
				int pos = pages.size();
				while (pos <= pageOffset) {
					pages.add(pos, allocatePage());
					pos++;
				}
			}
			
			ref = (TradeRecord[]) pages.get(pageOffset);

			if (ref[rowOffset] == null) {
				count++;
			}
			
			ref[rowOffset] = record;
			pages.set(pageOffset, ref);
		} catch (Exception e) {
		}
	}
	
	private final TradeRecord[] allocatePage() {
		
		TradeRecord[] _ref = new TradeRecord[pageSize];
		
		for (int i = 0; i < pageSize; i++) {
			_ref[i] = null;
		}
		
		return _ref;
	}
	
	public void publishAll() {
		
		Object[] refs = pages.toArray();
		TradeRecord[] ref = null;
		
		int count = 0;
		String key = null;
		
		for (int i = 0; i < refs.length; i++) { 
			ref = (TradeRecord[]) refs[i];
				
			if (ref == null) {
				continue;
			}
			
			for (int j = 0; j < ref.length; j++) {
				if (ref[j] != null) {
					key = ref[j].encodeWithDelta(2, null, ServerConfig.includeKeyFields);
					BucketRegistry.getPrimaryBucket().add(new CodeLabel(1, key));
					ClientRequestHandler.errorCount++;
					count++;
				}
			}
		}
		
		refs = null;
		ref = null;
		key = null;
	}
	
	public int getCount() {
		
		return count;
	}
	
	public byte[] buildZip(String typeFilter) {
		
		int type = Integer.parseInt(typeFilter);

		Object[] refs = null;
		TradeRecord[] ref = null;
		ByteArrayOutputStream output = null;
		ZipOutputStream zipper = null;
		byte[] zippedBytes = null;
		int count = 0;
		int bytes = 0;
		
		// start time of the compression
		long stamp = 0l;
		
		// encode and ZIP the matching trade records
		try {
			
			stamp = System.currentTimeMillis();
			output = new ByteArrayOutputStream();
			zipper = new ZipOutputStream(output);
		
			// set the zipping configuration options
			zipper.setLevel(Deflater.BEST_COMPRESSION);
			zipper.setMethod(ZipOutputStream.DEFLATED);
			
			// open and prepare the ZIP entry for writing
			zipper.putNextEntry(new ZipEntry("data"));
			
			refs = pages.toArray();
			
			for (int i = 0; i < refs.length; i++) { 
				ref = (TradeRecord[]) refs[i];
					
				if (ref == null) {
					continue;
				}
				
				for (int j = 0; j < ref.length; j++) {
					if (ref[j] != null && ref[j].typeCode >= type) {
						
						String record = ref[j].encodeWithDelta(2, null, ServerConfig.includeKeyFields);
						
						if (record != null) {
							count++;
							bytes += record.length();
							zipper.write((record + "\u001e").getBytes());
						}
					}
				}
			}
			
			StringBuffer controlHeader = new StringBuffer();
			
			controlHeader.append(Short.valueOf((short) 47));
			controlHeader.append("\u0002");
			controlHeader.append(this.sessionKey);
			controlHeader.append("\u001e");
			
			zipper.write(controlHeader.toString().getBytes());
			
			// close the entry and finish the ZIP stream
			zipper.closeEntry();
			zipper.flush();
			zipper.finish();
			
			zippedBytes = output.toByteArray();
			zipper.close();
			
			// elapsed compression time
			stamp = System.currentTimeMillis() - stamp;
		} catch (Exception e) {
			zippedBytes = null;
		} finally {
			refs = null;
			ref = null;
			output = null;
			zipper = null;
		}
		
		return zippedBytes;
	}
}
