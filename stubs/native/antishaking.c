/* Stand-in for libantishaking: each entry point of com.arcsoft.arcnote.jni.JNI_AntiShaking forwards to
 * the Java engine com.arcsoft.engine.AntiShake (stubs/), loaded through the caller's class loader. */
#include <jni.h>

static jclass engine;

static jclass eng(JNIEnv *env, jobject thiz)
{
	if (!engine) {
		jclass cc = (*env)->FindClass(env, "java/lang/Class");
		jclass lc = (*env)->FindClass(env, "java/lang/ClassLoader");
		jobject loader = (*env)->CallObjectMethod(env, (*env)->GetObjectClass(env, thiz),
			(*env)->GetMethodID(env, cc, "getClassLoader", "()Ljava/lang/ClassLoader;"));
		jobject c = (*env)->CallObjectMethod(env, loader,
			(*env)->GetMethodID(env, lc, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;"),
			(*env)->NewStringUTF(env, "com.arcsoft.engine.AntiShake"));
		engine = (*env)->NewGlobalRef(env, c);
	}
	return engine;
}

#define CALL(type, name, sig, ...) \
	jclass c = eng(env, thiz); \
	static jmethodID m; \
	if (!m) m = (*env)->GetStaticMethodID(env, c, name, sig); \
	return (*env)->CallStatic##type##Method(env, c, m, ##__VA_ARGS__);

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
