package com.neva;

/**
 * Stand-in for the COM bridge (com.neva) on Linux: the EXCEPINFO filled by a failed Invoke.
 */
public class COMExcepInfo {

    private String description;

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }
}
