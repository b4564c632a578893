package com.torteren.menu;

/**
 * Menu entry under a section: an id, the text shown and the group it belongs to.
 */
public class EntryItem implements Item {
    public final String id;
    public final String title;
    public final String group;

    public EntryItem(String id, String title, String group) {
        this.id = id;
        this.title = title;
        this.group = group;
    }

    @Override
    public boolean isSection() {
        return false;
    }
}
