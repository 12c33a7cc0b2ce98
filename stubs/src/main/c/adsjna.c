/*
 * Stand-in for the native ADS library "AdsJNA" (loaded through JNA) and the PLC it talks to:
 * neither can be had here. The PLC is reached only at an address of this machine: a route to any
 * other address fails as unreachable. Its memory is a 64 KB area per index group, zero until
 * written; variables are located through a symbol table read from the file named by the
 * environment variable ADS_SYMBOLS (lines "name group offset size [element size]", numbers in C
 * notation); "name[i]" is element i of an array symbol. Handles, notifications (cyclic, or on
 * change, at the requested cycle time), the ADS state and timeouts are kept.
 */
#include <arpa/inet.h>
#include <ifaddrs.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <unistd.h>

#pragma pack(push, 1)
typedef struct { uint8_t b[6]; } AmsNetId;
typedef struct { AmsNetId netId; uint16_t port; } AmsAddr;
typedef struct { uint32_t cbLength, nTransMode, nMaxDelay, nCycleTime; } AdsNotificationAttrib;
typedef struct { int64_t nTimeStamp; uint32_t hNotification, cbSampleSize; } AdsNotificationHeader;
typedef struct { uint8_t version, revision; uint16_t build; } AdsVersion;
#pragma pack(pop)

typedef void (*LogCallback)(int level, const char *msg);
typedef void (*NotifyCallback)(AmsAddr *addr, AdsNotificationHeader *header, uint32_t hUser);

enum { ERR_NO_ROUTE = 7, ERR_NOT_SUPPORTED = 1793, ERR_GROUP = 1794, ERR_OFFSET = 1795, ERR_SIZE = 1797,
       ERR_SYMBOL = 1808, ERR_NOTIFY_HANDLE = 1812, ERR_HANDLE = 1821, ERR_PORT = 1864 };

#define MEM_SIZE 65536
#define MAX 64

typedef struct { char name[64]; uint32_t group, offset, size, elem; } Symbol;
typedef struct { int used; uint32_t group, offset, size; } Handle;
typedef struct {
    int used, stop;
    uint32_t group, offset, size, mode, cycleMs, hUser;
    AmsAddr addr;
    NotifyCallback cb;
    pthread_t thread;
} Notify;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static LogCallback logger;
static AmsNetId localId;
static AmsNetId routes[MAX];
static int nRoutes, portOpen[MAX], timeouts[MAX], symbolsRead, nSymbols;
static Symbol symbols[MAX];
static Handle handles[MAX];
static Notify notifies[MAX];
static uint32_t groups[MAX];
static uint8_t *memories[MAX];
static uint16_t adsState = 5, devState;

static void logMsg(int level, const char *msg) { if (logger != NULL) logger(level, msg); }

void setExternalLogger(LogCallback cb) { logger = cb; }
void AdsSetLocalAddress(AmsNetId *id) { localId = *id; }

static int isLocalAddress(const char *ip)
{
    struct in_addr a;
    if (inet_pton(AF_INET, ip, &a) != 1) return 0;
    if ((ntohl(a.s_addr) >> 24) == 127) return 1;
    struct ifaddrs *ifs, *i;
    int found = 0;
    if (getifaddrs(&ifs) != 0) return 0;
    for (i = ifs; i != NULL; i = i->ifa_next)
        if (i->ifa_addr != NULL && i->ifa_addr->sa_family == AF_INET
            && ((struct sockaddr_in *)i->ifa_addr)->sin_addr.s_addr == a.s_addr) found = 1;
    freeifaddrs(ifs);
    return found;
}

int64_t AdsAddRoute(AmsNetId *id, const char *ip)
{
    char msg[128];
    snprintf(msg, sizeof msg, "Adding route to %s", ip);
    logMsg(1, msg);
    if (!isLocalAddress(ip)) return 10060;
    pthread_mutex_lock(&lock);
    if (nRoutes < MAX) routes[nRoutes++] = *id;
    pthread_mutex_unlock(&lock);
    return 0;
}

void AdsDelRoute(AmsNetId *id)
{
    pthread_mutex_lock(&lock);
    for (int j = 0; j < nRoutes; j++)
        if (memcmp(&routes[j], id, sizeof *id) == 0) { routes[j] = routes[--nRoutes]; break; }
    pthread_mutex_unlock(&lock);
}

int64_t AdsPortOpenEx(void)
{
    pthread_mutex_lock(&lock);
    int p = 0;
    for (int j = 1; j < MAX && p == 0; j++) if (!portOpen[j]) { portOpen[j] = 1; timeouts[j] = 5000; p = j; }
    pthread_mutex_unlock(&lock);
    return p == 0 ? 0 : 30000 + p;
}

static int portIndex(int64_t port) { int j = (int)(port - 30000); return j > 0 && j < MAX && portOpen[j] ? j : 0; }

int64_t AdsPortCloseEx(int64_t port)
{
    int j = portIndex(port);
    if (j == 0) return ERR_PORT;
    portOpen[j] = 0;
    return 0;
}

