/* Stand-in for libantishaking: each entry point of com.arcsoft.arcnote.jni.JNI_AntiShaking forwards to
 * the Java engine com.arcsoft.engine.AntiShake (stubs/), loaded through the caller's class loader. */
#define ENGINE "com.arcsoft.engine.AntiShake"
#include "forward.h"

#define F(name) Java_com_arcsoft_arcnote_jni_JNI_1AntiShaking_AntiShaking_1##name

JNIEXPORT jint JNICALL F(Init)(JNIEnv *env, jobject thiz)
{ CALL(Int, "init", "()I") }

JNIEXPORT void JNICALL F(Uninit)(JNIEnv *env, jobject thiz, jint h)
{ CALL(Void, "unInit", "(I)V", h) }

JNIEXPORT jint JNICALL F(SetImageData)(JNIEnv *env, jobject thiz, jint h, jint index, jbyteArray data, jint degree)
{ CALL(Int, "setImageData", "(II[BI)I", h, index, data, degree) }

JNIEXPORT void JNICALL F(SetImageSize)(JNIEnv *env, jobject thiz, jint h, jint w, jint ht)
{ CALL(Void, "setImageSize", "(III)V", h, w, ht) }

JNIEXPORT jbyteArray JNICALL F(GetImageResult)(JNIEnv *env, jobject thiz, jint h)
{ CALL(Object, "getImageResult", "(I)[B", h) }
