package com.pelrivo.regional.xremote.remote.fileData;

/**
 * A request to send a local file to a remote host in parts: the file's path, the id and hop depth
 * its parts carry, and the host that asked.
 */
public class FileDataRequest {

	private String name;
	private String path;
	private int maxParts;
	private int maxDepth;

	public FileDataRequest(String name, String path, int maxParts, int maxDepth) {
		this.name = name;
		this.path = path;
		this.maxParts = maxParts;
		this.maxDepth = maxDepth;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public int getMaxParts() {
		return maxParts;
	}

	public int getMaxDepth() {
		return maxDepth;
	}
}
