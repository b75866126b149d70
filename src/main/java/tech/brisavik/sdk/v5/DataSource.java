/*
 * Holds the result of a data request: exactly one payload (text, bytes or a file) together with
 * the status code and location it came with, or an error in place of all of them. Callers read the
 * payload back through the getter that matches the constructor they used.
 */
package tech.brisavik.sdk.v5;

import java.io.File;

import unnamed.PcError;

class DataSource {

    private File file;
    private String location;

    private byte[] bytes;
    private String text;

    private int statusCode;

    private PcError error;

    /**
     * Each payload constructor fills in one payload field and leaves the other two null, so a
     * reader must check which getter returns non-null.
     */
    protected DataSource(String text, int statusCode, String location){
        this.location = location;
        this.statusCode = statusCode;
        this.text = text;
    }

    protected DataSource(byte[] bytes, int statusCode, String location){
        this.location = location;
        this.statusCode = statusCode;
        this.bytes = bytes;
    }

    protected DataSource(File file, int statusCode, String location){
        this.location = location;
        this.statusCode = statusCode;
        this.file = file;
    }

    /**
     * An error source carries no status code or location, so getStatusCode returns 0 and getLocation returns
     * null.
     */
    protected DataSource(PcError error) {
        this.error = error;
    }

    protected byte[] getBytes() {
        return bytes;
    }

    public PcError getError() {
        return error;
    }

    protected File getFile() {
        return file;
    }

    protected String getLocation() {
        return location;
    }

    protected String getText() {
        return text;
    }

    protected int getStatusCode(){
        return statusCode;
    }

}
