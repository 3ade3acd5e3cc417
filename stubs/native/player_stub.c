/*
 * Stand-in for the native player (libredfinger_qn.so, downloaded by PlaySdkManager as
 * libredfinger_qn.zip): the streaming client that plays a remote device. It implements each
 * native method of com.gc.brivitor.Player through JNI and prints one line per call with its
 * arguments. play posts the video-size event through Player.postEventFromNative and answers
 * CONTROL_SERVICE_CONNECT_SUCCESS; getErrMsg names the code; everything else answers 0.
 * Class and method ids are looked up per call, on the calling Java thread, from the instance or
 * the class passed in, so each class loader's copy of this library stays apart.
 * When GAMEBOX_PLAYER_LOG names a file, each line is also appended to it (tests read it).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define EVENT_VIDEO_UPDATE_INFO_W_H 21520
#define CONTROL_SERVICE_CONNECT_SUCCESS 8192
#define VIDEO_WIDTH 720
#define VIDEO_HEIGHT 1280

/* Prints to stdout and, when GAMEBOX_PLAYER_LOG is set, to that file; call with stdout locked. */
static void out(const char *fmt, ...) {
    static FILE *log;
    static int opened;
    va_list ap;
    if (!opened) {
        const char *path = getenv("GAMEBOX_PLAYER_LOG");
        opened = 1;
        if (path && *path) log = fopen(path, "a");
    }
    va_start(ap, fmt);
    vprintf(fmt, ap);
    va_end(ap);
    if (log) {
        va_start(ap, fmt);
        vfprintf(log, fmt, ap);
        va_end(ap);
        fflush(log);
    }
}

/* Prints "player: name(args)"; types: s string, i int, z boolean, f float, b byte[]. */
static void say(JNIEnv *env, const char *name, const char *types, ...) {
    va_list ap;
    va_start(ap, types);
    flockfile(stdout);
    out("player: %s(", name);
    for (const char *t = types; *t; t++) {
        if (t != types) out(", ");
        if (*t == 's') {
            jstring s = va_arg(ap, jstring);
            const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
            out("%s", c ? c : "null");
            if (c) (*env)->ReleaseStringUTFChars(env, s, c);
        } else if (*t == 'i') {
            out("%d", va_arg(ap, int));
        } else if (*t == 'z') {
            out("%s", va_arg(ap, int) ? "true" : "false");
        } else if (*t == 'f') {
            out("%g", va_arg(ap, double));
        } else if (*t == 'b') {
            jbyteArray a = va_arg(ap, jbyteArray);
            if (a) out("byte[%d]", (int) (*env)->GetArrayLength(env, a));
            else out("null");
        }
    }
    out(")\n");
    fflush(stdout);
    funlockfile(stdout);
    va_end(ap);
}

#define FN(name) JNICALL Java_com_gc_brivitor_Player_##name

JNIEXPORT void FN(RequestControlGrant)(JNIEnv *env, jclass c, jstring padId, jboolean isSend) {
    say(env, "RequestControlGrant", "sz", padId, isSend);
}

JNIEXPORT void FN(getIFrame)(JNIEnv *env, jobject self, jstring padId) {
    say(env, "getIFrame", "s", padId);
}

JNIEXPORT jint FN(updatePadList)(JNIEnv *env, jclass c, jstring padList) {
    say(env, "updatePadList", "s", padList);
    return 0;
}

JNIEXPORT void FN(updateLoginData)(JNIEnv *env, jclass c, jint platformId, jstring deviceId,
                                   jstring appVersion, jstring deviceKey, jint hostApiLevel) {
    say(env, "updateLoginData", "isssi", platformId, deviceId, appVersion, deviceKey, hostApiLevel);
}

JNIEXPORT void FN(onInit)(JNIEnv *env, jclass c, jstring domain, jstring serviceVersion) {
    say(env, "onInit", "ss", domain, serviceVersion);
}

