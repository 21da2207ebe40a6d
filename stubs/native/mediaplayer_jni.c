/*
 * Stand-in for the native library "mediaplayer_jni" (libmediaplayer_jni.so) that
 * com.alnolia.media.Media loads.
 * Does: isMediaFile answers from the extension of the path's last segment (a query or fragment of
 * a URI string is ignored); getMountSdcard lists the mount points in /proc/mounts that are
 * sdcards (a path under /storage/ or naming "sdcard"), an empty array when there are none.
 * Doesn't: there is no decoder and no hardware codec here, so loadingHW answers false,
 * getDuration answers -1 (unknown) and makeThumbnail writes no file (Media.makeThumbnail then
 * returns false unless the file was already there).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>

static const char *kMediaExts[] = {
    "mp4", "m4v", "3gp", "3g2", "mkv", "webm", "avi", "flv", "f4v", "mov", "wmv", "asf",
    "rm", "rmvb", "ts", "m2ts", "mts", "mpg", "mpeg", "vob", "ogv", "m3u8",
    "mp3", "aac", "m4a", "wav", "flac", "ogg", "wma", "ape", "amr", NULL
};

JNIEXPORT void JNICALL
Java_com_alnolia_media_Media_makeThumbnail(JNIEnv *env, jclass clazz, jstring path,
                                           jstring out, jint width, jint height, jint level)
{
}

JNIEXPORT jint JNICALL
Java_com_alnolia_media_Media_getDuration(JNIEnv *env, jclass clazz, jstring path)
{
    return -1;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolia_media_Media_isMediaFile(JNIEnv *env, jclass clazz, jstring path)
{
    const char *p, *dot = NULL;
    size_t i, n, len;
    jboolean found = JNI_FALSE;

    if (path == NULL)
        return JNI_FALSE;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    n = strcspn(p, "?#");
    /* The last '.' of the last path segment. */
    for (i = 0; i < n; i++) {
        if (p[i] == '/')
            dot = NULL;
        else if (p[i] == '.')
            dot = p + i;
    }
    if (dot != NULL) {
        len = p + n - dot - 1;
        for (i = 0; kMediaExts[i] != NULL && !found; i++)
            found = strlen(kMediaExts[i]) == len && strncasecmp(dot + 1, kMediaExts[i], len) == 0;
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    return found;
}

JNIEXPORT jboolean JNICALL
Java_com_alnolia_media_Media_loadingHW(JNIEnv *env, jclass clazz, jint which, jstring libPath)
{
    return JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL
Java_com_alnolia_media_Media_getMountSdcard(JNIEnv *env, jclass clazz)
{
    char found[16][256];
    char line[1024], dir[256];
    int count = 0, i;
    FILE *f = fopen("/proc/mounts", "r");
    jobjectArray result;

    /* Each line: device, mount point, type, options, 0, 0. */
    while (f != NULL && count < 16 && fgets(line, sizeof(line), f) != NULL)
        if (sscanf(line, "%*s %255s", dir) == 1
                && (strncmp(dir, "/storage/", 9) == 0 || strstr(dir, "sdcard") != NULL))
            strcpy(found[count++], dir);
    if (f != NULL)
        fclose(f);
    result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (i = 0; i < count; i++)
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, found[i]));
    return result;
}
