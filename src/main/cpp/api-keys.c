/* The native "api-keys" library: hands API and Keys the API address, which the build defines as API_URL. */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_ELRATO_API_00024Companion_getKeys(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, API_URL);
}

JNIEXPORT jstring JNICALL Java_com_ELRATO_Keys_00024Companion_getKeys(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, API_URL);
}