JNIEXPORT jstring FN(getErrMsg)(JNIEnv *env, jclass c, jint errorCode) {
    char msg[32];
    say(env, "getErrMsg", "i", errorCode);
    snprintf(msg, sizeof msg, "stub error %d", (int) errorCode);
    return (*env)->NewStringUTF(env, msg);
}

JNIEXPORT void FN(showLog)(JNIEnv *env, jclass c, jstring log) {
    say(env, "showLog", "s", log);
}

JNIEXPORT jint FN(play)(JNIEnv *env, jobject self, jstring padId, jstring url, jint videoPort,
                        jint audioPort, jint playType, jint encodeType, jint isHardEncode,
                        jint bitrate, jint resolution, jint maxFps, jint playPlay, jint decodeType) {
    say(env, "play", "ssiiiiiiiiii", padId, url, videoPort, audioPort, playType, encodeType,
        isHardEncode, bitrate, resolution, maxFps, playPlay, decodeType);
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID post = (*env)->GetStaticMethodID(env, cls, "postEventFromNative",
                                               "(Ljava/lang/Object;IIILjava/lang/Object;)V");
    if (post == NULL) return -1;
    (*env)->CallStaticVoidMethod(env, cls, post, self, EVENT_VIDEO_UPDATE_INFO_W_H,
                                 VIDEO_WIDTH, VIDEO_HEIGHT, NULL);
    (*env)->DeleteLocalRef(env, cls);
    return CONTROL_SERVICE_CONNECT_SUCCESS;
}

JNIEXPORT void FN(sendInputAccelerometer)(JNIEnv *env, jclass c, jstring padId, jfloat x, jfloat y, jfloat z) {
    say(env, "sendInputAccelerometer", "sfff", padId, x, y, z);
}

JNIEXPORT void FN(sendInputAltimeter)(JNIEnv *env, jclass c, jstring padId, jfloat x, jfloat y) {
    say(env, "sendInputAltimeter", "sff", padId, x, y);
}

JNIEXPORT jint FN(sendAudio)(JNIEnv *env, jclass c, jstring padId, jint size, jbyteArray buffer) {
    say(env, "sendAudio", "sib", padId, size, buffer);
    return 0;
}

JNIEXPORT jint FN(sendVideo)(JNIEnv *env, jclass c, jstring padId, jint size, jbyteArray buffer) {
    say(env, "sendVideo", "sib", padId, size, buffer);
    return 0;
}

JNIEXPORT void FN(sendInputGyro)(JNIEnv *env, jclass c, jstring padId, jfloat x, jfloat y, jfloat z) {
    say(env, "sendInputGyro", "sfff", padId, x, y, z);
}

JNIEXPORT void FN(sendInputGravity)(JNIEnv *env, jclass c, jstring padId, jfloat x, jfloat y, jfloat z) {
    say(env, "sendInputGravity", "sfff", padId, x, y, z);
}

JNIEXPORT void FN(sendInputLocation)(JNIEnv *env, jclass c, jstring padId, jfloat latitude,
                                     jfloat longitude, jfloat altitude, jfloat horizontalAccuracy,
                                     jfloat verticalAccuracy, jfloat speed, jfloat course,
                                     jfloat speedAccuracy, jstring timestamp) {
    say(env, "sendInputLocation", "sffffffffs", padId, latitude, longitude, altitude,
        horizontalAccuracy, verticalAccuracy, speed, course, speedAccuracy, timestamp);
}

JNIEXPORT void FN(sendInputMagnetometer)(JNIEnv *env, jclass c, jstring padId, jfloat x, jfloat y, jfloat z) {
    say(env, "sendInputMagnetometer", "sfff", padId, x, y, z);
}

JNIEXPORT void FN(sendKeyEvent)(JNIEnv *env, jobject self, jstring padId, jint key, jint type) {
    say(env, "sendKeyEvent", "sii", padId, key, type);
}

