/*
 * Stand-in for the JNI library "Ftdi" (FTDI USB-serial adapters): no adapters are attached here.
 * Any index or serial number opens an adapter whose line is the stand-in serial line
 * (org.galvirio.ccs.stubs.serial.SerialLine) named by the serial number ("ftdi<index>" when it
 * is empty): the device stand-in of that name answers, and with none the line is looped back
 * (bytes written are the bytes read). Settings are kept; CTS and DSR follow RTS and DTR, as on a
 * looped-back cable.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>
#include <stdint.h>

typedef struct {
    int baud, wordLength, stopBits, parity, flow, rcveTimeout, xmitTimeout, dtr, rts, eventMask;
    jobject line;
} Dev;

static void throwDriver(JNIEnv *env, const char *msg)
{
    jclass cls = (*env)->FindClass(env, "org/galvirio/ccs/drivers/commons/DriverException");
    if (cls != NULL) (*env)->ThrowNew(env, cls, msg);
}

static Dev *dev(jlong handle) { return (Dev *)(intptr_t)handle; }

static jclass lineClass(JNIEnv *env) { return (*env)->FindClass(env, "org/galvirio/ccs/stubs/serial/SerialLine"); }

static jmethodID lineMethod(JNIEnv *env, const char *name, const char *sig)
{
    return (*env)->GetMethodID(env, lineClass(env), name, sig);
}

/* Turns a pending Java exception into a DriverException with its text; returns 1 if there was one. */
static int failed(JNIEnv *env)
{
    jthrowable exc = (*env)->ExceptionOccurred(env);
    if (exc == NULL) return 0;
    (*env)->ExceptionClear(env);
    jmethodID str = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Object"), "toString", "()Ljava/lang/String;");
    jstring text = (*env)->CallObjectMethod(env, exc, str);
    const char *msg = (*env)->GetStringUTFChars(env, text, NULL);
    throwDriver(env, msg);
    (*env)->ReleaseStringUTFChars(env, text, msg);
    return 1;
}

static int available(JNIEnv *env, Dev *d)
{
    int n = (*env)->CallIntMethod(env, d->line, lineMethod(env, "available", "()I"));
    return failed(env) ? -1 : n;
}

static long long millis(void)
{
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return now.tv_sec * 1000LL + now.tv_nsec / 1000000;
}

#define FN(name) Java_org_galvirio_ccs_drivers_ftdi_FtdiLocal_##name

JNIEXPORT jlong JNICALL FN(openJNI)(JNIEnv *env, jclass cls, jint index, jstring serial)
{
    if (index < 0) { throwDriver(env, "Invalid device index"); return 0; }
    jstring name = serial;
    if (serial == NULL || (*env)->GetStringLength(env, serial) == 0) {
        char text[32];
        snprintf(text, sizeof text, "ftdi%d", index);
        name = (*env)->NewStringUTF(env, text);
    }
    jclass lc = lineClass(env);
    jobject line = (*env)->CallStaticObjectMethod(env, lc, (*env)->GetStaticMethodID(env, lc, "open",
                                                  "(Ljava/lang/String;II)Lorg/galvirio/ccs/stubs/serial/SerialLine;"), name, 9600, 8);
    if (failed(env)) return 0;
    Dev *d = calloc(1, sizeof(Dev));
    d->baud = 9600; d->wordLength = 8;
    d->line = (*env)->NewGlobalRef(env, line);
    return (jlong)(intptr_t)d;
}

JNIEXPORT void JNICALL FN(closeJNI)(JNIEnv *env, jclass cls, jlong h, jlong ev)
{
    Dev *d = dev(h);
    (*env)->CallVoidMethod(env, d->line, lineMethod(env, "close", "()V"));
    (*env)->DeleteGlobalRef(env, d->line);
    free(d);
    failed(env);
}

