package com.arcsoft.arcnote.jni;

import com.arcsoft.arcnote.Log;

/**
 * Wrapper over the anti-shaking native engine. The engine handle is the int returned by init.
 * init, unInit and doProcess are synchronized on this instance, while preProcess and setSizeParam
 * are not.
 */
public class JNI_AntiShaking {
    static {
        // Both libraries load in this order when the class is first initialized. If either cannot
        // be found, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("arcsoft_antishaking");
        System.loadLibrary("antishaking");
        Log.d("JNI_AntiShaking", "System.loadLibrary!!!");
    }

    /**
     * Initialization action
     *
     * @return The returned handle is to be passed to the AntiShaking_Uninit function
     */
    public synchronized int init() {
        return AntiShaking_Init();
    }

    /**
     * Release action
     *
     * @param hEngine Issued by the API {@link #AntiShaking_Init()}
     */
    public synchronized void unInit(int hEngine) {
        AntiShaking_Uninit(hEngine);
    }

    /**
     * Preprocessing
     *
     * @param  hEngine   Issued by the API {@link #AntiShaking_Init()}
     * @param  eImageType Index of the image
     * @param  pData Image data
     * @param  iProduction Rotation degree of the image
     */
    public int preProcess(int hEngine, int eImageType, byte[] pData, int iProduction){
        return AntiShaking_SetImageData(hEngine, eImageType, pData, iProduction);
    }

    /**
     * Set the size of image
     *
     * @param  hEngine   Issued by the API {@link #AntiShaking_Init()}
     * @param  iImageWidth Image width
     * @param  iImageHeight Image height
     */
    public void setSizeParam(int hEngine, int iImageWidth, int iImageHeight){
        AntiShaking_SetImageSize(hEngine, iImageWidth, iImageHeight);
    }


    /**
     * Anti-shaking processing
     *
     * @param  hEngine   Issued by the API {@link #AntiShaking_Init()}
     * @return The image data after the anti-shaking processing
     */
    public synchronized byte[] doProcess(int hEngine){
        return AntiShaking_GetImageResult(hEngine);
    }

    private native int AntiShaking_Init();

    private native void AntiShaking_Uninit(int hEngine);

    private native int AntiShaking_SetImageData(int hEngine, int eImageType, byte[] pData, int iProduction);

    private native void AntiShaking_SetImageSize(int hEngine, int iImageWidth, int iImageHeight);

    private native byte[] AntiShaking_GetImageResult(int hEngine);
}
