/*
 * Stand-in for the native library "invitationmakerlogic" that JniUtils loads. The original
 * library decrypts the app's hidden (encrypted) resources; that logic is not rebuilt here. Only
 * the native method the app calls is implemented, and it answers null for every hidden
 * resource, so each caller shows its error placeholder.
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_com_torrolin_invitationcardmaker_main_JniUtils_decryptResByNameJNI(JNIEnv *env, jclass cls,
                                                                      jobject context, jstring name) {
    return NULL;
}
