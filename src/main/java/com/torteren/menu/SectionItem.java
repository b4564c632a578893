/*
 * Holds a fixed menu section header: a title, an int image value and a clickable flag, with
 * isSection always returning true.
 */
package com.torteren.menu;

public class SectionItem implements Item {
    private final String title;
    private final int imageId;
    /**
     * Public and final, so it is read directly and cannot change after construction.
     */
    public final boolean clickable;
    
    public SectionItem(String title, int img) {
        this.title = title;
        this.imageId = img;
        // The two-argument constructor always builds a header that is not clickable.
        this.clickable = false;
    }
    
    public SectionItem(String title, int img, boolean clickable) {
        this.title = title;
        this.imageId = img;
        this.clickable = clickable;
    }
    
    public String getTitle() {
        return title;
    }
    
    public int getImage() {
        return imageId;
    }
    
    @Override
    public boolean isSection() {
        return true;
    }
}
