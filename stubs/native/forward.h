/* Shared by the JNI stand-ins that forward to a Java engine of stubs/: ENGINE names its class, which
 * is loaded through the caller's class loader (Robolectric loads the app in its own), and CALL
 * forwards one entry point to the engine's static method of the given name and signature. */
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
			(*env)->NewStringUTF(env, ENGINE));
		engine = (*env)->NewGlobalRef(env, c);
	}
	return engine;
}

#define CALL(type, name, sig, ...) \
	jclass c = eng(env, thiz); \
	static jmethodID m; \
	if (!m) m = (*env)->GetStaticMethodID(env, c, name, sig); \
	return (*env)->CallStatic##type##Method(env, c, m, ##__VA_ARGS__);
