/*
 * Stand-in for the app's native key library (System.loadLibrary("GetAccessKey")).
 * The real library holds the app's hidden access key; this one holds no key. Each call returns a
 * freshly generated random token of 32 hex characters, so AppData loads, requests carry a key and
 * getUserId gets an id. Built by the Maven build with gcc for the JVM that runs the tests.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL
Java_com_lorrolin_barcafcnews247_AppData_00024Companion_getAccessKey(JNIEnv *env, jobject thiz) {
    unsigned char bytes[16];
    char token[33];
    FILE *f = fopen("/dev/urandom", "rb");
    fread(bytes, 1, sizeof bytes, f);
    fclose(f);
    for (int i = 0; i < 16; i++) snprintf(token + 2 * i, 3, "%02x", bytes[i]);
    return (*env)->NewStringUTF(env, token);
}