/* Prints the touch points as (x,y,pressure) after the other arguments, on the same line. */
JNIEXPORT void FN(sendPadTouchEvent)(JNIEnv *env, jobject self, jstring padId, jint type,
                                     jint pointCount, jintArray axisX, jintArray axisY,
                                     jfloatArray pressure) {
    jsize nx = axisX ? (*env)->GetArrayLength(env, axisX) : 0;
    jsize ny = axisY ? (*env)->GetArrayLength(env, axisY) : 0;
    jsize np = pressure ? (*env)->GetArrayLength(env, pressure) : 0;
    jint *x = nx ? (*env)->GetIntArrayElements(env, axisX, NULL) : NULL;
    jint *y = ny ? (*env)->GetIntArrayElements(env, axisY, NULL) : NULL;
    jfloat *p = np ? (*env)->GetFloatArrayElements(env, pressure, NULL) : NULL;
    const char *id = padId ? (*env)->GetStringUTFChars(env, padId, NULL) : NULL;
    flockfile(stdout);
    out("player: sendPadTouchEvent(%s, %d, %d", id ? id : "null", (int) type, (int) pointCount);
    for (jsize i = 0; i < pointCount && i < nx && i < ny; i++)
        out(", (%d,%d,%g)", (int) x[i], (int) y[i], i < np ? (double) p[i] : 0.0);
    out(")\n");
    fflush(stdout);
    funlockfile(stdout);
    if (id) (*env)->ReleaseStringUTFChars(env, padId, id);
    if (p) (*env)->ReleaseFloatArrayElements(env, pressure, p, JNI_ABORT);
    if (y) (*env)->ReleaseIntArrayElements(env, axisY, y, JNI_ABORT);
    if (x) (*env)->ReleaseIntArrayElements(env, axisX, x, JNI_ABORT);
}

JNIEXPORT void FN(sendTransparentMsg)(JNIEnv *env, jclass c, jstring padId, jint channel,
                                      jstring padTransparentMsg, jstring extraInfo) {
    say(env, "sendTransparentMsg", "siss", padId, channel, padTransparentMsg, extraInfo);
}

JNIEXPORT void FN(setBitrate)(JNIEnv *env, jclass c, jstring padId, jint bitrate) {
    say(env, "setBitrate", "si", padId, bitrate);
}

JNIEXPORT void FN(setEncodeType)(JNIEnv *env, jclass c, jstring padId, jint encodeType) {
    say(env, "setEncodeType", "si", padId, encodeType);
}

JNIEXPORT void FN(setPlayType)(JNIEnv *env, jobject self, jstring padId, jint playType) {
    say(env, "setPlayType", "si", padId, playType);
}

JNIEXPORT void FN(setResolutionlevel)(JNIEnv *env, jclass c, jstring padId, jint resolution) {
    say(env, "setResolutionlevel", "si", padId, resolution);
}

JNIEXPORT void FN(setupPlay)(JNIEnv *env, jobject self, jstring padId, jint width, jint height,
                             jint iframeInterval) {
    say(env, "setupPlay", "siii", padId, width, height, iframeInterval);
}

JNIEXPORT void FN(stop)(JNIEnv *env, jobject self, jstring padId) {
    say(env, "stop", "s", padId);
}

JNIEXPORT void FN(sendCharEvent)(JNIEnv *env, jobject self, jstring padId, jint key,
                                 jstring content, jint type) {
    say(env, "sendCharEvent", "sisi", padId, key, content, type);
}

JNIEXPORT jint FN(telnet)(JNIEnv *env, jclass c, jstring ip, jint port) {
    say(env, "telnet", "si", ip, port);
    return 0;
}

JNIEXPORT jint FN(connectControlTest)(JNIEnv *env, jclass c, jstring hostName, jint port) {
    say(env, "connectControlTest", "si", hostName, port);
    return 0;
}
