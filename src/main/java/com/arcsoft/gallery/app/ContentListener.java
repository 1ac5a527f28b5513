package com.arcsoft.gallery.app;

/**
 * Listener a folder holds for changes of its content.
 */
public interface ContentListener {
}
