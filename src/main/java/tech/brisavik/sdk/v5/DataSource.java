package tech.brisavik.sdk.v5;

import java.io.File;

import unnamed.PcError;

/**
 * Holds exactly one kind of content, chosen by the constructor: text, bytes, file or an error. The
 * unused getters return null.
 */
class DataSource {

    private File file;
    private String mimeType;

    private byte[] bytes;
    private String text;

    private int size;

    private PcError content;

    protected DataSource(String text, int size, String mimeType){
        this.mimeType = mimeType;
        this.size = size;
        this.text = text;
    }

    protected DataSource(byte[] bytes, int size, String mimeType){
        this.mimeType = mimeType;
        this.size = size;
        this.bytes = bytes;
    }

    protected DataSource(File file, int size, String mimeType){
        this.mimeType = mimeType;
        this.size = size;
        this.file = file;
    }

    /**
     * An error source carries no size or mime type, so getSize returns 0 and getMimeType returns
     * null.
     */
    protected DataSource(PcError content) {
        this.content = content;
    }

    protected byte[] getBytes() {
        return bytes;
    }

    public PcError getContent() {
        return content;
    }

    protected File getFile() {
        return file;
    }

    protected String getMimeType() {
        return mimeType;
    }

    protected String getText() {
        return text;
    }

    protected int getSize(){
        return size;
    }

}
