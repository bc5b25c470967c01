/*
 * Empty marker type stored on a Menu and on each of its items.
 */
package com.sina.sinareader.common.viewsupport.titlebar;

public interface MenuOwner {
}
