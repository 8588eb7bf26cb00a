/*
 * One entry of a side menu with an id, a dark and a light drawable resource, a title and a header
 * flag, all fixed at construction.
 */
package com.ixdevia.app.entity;

public class LeftMenuItem {
    private int drawableResourceLight;
    private int drawableResourceDark;
    private String title;
    /**
     * The only mutable field; it stays 0 until setCounter is called.
     */
    private int counter;
    private boolean isGroupHeader;

    private int id;
    /**
     * Note the argument order: the dark drawable comes before the light one.
     */
    public LeftMenuItem(int id, int drawableIdDark, int drawableIdLight, String title, boolean isGroupHeader){
        this.id=id;
        this.drawableResourceDark = drawableIdDark;
        this.drawableResourceLight = drawableIdLight;
        this.title = title;
        this.isGroupHeader = isGroupHeader;
    }

    public int getId() {
        return id;
    }

    public int getDrawableResourceDark() {
        return drawableResourceDark;
    }

    public int getDrawableResourceLight() {
        return drawableResourceLight;
    }

    public String getTitle() {
        return title;
    }

    public boolean isGroupHeader() {
        return isGroupHeader;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }
}
