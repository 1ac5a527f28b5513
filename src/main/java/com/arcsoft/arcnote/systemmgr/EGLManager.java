/*
 * Wraps EGL10 setup for drawing into a SurfaceHolder: initEGL opens the default display, picks a
 * config and creates a context, resumeEGL creates a window surface and makes it current,
 * swapBuffers presents frames, suspendEGL drops the surface, and uninitEGL tears everything down.
 * The five fields are the shared state. initEGL must run before resumeEGL, and swapBuffers only
 * acts once a surface exists. Below SDK level 11 every method does nothing.
 */
package com.arcsoft.arcnote.systemmgr;

import android.os.Build;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLManager {
	
	private static final String TAG = "EGLManager "; 
	
	private EGL10 mEGL;
    private EGLDisplay mEGLDisplay;
    /**
     * A non-null value means a window surface currently exists; suspendEGL, resumeEGL and
     * swapBuffers all branch on it.
     */
    private EGLSurface mEGLSurface;
    private EGLContext mEGLContext;
    private EGLConfig  mEGLConfig;
	
	public EGLManager()
	{
		mEGL        = null;
		mEGLDisplay = null;
		mEGLSurface = null;
		mEGLContext = null;
		mEGLConfig  = null;
	}
	
	public void initEGL()
	{
		if (Build.VERSION.SDK_INT >= 11)
		{
			LogUtils.LOG(LogUtils.LOG_LEVEL_DBG, TAG + "initEGL <---");
			
			mEGL = (EGL10)  EGLContext.getEGL();
	    	mEGLDisplay = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
	    	
	    	// eglInitialize writes the major and minor EGL version into this array.
	    	int[] version = new int[2];
	    	mEGL.eglInitialize(mEGLDisplay, version);
	    	
	        int[] eglConfigAttr = {
	                EGL10.EGL_DEPTH_SIZE, 16,
	                EGL10.EGL_STENCIL_SIZE, 0,
	                EGL10.EGL_RENDERABLE_TYPE, 4,
	                EGL10.EGL_NONE
	            };
	        
	        EGLConfig[] configs = new EGLConfig[1];
	        int[] num_config = new int[1];
	        
	        // Asks for at most one config with a depth buffer of at least 16 bits and a stencil
	        // size of 0, then takes the first slot.
	        mEGL.eglChooseConfig(mEGLDisplay, eglConfigAttr, configs, 1, num_config);
	        mEGLConfig  = configs[0];
	        
	        // EGL_CONTEXT_CLIENT_VERSION 2
	        int contextAttr[] = {
	            	0x3098, 2,
	            	EGL10.EGL_NONE
	            };

	        // The context shares objects with no other context and is not made current here;
	        // resumeEGL binds it once a surface exists.
	        mEGLContext = mEGL.eglCreateContext(mEGLDisplay, mEGLConfig,
	    									 EGL10.EGL_NO_CONTEXT, contextAttr);
	        
	        LogUtils.LOG(LogUtils.LOG_LEVEL_DBG, TAG + "initEGL --->");
	        
		}
		
	}
	
	/**
	 * Frees the surface and context, then unbinds and terminates the display. The surface field is
	 * cleared; the other fields keep their old handles, so initEGL must run again before further use.
	 */
	public void uninitEGL()
	{
		if (Build.VERSION.SDK_INT >= 11)
		{
			LogUtils.LOG(LogUtils.LOG_LEVEL_DBG, TAG + "uninitEGL <---");

	        if (mEGLSurface != null)
	        {
	        	mEGL.eglDestroySurface(mEGLDisplay, mEGLSurface);
	        	mEGLSurface = null;
	        }
	        
	        if (mEGLContext != null)
	        {
	        	mEGL.eglDestroyContext(mEGLDisplay, mEGLContext);
	        }
	        
	        // EGL frees a destroyed surface or context only after it stops being current, so this
	        // release follows the destroy calls and comes before terminating the display.
	        mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE,
	                             EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
	        mEGL.eglTerminate(mEGLDisplay);
	        
			LogUtils.LOG(LogUtils.LOG_LEVEL_DBG, TAG + "uninitEGL --->");
		}
		
	}
	
	public void suspendEGL()
	{
		if (Build.VERSION.SDK_INT >= 11)
		{
			LogUtils.LOG(LogUtils.LOG_LEVEL_DBG, TAG + "suspendEGL <---");
			
	        if (mEGLSurface != null)
	        {
	        	// The surface is unbound first but the context is kept, so resumeEGL can attach a
	        	// new surface to the same context.
	        	mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE,
	                                EGL10.EGL_NO_SURFACE,
	                                EGL10.EGL_NO_CONTEXT);
	        	mEGL.eglDestroySurface(mEGLDisplay, mEGLSurface);
	        	mEGLSurface = null;
	        }
	        
			LogUtils.LOG(LogUtils.LOG_LEVEL_DBG, TAG + "suspendEGL --->");

		}
	}
	
	public void resumeEGL(SurfaceHolder holder)
	{
		if (Build.VERSION.SDK_INT >= 11)
		{
			LogUtils.LOG(LogUtils.LOG_LEVEL_DBG, TAG + "resumeEGL <---");

	        // Repeated resumes are no-ops while a surface exists; after a suspend, a new surface
	        // is created and bound on the calling thread.
	        if (mEGLSurface == null)
	        {
	        	mEGLSurface = mEGL.eglCreateWindowSurface(mEGLDisplay, mEGLConfig,
	                                                    holder, null);
	        	mEGL.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);
	        }
	        
	        
			LogUtils.LOG(LogUtils.LOG_LEVEL_DBG, TAG + "resumeEGL --->");

		}
	}
	
	public void swapBuffers()
	{
		if (Build.VERSION.SDK_INT >= 11)
		{
	        if (mEGLSurface != null)
	        {
	        	mEGL.eglSwapBuffers(mEGLDisplay, mEGLSurface);
	        }
		}
	}
}
