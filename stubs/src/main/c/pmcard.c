/*
 * Stand-in for the JNI library "PMCard" (an I2C power-monitor adapter and the power sequencer
 * behind it): neither can be had here. The adapter has one port, number 0. Address, page and
 * rail settings are kept. The reading and the limits (under-fault, under-warn, over-warn,
 * over-fault) of each rail's voltage, current and temperature are the system property
 * org.galvirio.ccs.pmcard.rail<N>.<volt|curr|temp> = "<value>[,<limit>...]" (0 when unset).
 * Bytes written to an I2C address are what a later read of it returns.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define NUM_RAILS 16

static int isOpen, port = -1, addr, page, rail, print;
static unsigned char i2cMem[128][256];
static int i2cLen[128];

/* Reads the current rail's property of a type (0 volt, 1 curr, 2 temp) into value and limits. */
static void railValues(JNIEnv *env, int type, double v[5])
{
    static const char *types[] = {"volt", "curr", "temp"};
    char name[64];
    memset(v, 0, 5 * sizeof(double));
    snprintf(name, sizeof name, "org.galvirio.ccs.pmcard.rail%d.%s", rail, types[type]);
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
    if (value == NULL) return;
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    sscanf(text, "%lf,%lf,%lf,%lf,%lf", &v[0], &v[1], &v[2], &v[3], &v[4]);
    (*env)->ReleaseStringUTFChars(env, value, text);
}

static double reading(JNIEnv *env, int type)
{
    double v[5];
    if (!isOpen) return -1;
    railValues(env, type, v);
    return v[0];
}

#define FN(name) Java_org_galvirio_ccs_drivers_pmcard_PMCard_##name

JNIEXPORT jint JNICALL FN(setPrint)(JNIEnv *env, jobject obj, jint on) { int old = print; print = on; return old; }

JNIEXPORT jint JNICALL FN(getPorts)(JNIEnv *env, jobject obj, jint nmax, jshortArray ports)
{
    if (nmax < 1) return 0;
    jshort p = 0;
    (*env)->SetShortArrayRegion(env, ports, 0, 1, &p);
    return 1;
}

JNIEXPORT jint JNICALL FN(setOpen)(JNIEnv *env, jobject obj, jint devPort)
{
    if (devPort != 0) return -1;
    isOpen = 1; port = devPort;
    return 0;
}

JNIEXPORT jint JNICALL FN(setClose)(JNIEnv *env, jobject obj) { if (!isOpen) return -1; isOpen = 0; return 0; }
JNIEXPORT jint JNICALL FN(setAddr)(JNIEnv *env, jobject obj, jint a) { if (!isOpen || a < 0 || a > 127) return -1; addr = a; return 0; }
JNIEXPORT jint JNICALL FN(getAddr)(JNIEnv *env, jobject obj) { return isOpen ? addr : -1; }
JNIEXPORT jint JNICALL FN(setPage)(JNIEnv *env, jobject obj, jint p) { if (!isOpen || p < 0 || p >= NUM_RAILS) return -1; page = p; return 0; }
JNIEXPORT jint JNICALL FN(getPage)(JNIEnv *env, jobject obj) { return isOpen ? page : -1; }
JNIEXPORT jint JNICALL FN(setRail)(JNIEnv *env, jobject obj, jint r) { if (!isOpen || r < 0 || r >= NUM_RAILS) return -1; rail = r; page = r; return 0; }
JNIEXPORT jint JNICALL FN(getRail)(JNIEnv *env, jobject obj) { return isOpen ? rail : -1; }
JNIEXPORT jint JNICALL FN(clearFaults)(JNIEnv *env, jobject obj) { return isOpen ? 0 : -1; }

JNIEXPORT jint JNICALL FN(getStatus)(JNIEnv *env, jobject obj, jbyteArray status)
{
    if (!isOpen) return -1;
    jbyte zero[2] = {0, 0};
    (*env)->SetByteArrayRegion(env, status, 0, (*env)->GetArrayLength(env, status) < 2 ? 1 : 2, zero);
    return 0;
}

JNIEXPORT jdouble JNICALL FN(getTemp)(JNIEnv *env, jobject obj) { return reading(env, 2); }
JNIEXPORT jdouble JNICALL FN(getVOut)(JNIEnv *env, jobject obj) { return reading(env, 0); }
JNIEXPORT jdouble JNICALL FN(getIOut)(JNIEnv *env, jobject obj) { return reading(env, 1); }

JNIEXPORT jint JNICALL FN(getLimits)(JNIEnv *env, jobject obj, jint type, jdoubleArray lims)
{
    if (!isOpen || type < 0 || type > 2) return -1;
    double v[5];
    railValues(env, type, v);
    jsize n = (*env)->GetArrayLength(env, lims);
    (*env)->SetDoubleArrayRegion(env, lims, 0, n < 4 ? n : 4, v + 1);
    return 0;
}

JNIEXPORT jint JNICALL FN(i2cFree)(JNIEnv *env, jobject obj) { return 0; }
JNIEXPORT jint JNICALL FN(i2cSetTimeout)(JNIEnv *env, jobject obj, jshort t) { return isOpen ? t : -1; }
JNIEXPORT jint JNICALL FN(i2cSetBitrate)(JNIEnv *env, jobject obj, jint speed) { return isOpen ? speed : -1; }

/* Writes n bytes to the current address: they replace what it holds. Returns the count. */
JNIEXPORT jint JNICALL FN(i2cWrite)(JNIEnv *env, jobject obj, jshort n, jbyteArray data)
{
    if (!isOpen || n < 0 || n > 256) return -1;
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)i2cMem[addr]);
    i2cLen[addr] = n;
    return n;
}

/* Writes n bytes, then reads n1 bytes back from the same address; rn and n2 get the counts. */
JNIEXPORT jint JNICALL FN(i2cWriteRead)(JNIEnv *env, jobject obj, jshort n, jbyteArray wdata, jshortArray rn,
                                        jshort n1, jbyteArray rdata, jshortArray n2)
{
    if (FN(i2cWrite)(env, obj, n, wdata) < 0 || n1 < 0 || n1 > 256) return -1;
    jshort written = n, nread = n1;
    (*env)->SetShortArrayRegion(env, rn, 0, 1, &written);
    (*env)->SetByteArrayRegion(env, rdata, 0, n1, (jbyte *)i2cMem[addr]);
    (*env)->SetShortArrayRegion(env, n2, 0, 1, &nread);
    return 0;
}

/* Echoes the arguments it was given, to check the passing of each Java type. */
JNIEXPORT jstring JNICALL FN(JNITest)(JNIEnv *env, jobject obj, jstring test, jint ii, jintArray ivals, jshort smin,
                                      jshortArray sminArr, jbyteArray bminArr, jbyteArray barr)
{
    char text[512];
    const char *t = (*env)->GetStringUTFChars(env, test, NULL);
    snprintf(text, sizeof text, "%s %d [%d] %d [%d] [%d] [%d]", t, ii, (*env)->GetArrayLength(env, ivals), smin,
             (*env)->GetArrayLength(env, sminArr), (*env)->GetArrayLength(env, bminArr), (*env)->GetArrayLength(env, barr));
    (*env)->ReleaseStringUTFChars(env, test, t);
    return (*env)->NewStringUTF(env, text);
}
