/*
 * Stands in for the Windows file-attribute DLL (filenatives_x64.dll) that
 * de.velledor.briefcase.util.FileNatives loads: the natives it reaches, done with POSIX calls.
 * Read-only maps to the write permission bits, the directory bit comes from stat; Linux has no
 * hidden or system bits, so setting them is accepted and they never read back. A shortcut
 * (.lnk) becomes a small file naming its target. Not a symbolic link: the client sets the
 * shortcut's own time stamp (a symbolic link would pass that on to the target) and tests its
 * existence after the target has gone.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define ATTR_READONLY  0x01
#define ATTR_DIRECTORY 0x10
#define ATTR_NORMAL    0x80

/* the UTF-16 char[] as a malloc'd UTF-8 path */
static char *path(JNIEnv *env, jcharArray a) {
    jsize n = (*env)->GetArrayLength(env, a), i, o = 0;
    jchar *c = (*env)->GetCharArrayElements(env, a, NULL);
    char *s = malloc(4 * n + 1);
    for (i = 0; i < n; i++) {
        unsigned long u = c[i];
        if (u >= 0xD800 && u < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
            u = 0x10000 + ((u - 0xD800) << 10) + (c[++i] - 0xDC00);
        if (u < 0x80) s[o++] = u;
        else if (u < 0x800) { s[o++] = 0xC0 | u >> 6; s[o++] = 0x80 | (u & 0x3F); }
        else if (u < 0x10000) { s[o++] = 0xE0 | u >> 12; s[o++] = 0x80 | (u >> 6 & 0x3F); s[o++] = 0x80 | (u & 0x3F); }
        else { s[o++] = 0xF0 | u >> 18; s[o++] = 0x80 | (u >> 12 & 0x3F); s[o++] = 0x80 | (u >> 6 & 0x3F); s[o++] = 0x80 | (u & 0x3F); }
    }
    s[o] = 0;
    (*env)->ReleaseCharArrayElements(env, a, c, JNI_ABORT);
    return s;
}

JNIEXPORT jboolean JNICALL Java_de_velledor_briefcase_util_FileNatives_win32UsesUnicode(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_de_velledor_briefcase_util_FileNatives_win32GetAttributesW(JNIEnv *env, jclass cls, jcharArray p) {
    struct stat st;
    char *s = path(env, p);
    int r = stat(s, &st), bits = 0;
    free(s);
    if (r != 0) return -1; /* INVALID_FILE_ATTRIBUTES */
    if (!(st.st_mode & S_IWUSR)) bits |= ATTR_READONLY;
    if (S_ISDIR(st.st_mode)) bits |= ATTR_DIRECTORY;
    return bits ? bits : ATTR_NORMAL;
}

JNIEXPORT jboolean JNICALL Java_de_velledor_briefcase_util_FileNatives_win32SetAttributesW(JNIEnv *env, jclass cls, jcharArray p, jint bits) {
    struct stat st;
    char *s = path(env, p);
    int r = stat(s, &st);
    if (r == 0) {
        mode_t m = (bits & ATTR_READONLY) ? st.st_mode & ~(S_IWUSR | S_IWGRP | S_IWOTH)
                 : (st.st_mode & S_IWUSR) ? st.st_mode : st.st_mode | S_IWUSR;
        if (m != st.st_mode) r = chmod(s, m & 07777);
    }
    free(s);
    return r == 0;
}

JNIEXPORT jboolean JNICALL Java_de_velledor_briefcase_util_FileNatives_win32CreateLinkW(JNIEnv *env, jclass cls, jcharArray link, jcharArray target, jcharArray workingdir) {
    char *l = path(env, link), *t = path(env, target);
    int fd = open(l, O_WRONLY | O_CREAT | O_EXCL, 0666), ok = fd >= 0;
    if (ok) {
        ok = write(fd, t, strlen(t)) == (ssize_t) strlen(t) && write(fd, "\n", 1) == 1;
        ok = close(fd) == 0 && ok;
    }
    free(l);
    free(t);
    return ok;
}
