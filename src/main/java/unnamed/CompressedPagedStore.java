package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stores encoded records in fixed-size pages and keeps a ZIP-compressed copy of each page.
 */
public class CompressedPagedStore implements Serializable {

	private static final long serialVersionUID = 751362480031L;
	
	private String storeKey;

	public ArrayList pages;
	
	public ArrayList pageCounts;
	
	public ArrayList compressedPages;
		
	private int count = 0;
	
	public int pageSize = 5000;
	
	private boolean enabled = true;
	
	public CompressedPagedStore(String storeKey, boolean enabled) {
		
		this.enabled = enabled;
		this.storeKey = storeKey;
		this.pages = new ArrayList();
		this.pageCounts = new ArrayList();
		this.compressedPages = new ArrayList();
		this.count = 0;
	}
	
	public void clear() {
		
		count = 0;
		pages.clear();
		pageCounts.clear();
		compressedPages.clear();
	}
	
	public void putItem(int stamp, String record) {
		
		if (!enabled || ServerConfig.throttlingEnabled) {
			return;
		}
		
		try {
		
			// calculate segment positions
			int sample = stamp - 1;
			// Stamps are 1-based: stamp 1 maps to row 0 of page 0, stamp 5001 to row 0 of page 1
			// with the default page size.
			int rowOffset = sample % pageSize;
			int pageOffset = (sample - rowOffset) / pageSize;
			
			byte[][] pageSlices = null;
			
			if (pageOffset > (pages.size() - 1)) {
				int pos = pages.size();
				while (pos <= pageOffset) {
					pages.add(pos, allocatePage());
					// PageCounts grows together with pages so both lists share the same index.
					pageCounts.add(pos, new Integer(0));
					pos++;
				}
			}
			
			pageSlices = (byte[][]) pages.get(pageOffset);

			// Only an empty slot raises the counts; overwriting a stamp keeps them unchanged.
			if (pageSlices[rowOffset] == null) {
				
	            // update state
	            int currentPage = ((Integer) pageCounts.get(pageOffset)).intValue();
	            currentPage++;
	            pageCounts.set(pageOffset, new Integer(currentPage));
	            count++;
			}
			
			pageSlices[rowOffset] = (record + "\u001e").getBytes();
			pages.set(pageOffset, pageSlices);
		} catch (Exception e) {
		}
	}
	
	private final byte[][] allocatePage() {
		
		byte[][] _ref = new byte[pageSize][];
		
		for (int i = 0; i < pageSize; i++) {
			_ref[i] = null;
		}
		
		return _ref;
	}
	
	private final void storeCompressed(int index, byte[] content, int limit) {
		
		try {
			
			// Gaps are filled with null so that set() at index cannot go out of range.
			if (index > (compressedPages.size() - 1)) {
				int pos = compressedPages.size();
				while (pos <= index) {
					compressedPages.add(pos, null);
					pos++;
				}
			}
			
			compressedPages.set(index, content);
			
			// a full page is marked done and its slices are dropped
			if (limit == pageSize){
	            // A count of pageSize + 1 marks the page as done, so drainCompressed never
	            // compresses it again; its slices are then swapped for a one-byte placeholder.
	            pageCounts.set(index, new Integer(limit + 1));
	            pages.set(index, new byte[1][1]);
			}
		} catch (Exception e) {
		}
	}
	
	public ArrayList drainCompressed() {
		
		try {
			
			for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
				int length = ((Integer) pageCounts.get(pageIndex)).intValue();
				// Only pages not yet marked done are compressed again, so each call recompresses
				// every unfinished page.
				if (length <= pageSize) {
					compressPage((byte[][]) pages.get(pageIndex), pageIndex, length);
				}
			}
		}catch (Exception e) {
			
		}
		
		return compressedPages;
	}
	
	public ArrayList getCompressedPages() {
		
		return compressedPages;
	}	
	
	private final void compressPage(byte[][] page, int index, int limit) {
		
		byte[] content = null;
		ZipOutputStream zip = null;
		ByteArrayOutputStream out = null;
		
		try {
			int count = 0;
			int length = 0;
			long stamp = 0l;
			
			// ZIP the page's encoded records
			try {
				
				stamp = System.currentTimeMillis();
				out = new ByteArrayOutputStream();
				zip = new ZipOutputStream(out);
			
				// set the zipping configuration options
				zip.setLevel(Deflater.BEST_COMPRESSION);
				zip.setMethod(ZipOutputStream.DEFLATED);
				
				// open and prepare the ZIP entry for writing
				zip.putNextEntry(new ZipEntry("data"));
				
				for (int j = 0; j < page.length; j++) {
					if (page[j] != null) {
						
						length += page[j].length;
						count++;
        				
						zip.write(page[j]);
					}
				}
				
				// close the entry and finish the ZIP stream
				zip.closeEntry();
				zip.flush();
				zip.finish();
				
				content = out.toByteArray();
				// Count is the number of filled slots, so only a completely filled page reaches
				// pageSize and is retired.
				storeCompressed(index, content, count);
				
				zip.close();
				
				stamp = System.currentTimeMillis() - stamp;
			} catch (Exception e) {
				
			}
		} catch (Exception e) {
		} finally {
			content = null;
			zip = null;
			out = null;
	
		}
	}
}
