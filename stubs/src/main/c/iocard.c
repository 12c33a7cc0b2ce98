/*
 * Stand-in for the JNI library "Iocard" (register and interrupt access to ISA and PCI I/O
 * cards): there are no such cards here. Each card, named by its base address, is a file of byte
 * registers: what is written reads back (words and longs little-endian). Input lines change from
 * outside: when the environment variable IOCARD_INPUT names a file (or /dev/stdin), attaching an
 * interrupt starts a reader of its lines "register value" (numbers in C notation); each line sets
 * that register and raises the interrupt, calling the callback method (int id, Object parm).
 * Other stand-ins wired to a card do the same through org.galvirio.ccs.stubs.iocard.IocardLines
 * (input), and read the lines that the card's driver writes (output).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>

#define MAX_REGS 256
#define MAX_CARDS 16

typedef struct {
    int base, nregs, used;
    unsigned char regs[MAX_REGS];
    jobject cbObj, cbParm;
    jmethodID cbMeth;
    int intId, attached;
} Card;

static Card cards[MAX_CARDS];
static JavaVM *jvm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void throwIocard(JNIEnv *env, const char *msg)
{
    jclass cls = (*env)->FindClass(env, "org/galvirio/ccs/drivers/iocard/IocardException");
    if (cls != NULL) (*env)->ThrowNew(env, cls, msg);
}

static jfieldID handleField(JNIEnv *env, jobject obj)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "handle", "J");
}

static Card *card(JNIEnv *env, jobject obj, int reg, int size)
{
    Card *c = (Card *)(intptr_t)(*env)->GetLongField(env, obj, handleField(env, obj));
    if (c == NULL) { throwIocard(env, "Card not initialized"); return NULL; }
    if (reg < 0 || reg + size > c->nregs) { throwIocard(env, "Invalid register"); return NULL; }
    return c;
}

/* The card at that base address, taken from the free ones when there is none yet. */
static Card *findCard(int base)
{
    Card *c = NULL;
    pthread_mutex_lock(&lock);
    for (int j = 0; j < MAX_CARDS && c == NULL; j++) if (cards[j].used && cards[j].base == base) c = &cards[j];
    for (int j = 0; j < MAX_CARDS && c == NULL; j++)
        if (!cards[j].used) { c = &cards[j]; c->used = 1; c->base = base; c->nregs = MAX_REGS; }
    pthread_mutex_unlock(&lock);
    return c;
}

/* Sets an input register of the card and raises its interrupt, if attached; false when the card's
   interrupt is detached. */
static int input(JNIEnv *env, Card *c, long reg, long value)
{
    pthread_mutex_lock(&lock);
    int live = c->attached && reg >= 0 && reg < c->nregs;
    if (reg >= 0 && reg < c->nregs) c->regs[reg] = (unsigned char)value;
    pthread_mutex_unlock(&lock);
    if (live) {
        (*env)->CallVoidMethod(env, c->cbObj, c->cbMeth, c->intId, c->cbParm);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
    }
    return c->attached;
}

#define FN(name) Java_org_galvirio_ccs_drivers_iocard_Iocard_##name

JNIEXPORT void JNICALL FN(initSys)(JNIEnv *env, jclass cls) { (*env)->GetJavaVM(env, &jvm); }

JNIEXPORT void JNICALL FN(init)(JNIEnv *env, jobject obj, jint base, jint nregs, jint irq)
{
    if (base < 0 || nregs <= 0 || nregs > MAX_REGS) { throwIocard(env, "Invalid base address or register count"); return; }
    Card *c = findCard(base);
    if (c == NULL) { throwIocard(env, "Too many cards"); return; }
    c->nregs = nregs;
    (*env)->SetLongField(env, obj, handleField(env, obj), (jlong)(intptr_t)c);
}

JNIEXPORT void JNICALL FN(term)(JNIEnv *env, jobject obj)
{
    if (card(env, obj, 0, 0) == NULL) return;
    (*env)->SetLongField(env, obj, handleField(env, obj), 0);
}

static jint readN(JNIEnv *env, jobject obj, int reg, int size)
{
    Card *c = card(env, obj, reg, size);
    if (c == NULL) return 0;
    unsigned v = 0;
    pthread_mutex_lock(&lock);
    for (int j = size - 1; j >= 0; j--) v = (v << 8) | c->regs[reg + j];
    pthread_mutex_unlock(&lock);
    return (jint)v;
}

