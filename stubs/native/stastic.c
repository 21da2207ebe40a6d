/*
 * Stand-in for the native library "stastic" (libstastic.so) that com.alnolia.media.MediaStastic
 * and com.alnolia.media.Media load.
 * Does: native_init looks up MediaStastic.postEventFromNative(Object, int), the callback a native
 * event source would post through; native_setup keeps the WeakReference it is given as a global
 * ref (MediaStastic declares no field for it, so it is kept here in a static); native_finalize
 * releases it.
 * Doesn't: there is no native player here to raise events, so nothing is posted; the app's own
 * events reach the Java side through MediaStastic.OnEvent.
 */
#include <jni.h>

static jclass sClass;
static jmethodID sPostEvent;
static jobject sWeakThis;

JNIEXPORT void JNICALL
Java_com_alnolia_media_MediaStastic_native_1init(JNIEnv *env, jclass clazz)
{
    sClass = (*env)->NewGlobalRef(env, clazz);
    /* Throws NoSuchMethodError at class load if the callback is missing. */
    sPostEvent = (*env)->GetStaticMethodID(env, clazz, "postEventFromNative",
                                           "(Ljava/lang/Object;I)V");
}

JNIEXPORT void JNICALL
Java_com_alnolia_media_MediaStastic_native_1setup(JNIEnv *env, jobject thiz, jobject weak_this)
{
    if (sWeakThis != NULL)
        (*env)->DeleteGlobalRef(env, sWeakThis);
    sWeakThis = (*env)->NewGlobalRef(env, weak_this);
}

JNIEXPORT void JNICALL
Java_com_alnolia_media_MediaStastic_native_1finalize(JNIEnv *env, jobject thiz)
{
    if (sWeakThis != NULL) {
        (*env)->DeleteGlobalRef(env, sWeakThis);
        sWeakThis = NULL;
    }
}
