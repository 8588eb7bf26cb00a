/*
 * Read-only description of an attachment: its name, extension, size as text and an image flag, all
 * set once in the constructor and only read afterwards.
 */
package com.ixdevia.app.entity;

public class AttachmentModel {
    private String name;
    private String extension;
    private String size;
    private boolean isImage;

    public AttachmentModel(String name, String extension, String size, boolean isImage) {
        this.name = name;
        this.extension = extension;
        this.size = size;
        this.isImage = isImage;
    }

    public String getName() {
        return name;
    }

    public String getExtension() {
        return extension;
    }

    public String getSize() {
        return size;
    }

    public boolean isImage() {
        return isImage;
    }
}
