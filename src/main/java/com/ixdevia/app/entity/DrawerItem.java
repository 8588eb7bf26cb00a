/*
 * Adapts drawer arguments to the LeftMenuItem constructor, which receives 0 first, then both
 * icons, the title and the header flag in that order.
 */
package com.ixdevia.app.entity;

/**
 * A drawer row: the left-menu row built from a title, its normal and selected icons, a state the
 * drawer does not read, and the header flag.
 */
public class DrawerItem extends LeftMenuItem {

    public DrawerItem(String title, int drawableIdDark, int drawableIdLight, int state, boolean isGroupHeader) {
        super(0, drawableIdDark, drawableIdLight, title, isGroupHeader);
    }
}
