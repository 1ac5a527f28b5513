package com.arcsoft.gallery.common;

/**
 * The gallery classes' logging calls: the app's own Log.
 */
public class Log extends com.arcsoft.arcnote.Log {
}
