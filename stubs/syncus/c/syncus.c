/* Stands in for the native sync library `syncus` and the storage service behind it: forwards to syncus.Engine. */
#include <jni.h>

static jclass engine;
static jmethodID engineCall;

/* NativeApiHelper.callNative(String, NativeCallback): hands the request to the static syncus.Engine.callNative. */
JNIEXPORT jstring JNICALL
Java_com_dalvetec_mobileapp_NativeApiHelper_callNative(JNIEnv *env, jclass cls, jstring req, jobject cb) {
    jclass cached = __atomic_load_n(&engine, __ATOMIC_ACQUIRE);
    if (cached == NULL) {
        /* FindClass from native code may not see the sandbox loader: ask the calling class's loader */
        jclass classClass = (*env)->GetObjectClass(env, cls);
        jmethodID getLoader = (*env)->GetMethodID(env, classClass, "getClassLoader", "()Ljava/lang/ClassLoader;");
        jobject loader = (*env)->CallObjectMethod(env, cls, getLoader);
        if (loader == NULL) return NULL;
        jclass loaderClass = (*env)->GetObjectClass(env, loader);
        jmethodID loadClass = (*env)->GetMethodID(env, loaderClass, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
        jobject found = (*env)->CallObjectMethod(env, loader, loadClass, (*env)->NewStringUTF(env, "syncus.Engine"));
        if (found == NULL) return NULL; /* ClassNotFoundException is pending */
        engineCall = (*env)->GetStaticMethodID(env, found, "callNative",
                "(Ljava/lang/String;Lcom/dalvetec/mobileapp/interfaces/NativeCallback;)Ljava/lang/String;");
        if (engineCall == NULL) return NULL; /* NoSuchMethodError is pending */
        cached = (jclass) (*env)->NewGlobalRef(env, found);
        __atomic_store_n(&engine, cached, __ATOMIC_RELEASE);
    }
    return (jstring) (*env)->CallStaticObjectMethod(env, cached, engineCall, req, cb);
}
