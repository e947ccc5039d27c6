/*
 * Stand-in for the sample app's native library erica_pairing (liberica_pairing.so), which is not
 * to be had here. It provides the one native method the app declares,
 * GameSession.forwardPacket(int, byte[]), and only reports each forwarded frame's id and length
 * through android.util.Log (tag "erica_pairing"). Built by the pom with gcc and the JDK's headers.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL
Java_com_lanlanix_sample_companionutil_simple_GameSession_forwardPacket(JNIEnv *env, jclass cls,
                                                                         jint id, jbyteArray data)
{
    char msg[64];
    jint length = data ? (*env)->GetArrayLength(env, data) : 0;
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = log ? (*env)->GetStaticMethodID(env, log, "i",
                                                     "(Ljava/lang/String;Ljava/lang/String;)I") : NULL;

    snprintf(msg, sizeof msg, "forwardPacket id=0x%x length=%d", (unsigned) id, (int) length);
    if (info == NULL) {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "erica_pairing: %s\n", msg);
        return;
    }
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "erica_pairing"),
                                (*env)->NewStringUTF(env, msg));
}
