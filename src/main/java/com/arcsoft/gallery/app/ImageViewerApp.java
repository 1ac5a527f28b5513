package com.arcsoft.gallery.app;

import android.app.Application;

/**
 * The viewer's application class, which the app's ExitApplication extends.
 */
public class ImageViewerApp extends Application {
}
