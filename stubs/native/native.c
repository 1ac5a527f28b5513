/* Stand-in for libnative: each entry point of com.arcsoft.arcnote.jni.Native forwards to the static
 * method of the same name in the Java engine com.arcsoft.engine.ImageEngine (stubs/), loaded through
 * the caller's class loader. */
#define ENGINE "com.arcsoft.engine.ImageEngine"
#include "forward.h"

#define F(name) Java_com_arcsoft_arcnote_jni_Native_native_1##name
#define S "Ljava/lang/String;"
#define B "Landroid/graphics/Bitmap;"

JNIEXPORT jint JNICALL F(createVPEngine)(JNIEnv *env, jobject thiz, jstring pic, jstring cache,
	jint w, jint h, jboolean newPic, jint mgr, jint id, jint deg)
{ CALL(Int, "createVPEngine", "(" S S "IIZIII)I", pic, cache, w, h, newPic, mgr, id, deg) }

JNIEXPORT void JNICALL F(enhance)(JNIEnv *env, jobject thiz, jint mode, jint e)
{ CALL(Void, "enhance", "(II)V", mode, e) }

JNIEXPORT void JNICALL F(saveBitmap)(JNIEnv *env, jobject thiz, jint e, jstring path)
{ CALL(Void, "saveBitmap", "(I" S ")V", e, path) }

JNIEXPORT jobjectArray JNICALL F(findCardVertex)(JNIEnv *env, jobject thiz, jint e)
{ CALL(Object, "findCardVertex", "(I)[Ljava/lang/Object;", e) }

JNIEXPORT jintArray JNICALL F(prepareToRectify)(JNIEnv *env, jobject thiz, jint e,
	jint x1, jint y1, jint x2, jint y2, jint x3, jint y3, jint x4, jint y4)
{ CALL(Object, "prepareToRectify", "(IIIIIIIII)[I", e, x1, y1, x2, y2, x3, y3, x4, y4) }

JNIEXPORT jintArray JNICALL F(rectifyArea)(JNIEnv *env, jobject thiz, jint e,
	jint x1, jint y1, jint x2, jint y2, jint x3, jint y3, jint x4, jint y4, jint w, jint h)
{ CALL(Object, "rectifyArea", "(IIIIIIIIIII)[I", e, x1, y1, x2, y2, x3, y3, x4, y4, w, h) }

JNIEXPORT void JNICALL F(rectifyOneFrameOfAnimation)(JNIEnv *env, jobject thiz, jint e,
	jint x1, jint y1, jint x2, jint y2, jint x3, jint y3, jint x4, jint y4, jint w, jint h)
{ CALL(Void, "rectifyOneFrameOfAnimation", "(IIIIIIIIIII)V", e, x1, y1, x2, y2, x3, y3, x4, y4, w, h) }

JNIEXPORT void JNICALL F(rotate)(JNIEnv *env, jobject thiz, jint e, jint deg, jint w, jint h)
{ CALL(Void, "rotate", "(IIII)V", e, deg, w, h) }

JNIEXPORT void JNICALL F(applyEnhance)(JNIEnv *env, jobject thiz, jint e)
{ CALL(Void, "applyEnhance", "(I)V", e) }

JNIEXPORT jobject JNICALL F(fillBitmapRGB565)(JNIEnv *env, jobject thiz, jint e, jint w, jint h)
{ CALL(Object, "fillBitmapRGB565", "(III)" B, e, w, h) }

JNIEXPORT jobject JNICALL F(getOneFrameBitmap)(JNIEnv *env, jobject thiz, jint e, jint w, jint h)
{ CALL(Object, "getOneFrameBitmap", "(III)" B, e, w, h) }

JNIEXPORT jint JNICALL F(createBitmapManager)(JNIEnv *env, jobject thiz, jint a, jint b, jint n)
{ CALL(Int, "createBitmapManager", "(III)I", a, b, n) }

JNIEXPORT jint JNICALL F(getLoadBitmapW)(JNIEnv *env, jobject thiz, jint e)
{ CALL(Int, "getLoadBitmapW", "(I)I", e) }

JNIEXPORT jint JNICALL F(getLoadBitmapH)(JNIEnv *env, jobject thiz, jint e)
{ CALL(Int, "getLoadBitmapH", "(I)I", e) }

JNIEXPORT jint JNICALL F(getLoadOrgBitmapW)(JNIEnv *env, jobject thiz, jint e)
{ CALL(Int, "getLoadOrgBitmapW", "(I)I", e) }

JNIEXPORT jint JNICALL F(getLoadOrgBitmapH)(JNIEnv *env, jobject thiz, jint e)
{ CALL(Int, "getLoadOrgBitmapH", "(I)I", e) }

JNIEXPORT void JNICALL F(destroyVPEngine)(JNIEnv *env, jobject thiz, jint e)
{ CALL(Void, "destroyVPEngine", "(I)V", e) }

JNIEXPORT void JNICALL F(destroyBitmapManager)(JNIEnv *env, jobject thiz, jint mgr)
{ CALL(Void, "destroyBitmapManager", "(I)V", mgr) }

JNIEXPORT jboolean JNICALL F(upLoadCacheBitmap)(JNIEnv *env, jobject thiz, jint mgr, jint id,
	jstring org, jstring page, jstring cache, jboolean force)
{ CALL(Boolean, "upLoadCacheBitmap", "(II" S S S "Z)Z", mgr, id, org, page, cache, force) }

JNIEXPORT jboolean JNICALL F(uploadEditCacheBitmap)(JNIEnv *env, jobject thiz, jint mgr, jint id,
	jstring src, jstring cache, jint w, jint h)
{ CALL(Boolean, "uploadEditCacheBitmap", "(II" S S "II)Z", mgr, id, src, cache, w, h) }

JNIEXPORT jboolean JNICALL F(uploadEditThumbCacheBitmap)(JNIEnv *env, jobject thiz, jint mgr, jint id,
	jstring src, jint w, jint h)
{ CALL(Boolean, "uploadEditThumbCacheBitmap", "(II" S "II)Z", mgr, id, src, w, h) }

JNIEXPORT jobject JNICALL F(getEditThumbBitmapByID)(JNIEnv *env, jobject thiz, jint mgr, jint id)
{ CALL(Object, "getEditThumbBitmapByID", "(II)" B, mgr, id) }

JNIEXPORT void JNICALL F(clearBitmapByID)(JNIEnv *env, jobject thiz, jint mgr, jint id)
{ CALL(Void, "clearBitmapByID", "(II)V", mgr, id) }

JNIEXPORT jobject JNICALL F(getClippdEnhancedBitmap)(JNIEnv *env, jobject thiz, jint e,
	jint l, jint t, jint r, jint b)
{ CALL(Object, "getClippdEnhancedBitmap", "(IIIII)" B, e, l, t, r, b) }

JNIEXPORT jboolean JNICALL F(loadOriginalFile)(JNIEnv *env, jobject thiz, jint e, jstring path)
{ CALL(Boolean, "loadOriginalFile", "(I" S ")Z", e, path) }

JNIEXPORT jboolean JNICALL F(replaceBitmapWithOrg)(JNIEnv *env, jobject thiz, jint e)
{ CALL(Boolean, "replaceBitmapWithOrg", "(I)Z", e) }
