/*
 * libkeva_phone_files.so: the directory calls of
 * com.bririlor.bririlor.phoneuse.files.PhoneFilesPublisherMain, which publishes a pushed
 * ".keva-<uuid>.partial" file under its target name inside one directory without ever
 * replacing a file that is already there. The handle is the directory's descriptor; every call
 * answers 0 or a positive errno, and nativeOpenDirectory a negative errno on failure.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/syscall.h>
#include <unistd.h>

#ifndef RENAME_NOREPLACE
#define RENAME_NOREPLACE (1 << 0)
#endif

#define JNI_FN(name) Java_com_bririlor_bririlor_phoneuse_files_PhoneFilesPublisherMain_##name

/* The bytes of a Java array as a C string, or NULL (errno set) when it holds a NUL byte. */
static char *to_path(JNIEnv *env, jbyteArray bytes) {
    jsize len = (*env)->GetArrayLength(env, bytes);
    char *path = malloc((size_t) len + 1);
    if (path == NULL) {
        errno = ENOMEM;
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *) path);
    path[len] = '\0';
    if (len == 0 || strlen(path) != (size_t) len) {
        free(path);
        errno = EINVAL;
        return NULL;
    }
    return path;
}

JNIEXPORT jlong JNICALL JNI_FN(nativeOpenDirectory)(JNIEnv *env, jobject self, jbyteArray path_bytes) {
    char *path = to_path(env, path_bytes);
    if (path == NULL) return -errno;
    int fd = open(path, O_RDONLY | O_DIRECTORY | O_NOFOLLOW | O_CLOEXEC);
    int error = errno;
    free(path);
    return fd < 0 ? -(jlong) error : (jlong) fd;
}

JNIEXPORT void JNICALL JNI_FN(nativeCloseDirectory)(JNIEnv *env, jobject self, jlong handle) {
    close((int) handle);
}

/* Creates the target as an empty placeholder; an existing name gives EEXIST. */
JNIEXPORT jint JNICALL JNI_FN(nativeReserveTarget)(JNIEnv *env, jobject self, jlong handle,
                                                   jbyteArray target_bytes) {
    char *target = to_path(env, target_bytes);
    if (target == NULL) return errno;
    int fd = openat((int) handle, target, O_WRONLY | O_CREAT | O_EXCL | O_NOFOLLOW | O_CLOEXEC, 0644);
    int error = fd < 0 ? errno : 0;
    if (fd >= 0) close(fd);
    free(target);
    return error;
}

/* Removes the target only while it is still the empty regular placeholder. */
JNIEXPORT jint JNICALL JNI_FN(nativeRemoveEmptyTarget)(JNIEnv *env, jobject self, jlong handle,
                                                       jbyteArray target_bytes) {
    char *target = to_path(env, target_bytes);
    if (target == NULL) return errno;
    struct stat st;
    int error = 0;
    if (fstatat((int) handle, target, &st, AT_SYMLINK_NOFOLLOW) != 0) {
        error = errno;
    } else if (!S_ISREG(st.st_mode) || st.st_size != 0) {
        error = ENOTEMPTY;
    } else if (unlinkat((int) handle, target, 0) != 0) {
        error = errno;
    }
    free(target);
    return error;
}

JNIEXPORT jint JNICALL JNI_FN(nativeRenameNoReplace)(JNIEnv *env, jobject self, jlong handle,
                                                     jbyteArray partial_bytes, jbyteArray target_bytes) {
    char *partial = to_path(env, partial_bytes);
    if (partial == NULL) return errno;
    char *target = to_path(env, target_bytes);
    if (target == NULL) {
        int error = errno;
        free(partial);
        return error;
    }
    int fd = (int) handle;
    int error = syscall(SYS_renameat2, fd, partial, fd, target, RENAME_NOREPLACE) == 0 ? 0 : errno;
    free(partial);
    free(target);
    return error;
}

JNIEXPORT jint JNICALL JNI_FN(nativeRenameOver)(JNIEnv *env, jobject self, jlong handle,
                                                jbyteArray partial_bytes, jbyteArray target_bytes) {
    char *partial = to_path(env, partial_bytes);
    if (partial == NULL) return errno;
    char *target = to_path(env, target_bytes);
    if (target == NULL) {
        int error = errno;
        free(partial);
        return error;
    }
    int fd = (int) handle;
    int error = renameat(fd, partial, fd, target) == 0 ? 0 : errno;
    free(partial);
    free(target);
    return error;
}