int64_t AdsGetLocalAddressEx(int64_t port, AmsAddr *addr)
{
    if (portIndex(port) == 0) return ERR_PORT;
    addr->netId = localId;
    addr->port = (uint16_t)port;
    return 0;
}

int64_t AdsSyncGetTimeoutEx(int64_t port, uint32_t *timeout)
{
    int j = portIndex(port);
    if (j == 0) return ERR_PORT;
    *timeout = timeouts[j];
    return 0;
}

int64_t AdsSyncSetTimeoutEx(int64_t port, uint32_t timeout)
{
    int j = portIndex(port);
    if (j == 0) return ERR_PORT;
    timeouts[j] = timeout;
    return 0;
}

/* Checks the port and the route to the target; lock held. */
static int64_t checkTarget(int64_t port, AmsAddr *addr)
{
    if (portIndex(port) == 0) return ERR_PORT;
    for (int j = 0; j < nRoutes; j++) if (memcmp(&routes[j], &addr->netId, sizeof(AmsNetId)) == 0) return 0;
    return ERR_NO_ROUTE;
}

static void readSymbols(void)
{
    symbolsRead = 1;
    const char *file = getenv("ADS_SYMBOLS");
    FILE *in = file == NULL ? NULL : fopen(file, "r");
    if (in == NULL) return;
    char line[256];
    while (fgets(line, sizeof line, in) != NULL && nSymbols < MAX) {
        Symbol *s = &symbols[nSymbols];
        s->elem = 1;
        if (line[0] != '#' && sscanf(line, "%63s %i %i %i %i", s->name, (int *)&s->group, (int *)&s->offset,
                                     (int *)&s->size, (int *)&s->elem) >= 4) nSymbols++;
    }
    fclose(in);
}

/* Finds a symbol, or an element of an array symbol; lock held. */
static int findSymbol(const char *name, uint32_t *group, uint32_t *offset, uint32_t *size)
{
    if (!symbolsRead) readSymbols();
    char base[64];
    unsigned index = 0;
    int elem = sscanf(name, "%63[^[][%u]", base, &index) == 2;
    for (int j = 0; j < nSymbols; j++) {
        Symbol *s = &symbols[j];
        if (strcmp(s->name, elem ? base : name) != 0) continue;
        if (elem && (index + 1) * s->elem > s->size) return 0;
        *group = s->group;
        *offset = s->offset + (elem ? index * s->elem : 0);
        *size = elem ? s->elem : s->size;
        return 1;
    }
    return 0;
}

/* The memory of an index group, created on first use; lock held. */
static uint8_t *memory(uint32_t group)
{
    int j;
    for (j = 0; j < MAX && memories[j] != NULL; j++) if (groups[j] == group) return memories[j];
    if (j == MAX) return NULL;
    groups[j] = group;
    return memories[j] = calloc(MEM_SIZE, 1);
}

/* Resolves group and offset (a handle in group 0xF005) to memory; lock held. */
static int64_t locate(uint32_t group, uint32_t offset, uint32_t len, uint8_t **where)
{
    if (group == 0xF005) {
        if (offset == 0 || offset >= MAX || !handles[offset].used) return ERR_HANDLE;
        if (len > handles[offset].size) return ERR_SIZE;
        group = handles[offset].group;
        offset = handles[offset].offset;
    } else if (group >= 0xF000) {
        return ERR_GROUP;
    }
    if ((uint64_t)offset + len > MEM_SIZE) return ERR_OFFSET;
    uint8_t *mem = memory(group);
    if (mem == NULL) return ERR_GROUP;
    *where = mem + offset;
    return 0;
}

int64_t AdsSyncReadReqEx2(int64_t port, AmsAddr *addr, uint32_t group, uint32_t offset, uint32_t len,
                          void *data, uint32_t *bytesRead)
{
    uint8_t *where;
    pthread_mutex_lock(&lock);
    int64_t status = checkTarget(port, addr);
    if (status == 0) status = locate(group, offset, len, &where);
    if (status == 0) memcpy(data, where, len);
    pthread_mutex_unlock(&lock);
    if (status == 0 && bytesRead != NULL) *bytesRead = len;
    return status;
}

int64_t AdsSyncWriteReqEx(int64_t port, AmsAddr *addr, uint32_t group, uint32_t offset, uint32_t len, void *data)
{
    uint8_t *where;
    pthread_mutex_lock(&lock);
    int64_t status = checkTarget(port, addr);
    if (status == 0 && group == 0xF006) {
        uint32_t h;
        if (len < 4) status = ERR_SIZE;
        else {
            memcpy(&h, data, 4);
            if (h == 0 || h >= MAX || !handles[h].used) status = ERR_HANDLE;
            else handles[h].used = 0;
        }
    } else if (status == 0) {
        status = locate(group, offset, len, &where);
        if (status == 0) memcpy(where, data, len);
    }
    pthread_mutex_unlock(&lock);
    return status;
}

