/*
 * libappupdate: the native half of com.melsavio.appupdate.Patcher. It applies a bsdiff patch
 * (old APK + patch -> new APK) by handing the bytes to the bspatch of the served jbsdiff package
 * (io.sigpipe.jbsdiff.Patch) and writing what it returns. Returns 0 on success.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static jbyteArray read_file(JNIEnv *env, const char *path) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return NULL;
    }
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *buffer = malloc(size > 0 ? size : 1);
    jbyteArray array = NULL;
    if (buffer != NULL && fread(buffer, 1, size, f) == (size_t) size) {
        array = (*env)->NewByteArray(env, size);
        if (array != NULL) {
            (*env)->SetByteArrayRegion(env, array, 0, size, (jbyte *) buffer);
        }
    }
    free(buffer);
    fclose(f);
    return array;
}

JNIEXPORT jint JNICALL Java_com_melsavio_appupdate_Patcher_patch(JNIEnv *env, jclass clazz,
        jstring oldApkPath, jstring newApkPath, jstring patchPath) {
    const char *old_path = (*env)->GetStringUTFChars(env, oldApkPath, NULL);
    const char *new_path = (*env)->GetStringUTFChars(env, newApkPath, NULL);
    const char *patch_path = (*env)->GetStringUTFChars(env, patchPath, NULL);
    int ret = -1;
    jbyteArray old_bytes = read_file(env, old_path);
    jbyteArray patch_bytes = read_file(env, patch_path);
    jclass out_class = (*env)->FindClass(env, "java/io/ByteArrayOutputStream");
    jclass patch_class = (*env)->FindClass(env, "io/sigpipe/jbsdiff/Patch");
    if (old_bytes != NULL && patch_bytes != NULL && out_class != NULL && patch_class != NULL) {
        jobject out = (*env)->NewObject(env, out_class, (*env)->GetMethodID(env, out_class, "<init>", "()V"));
        (*env)->CallStaticVoidMethod(env, patch_class, (*env)->GetStaticMethodID(env, patch_class, "patch",
                "([B[BLjava/io/OutputStream;)V"), old_bytes, patch_bytes, out);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            ret = -2;
        } else {
            jbyteArray result = (*env)->CallObjectMethod(env, out,
                    (*env)->GetMethodID(env, out_class, "toByteArray", "()[B"));
            jsize size = (*env)->GetArrayLength(env, result);
            jbyte *bytes = (*env)->GetByteArrayElements(env, result, NULL);
            FILE *f = fopen(new_path, "wb");
            if (f != NULL) {
                ret = fwrite(bytes, 1, size, f) == (size_t) size ? 0 : -3;
                fclose(f);
            }
            (*env)->ReleaseByteArrayElements(env, result, bytes, JNI_ABORT);
        }
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    (*env)->ReleaseStringUTFChars(env, oldApkPath, old_path);
    (*env)->ReleaseStringUTFChars(env, newApkPath, new_path);
    (*env)->ReleaseStringUTFChars(env, patchPath, patch_path);
    return ret;
}
