package com.pelrivo.regional.common;

/**
 * A file request waiting in FileRequestProcessor's queue: the name it is filed under (the
 * exchange) and the request line to send upstream.
 */
public class FileRequest {

    private String name = null;
    private String request = null;

    public FileRequest(String name, String request) {
        this.name = name;
        this.request = request;
    }

    public String getName() {
        return name;
    }

    public String getRequest() {
        return request;
    }
}