int64_t AdsSyncReadWriteReqEx2(int64_t port, AmsAddr *addr, uint32_t group, uint32_t offset, uint32_t rlen,
                               void *rdata, uint32_t wlen, void *wdata, uint32_t *bytesRead)
{
    char name[64];
    uint32_t g, o, s;
    if (wlen >= sizeof name) return ERR_SIZE;
    memcpy(name, wdata, wlen);
    name[wlen] = 0;
    pthread_mutex_lock(&lock);
    int64_t status = checkTarget(port, addr);
    uint32_t n = 0;
    if (status != 0) {
    } else if (group != 0xF003 && group != 0xF007) {
        status = ERR_NOT_SUPPORTED;
    } else if (!findSymbol(name, &g, &o, &s)) {
        status = ERR_SYMBOL;
    } else if (group == 0xF003) {
        uint32_t h = 0;
        for (uint32_t j = 1; j < MAX && h == 0; j++) if (!handles[j].used) h = j;
        if (h == 0 || rlen < 4) status = ERR_SIZE;
        else { handles[h] = (Handle){1, g, o, s}; memcpy(rdata, &h, 4); n = 4; }
    } else {
        uint32_t info[3] = {g, o, s};
        if (rlen < 12) status = ERR_SIZE;
        else { memcpy(rdata, info, 12); n = 12; }
    }
    pthread_mutex_unlock(&lock);
    if (bytesRead != NULL) *bytesRead = n;
    return status;
}

int64_t AdsSyncReadStateReqEx(int64_t port, AmsAddr *addr, uint16_t *ads, uint16_t *dev)
{
    pthread_mutex_lock(&lock);
    int64_t status = checkTarget(port, addr);
    if (status == 0) { *ads = adsState; *dev = devState; }
    pthread_mutex_unlock(&lock);
    return status;
}

int64_t AdsSyncWriteControlReqEx(int64_t port, AmsAddr *addr, uint16_t ads, uint16_t dev, uint32_t len, void *data)
{
    pthread_mutex_lock(&lock);
    int64_t status = checkTarget(port, addr);
    if (status == 0) { adsState = ads; devState = dev; }
    pthread_mutex_unlock(&lock);
    return status;
}

int64_t AdsSyncReadDeviceInfoReqEx(int64_t port, AmsAddr *addr, char *name, AdsVersion *version)
{
    return ERR_NOT_SUPPORTED;
}

static void *notifier(void *arg)
{
    Notify *n = arg;
    uint8_t *buf = calloc(1, sizeof(AdsNotificationHeader) + n->size), *last = calloc(1, n->size);
    AdsNotificationHeader *hdr = (AdsNotificationHeader *)buf;
    int first = 1;
    while (!n->stop) {
        uint8_t *where;
        pthread_mutex_lock(&lock);
        int ok = locate(n->group, n->offset, n->size, &where) == 0;
        if (ok) memcpy(buf + sizeof *hdr, where, n->size);
        pthread_mutex_unlock(&lock);
        if (ok && (first || n->mode != 4 || memcmp(last, buf + sizeof *hdr, n->size) != 0)) {
            struct timeval tv;
            gettimeofday(&tv, NULL);
            hdr->nTimeStamp = ((int64_t)tv.tv_sec + 11644473600LL) * 10000000 + tv.tv_usec * 10;
            hdr->hNotification = (uint32_t)(n - notifies);
            hdr->cbSampleSize = n->size;
            memcpy(last, buf + sizeof *hdr, n->size);
            first = 0;
            n->cb(&n->addr, hdr, n->hUser);
        }
        usleep(n->cycleMs * 1000);
    }
    free(buf);
    free(last);
    return NULL;
}

int64_t AdsSyncAddDeviceNotificationReqEx(int64_t port, AmsAddr *addr, uint32_t group, uint32_t offset,
                                          AdsNotificationAttrib *attrib, NotifyCallback cb, uint32_t hUser,
                                          uint32_t *pNotification)
{
    uint8_t *where;
    pthread_mutex_lock(&lock);
    int64_t status = checkTarget(port, addr);
    if (status == 0) status = locate(group, offset, attrib->cbLength, &where);
    Notify *n = NULL;
    for (int j = 1; j < MAX && status == 0 && n == NULL; j++) if (!notifies[j].used) n = &notifies[j];
    if (status == 0 && n == NULL) status = ERR_NOTIFY_HANDLE;
    if (status == 0) {
        *n = (Notify){1, 0, group, offset, attrib->cbLength, attrib->nTransMode,
                      attrib->nCycleTime / 10000 < 10 ? 10 : attrib->nCycleTime / 10000, hUser, *addr, cb};
        *pNotification = (uint32_t)(n - notifies);
        pthread_create(&n->thread, NULL, notifier, n);
    }
    pthread_mutex_unlock(&lock);
    return status;
}

int64_t AdsSyncDelDeviceNotificationReqEx(int64_t port, AmsAddr *addr, uint32_t hNotification)
{
    pthread_mutex_lock(&lock);
    int64_t status = checkTarget(port, addr);
    Notify *n = hNotification > 0 && hNotification < MAX ? &notifies[hNotification] : NULL;
    if (status == 0 && (n == NULL || !n->used || n->stop)) status = ERR_NOTIFY_HANDLE;
    if (status == 0) n->stop = 1;
    pthread_mutex_unlock(&lock);
    if (status == 0) { pthread_join(n->thread, NULL); n->used = 0; }
    return status;
}
