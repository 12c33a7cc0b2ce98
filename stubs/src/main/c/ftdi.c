/*
 * Stand-in for the JNI library "Ftdi" (FTDI USB-serial adapters): no adapters are attached here.
 * Any index or serial number opens an adapter whose line is looped back: bytes written are the
 * bytes read. Settings are kept; CTS and DSR follow RTS and DTR, as on a looped-back cable.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <errno.h>
#include <stdint.h>

#define BUF_SIZE 65536

typedef struct {
    int baud, wordLength, stopBits, parity, flow, rcveTimeout, xmitTimeout, dtr, rts, eventMask;
    unsigned char buf[BUF_SIZE];
    int head, count;
    pthread_mutex_t lock;
    pthread_cond_t ready;
} Dev;

static void throwDriver(JNIEnv *env, const char *msg)
{
    jclass cls = (*env)->FindClass(env, "org/galvirio/ccs/drivers/commons/DriverException");
    if (cls != NULL) (*env)->ThrowNew(env, cls, msg);
}

static Dev *dev(jlong handle) { return (Dev *)(intptr_t)handle; }

/* Waits until at least want bytes are buffered or timeout ms pass (0: forever); lock held. */
static void awaitData(Dev *d, int want, int timeout)
{
    struct timespec end;
    clock_gettime(CLOCK_REALTIME, &end);
    end.tv_sec += timeout / 1000;
    end.tv_nsec += (long)(timeout % 1000) * 1000000;
    if (end.tv_nsec >= 1000000000) { end.tv_sec++; end.tv_nsec -= 1000000000; }
    while (d->count < want) {
        if (timeout == 0) pthread_cond_wait(&d->ready, &d->lock);
        else if (pthread_cond_timedwait(&d->ready, &d->lock, &end) == ETIMEDOUT) break;
    }
}

#define FN(name) Java_org_galvirio_ccs_drivers_ftdi_FtdiLocal_##name

JNIEXPORT jlong JNICALL FN(openJNI)(JNIEnv *env, jclass cls, jint index, jstring serial)
{
    if (index < 0) { throwDriver(env, "Invalid device index"); return 0; }
    Dev *d = calloc(1, sizeof(Dev));
    d->baud = 9600; d->wordLength = 8;
    pthread_mutex_init(&d->lock, NULL);
    pthread_cond_init(&d->ready, NULL);
    return (jlong)(intptr_t)d;
}

JNIEXPORT void JNICALL FN(closeJNI)(JNIEnv *env, jclass cls, jlong h, jlong ev)
{
    Dev *d = dev(h);
    pthread_mutex_destroy(&d->lock);
    pthread_cond_destroy(&d->ready);
    free(d);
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

/* Returns the event bits that occurred: 1 (a character received) if enabled and data arrives. */
JNIEXPORT jint JNICALL FN(awaitEventJNI)(JNIEnv *env, jclass cls, jlong h, jlong ev, jint timeout)
{
    Dev *d = dev(h);
    int events = 0;
    pthread_mutex_lock(&d->lock);
    if (d->eventMask & 1) {
        awaitData(d, 1, timeout);
        if (d->count > 0) events = 1;
    }
    pthread_mutex_unlock(&d->lock);
    return events;
}

/* Reads count bytes, or what has arrived when the receive timeout passes. */
JNIEXPORT jint JNICALL FN(readJNI)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint off, jint count)
{
    Dev *d = dev(h);
    pthread_mutex_lock(&d->lock);
    awaitData(d, count < BUF_SIZE ? count : BUF_SIZE, d->rcveTimeout);
    int n = d->count < count ? d->count : count;
    for (int j = 0; j < n; j++) {
        jbyte b = d->buf[(d->head + j) % BUF_SIZE];
        (*env)->SetByteArrayRegion(env, data, off + j, 1, &b);
    }
    d->head = (d->head + n) % BUF_SIZE;
    d->count -= n;
    pthread_mutex_unlock(&d->lock);
    return n;
}

JNIEXPORT jint JNICALL FN(writeJNI)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint off, jint count)
{
    Dev *d = dev(h);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&d->lock);
    int n = BUF_SIZE - d->count < count ? BUF_SIZE - d->count : count;
    for (int j = 0; j < n; j++) d->buf[(d->head + d->count + j) % BUF_SIZE] = bytes[off + j];
    d->count += n;
    pthread_cond_broadcast(&d->ready);
    pthread_mutex_unlock(&d->lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return n;
}

JNIEXPORT jint JNICALL FN(getQueueStatusJNI)(JNIEnv *env, jclass cls, jlong h)
{
    Dev *d = dev(h);
    pthread_mutex_lock(&d->lock);
    int n = d->count;
    pthread_mutex_unlock(&d->lock);
    return n;
}

JNIEXPORT jint JNICALL FN(getModemStatusJNI)(JNIEnv *env, jclass cls, jlong h)
{
    return (dev(h)->rts ? 1 << 4 : 0) | (dev(h)->dtr ? 1 << 5 : 0);
}
