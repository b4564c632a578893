/*
 * Marks a menu entry as either a section header or not.
 */
package com.torteren.menu;

public interface Item {
    public boolean isSection();
}