static void updateN(JNIEnv *env, jobject obj, int reg, int size, unsigned mask, unsigned value)
{
    Card *c = card(env, obj, reg, size);
    if (c == NULL) return;
    pthread_mutex_lock(&lock);
    for (int j = 0; j < size; j++, mask >>= 8, value >>= 8)
        c->regs[reg + j] = (c->regs[reg + j] & ~mask) | (value & mask);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL FN(readB)(JNIEnv *env, jobject obj, jint reg) { return readN(env, obj, reg, 1); }
JNIEXPORT jint JNICALL FN(readW)(JNIEnv *env, jobject obj, jint reg) { return readN(env, obj, reg, 2); }
JNIEXPORT jint JNICALL FN(readL)(JNIEnv *env, jobject obj, jint reg) { return readN(env, obj, reg, 4); }
JNIEXPORT void JNICALL FN(writeB)(JNIEnv *env, jobject obj, jint reg, jint v) { updateN(env, obj, reg, 1, ~0u, v); }
JNIEXPORT void JNICALL FN(writeW)(JNIEnv *env, jobject obj, jint reg, jint v) { updateN(env, obj, reg, 2, ~0u, v); }
JNIEXPORT void JNICALL FN(writeL)(JNIEnv *env, jobject obj, jint reg, jint v) { updateN(env, obj, reg, 4, ~0u, v); }
JNIEXPORT void JNICALL FN(updateB)(JNIEnv *env, jobject obj, jint reg, jint m, jint v) { updateN(env, obj, reg, 1, m, v); }
JNIEXPORT void JNICALL FN(updateW)(JNIEnv *env, jobject obj, jint reg, jint m, jint v) { updateN(env, obj, reg, 2, m, v); }
JNIEXPORT void JNICALL FN(updateL)(JNIEnv *env, jobject obj, jint reg, jint m, jint v) { updateN(env, obj, reg, 4, m, v); }

/* Reads the input lines and raises the card's interrupt for each. */
static void *inputReader(void *arg)
{
    Card *c = arg;
    JNIEnv *env;
    FILE *in = fopen(getenv("IOCARD_INPUT"), "r");
    if (in == NULL) return NULL;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
    char line[128];
    while (fgets(line, sizeof line, in) != NULL) {
        char *end;
        long reg = strtol(line, &end, 0), value = strtol(end, NULL, 0);
        if (!input(env, c, reg, value)) break;
    }
    fclose(in);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT void JNICALL FN(attachInt)(JNIEnv *env, jobject obj, jint intId, jint vecAddr, jint stAddr, jint stMsk,
                                     jint enAddr, jint enMsk, jint eoi, jobject cbObj, jstring cbMeth, jobject cbParm)
{
    Card *c = card(env, obj, 0, 0);
    if (c == NULL) return;
    if (c->attached) { throwIocard(env, "Interrupt already attached"); return; }
    const char *name = (*env)->GetStringUTFChars(env, cbMeth, NULL);
    jmethodID mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cbObj), name, "(ILjava/lang/Object;)V");
    (*env)->ReleaseStringUTFChars(env, cbMeth, name);
    if (mid == NULL) { (*env)->ExceptionClear(env); throwIocard(env, "Callback method not found"); return; }
    c->cbObj = (*env)->NewGlobalRef(env, cbObj);
    c->cbParm = cbParm == NULL ? NULL : (*env)->NewGlobalRef(env, cbParm);
    c->cbMeth = mid;
    c->intId = intId;
    c->attached = 1;
    if (getenv("IOCARD_INPUT") != NULL) {
        pthread_t thr;
        pthread_create(&thr, NULL, inputReader, c);
        pthread_detach(thr);
    }
}

JNIEXPORT void JNICALL FN(detachInt)(JNIEnv *env, jobject obj, jint intId)
{
    Card *c = card(env, obj, 0, 0);
    if (c == NULL) return;
    if (!c->attached || c->intId != intId) { throwIocard(env, "Interrupt not attached"); return; }
    pthread_mutex_lock(&lock);
    c->attached = 0;
    pthread_mutex_unlock(&lock);
}

#define LINES(name) Java_org_galvirio_ccs_stubs_iocard_IocardLines_##name

JNIEXPORT void JNICALL LINES(input)(JNIEnv *env, jclass cls, jint base, jint reg, jint value)
{
    Card *c = findCard(base);
    if (c != NULL) input(env, c, reg, value);
}

JNIEXPORT jint JNICALL LINES(output)(JNIEnv *env, jclass cls, jint base, jint reg)
{
    Card *c = findCard(base);
    if (c == NULL || reg < 0 || reg >= c->nregs) return 0;
    pthread_mutex_lock(&lock);
    jint v = c->regs[reg];
    pthread_mutex_unlock(&lock);
    return v;
}