JNIEXPORT void JNICALL FN(setBaudrateJNI)(JNIEnv *env, jclass cls, jlong h, jint baud)
{
    if (baud <= 0) { throwDriver(env, "Invalid baud rate"); return; }
    dev(h)->baud = baud;
}

JNIEXPORT void JNICALL FN(setDataCharacteristicsJNI)(JNIEnv *env, jclass cls, jlong h, jint wl, jint sb, jint par)
{
    if ((wl != 7 && wl != 8) || (sb != 0 && sb != 2) || par < 0 || par > 4) {
        throwDriver(env, "Invalid data characteristics");
        return;
    }
    dev(h)->wordLength = wl; dev(h)->stopBits = sb; dev(h)->parity = par;
}

JNIEXPORT void JNICALL FN(setFlowControlJNI)(JNIEnv *env, jclass cls, jlong h, jint flow) { dev(h)->flow = flow; }

JNIEXPORT void JNICALL FN(setTimeoutsJNI)(JNIEnv *env, jclass cls, jlong h, jint rcve, jint xmit)
{
    dev(h)->rcveTimeout = rcve; dev(h)->xmitTimeout = xmit;
}

JNIEXPORT void JNICALL FN(setDtrJNI)(JNIEnv *env, jclass cls, jlong h) { dev(h)->dtr = 1; }
JNIEXPORT void JNICALL FN(clrDtrJNI)(JNIEnv *env, jclass cls, jlong h) { dev(h)->dtr = 0; }
JNIEXPORT void JNICALL FN(setRtsJNI)(JNIEnv *env, jclass cls, jlong h) { dev(h)->rts = 1; }
JNIEXPORT void JNICALL FN(clrRtsJNI)(JNIEnv *env, jclass cls, jlong h) { dev(h)->rts = 0; }

JNIEXPORT jlong JNICALL FN(enableEventsJNI)(JNIEnv *env, jclass cls, jlong h, jlong ev, jint mask)
{
    dev(h)->eventMask = mask;
    return h;
}

/* Returns the event bits that occurred: 1 (a character received) if enabled and data arrives
 * within timeout ms (0: forever). */
JNIEXPORT jint JNICALL FN(awaitEventJNI)(JNIEnv *env, jclass cls, jlong h, jlong ev, jint timeout)
{
    Dev *d = dev(h);
    if (!(d->eventMask & 1)) return 0;
    long long end = millis() + timeout;
    struct timespec pause = {0, 5000000};
    int n;
    while ((n = available(env, d)) == 0 && (timeout == 0 || millis() < end)) nanosleep(&pause, NULL);
    return n > 0 ? 1 : 0;
}

/* Reads count bytes, or what has arrived when the receive timeout passes (0: waits for all). */
JNIEXPORT jint JNICALL FN(readJNI)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint off, jint count)
{
    Dev *d = dev(h);
    jmethodID read = lineMethod(env, "read", "([BIII)I");
    long long end = millis() + d->rcveTimeout;
    int n = 0;
    while (n < count) {
        int wait = d->rcveTimeout == 0 ? 0 : (int)(end - millis());
        if (d->rcveTimeout != 0 && wait <= 0) break;
        int got = (*env)->CallIntMethod(env, d->line, read, data, off + n, count - n, wait);
        if (failed(env)) return 0;
        if (got == 0) break;
        n += got;
    }
    return n;
}

JNIEXPORT jint JNICALL FN(writeJNI)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint off, jint count)
{
    (*env)->CallVoidMethod(env, dev(h)->line, lineMethod(env, "write", "([BII)V"), data, off, count);
    return failed(env) ? 0 : count;
}

JNIEXPORT jint JNICALL FN(getQueueStatusJNI)(JNIEnv *env, jclass cls, jlong h)
{
    return available(env, dev(h));
}

JNIEXPORT jint JNICALL FN(getModemStatusJNI)(JNIEnv *env, jclass cls, jlong h)
{
    return (dev(h)->rts ? 1 << 4 : 0) | (dev(h)->dtr ? 1 << 5 : 0);
}
