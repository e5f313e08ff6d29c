/*
 * Stand-in for libudbauth.so, the sign-in engine behind com.yy.udbauth.AuthJNI and
 * com.yy.udbauth.deviceidentifiertest.VirtualDevice; built by gcc during the Maven build.
 * It keeps what it is given and computes every result from its inputs and what it keeps
 * (FNV-1a hashes in hex for credits, tokens, tickets and OTPs; Base64 for device data).
 * It talks to no server: requests go back to Java through AuthJNI.onSendToServer, responses
 * through AuthJNI.onLoginRes and then onAuthRes, log lines through AuthJNI.onLogOutput.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/utsname.h>
#include <unistd.h>

typedef struct { char *data; size_t len; } buf_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static buf_t info, header_ext, devinfo_ext, last_req, verify_appids, cleared_uids;
static int carrier_type, net_status, server_time, anti_section;

static buf_t copy_of(const char *data, size_t len) {
    buf_t b = { NULL, len };
    if (data) {
        b.data = malloc(len + 1);
        memcpy(b.data, data, len);
        b.data[len] = 0;
    }
    return b;
}

/* A Java byte[] as a NUL-terminated copy; data is NULL for a null array. */
static buf_t from_java(JNIEnv *env, jbyteArray arr) {
    buf_t b = { NULL, 0 };
    if (!arr) return b;
    b.len = (size_t)(*env)->GetArrayLength(env, arr);
    b.data = malloc(b.len + 1);
    (*env)->GetByteArrayRegion(env, arr, 0, (jsize)b.len, (jbyte *)b.data);
    b.data[b.len] = 0;
    return b;
}

static jbyteArray to_java(JNIEnv *env, const char *data, size_t len) {
    if (!data) return NULL;
    jbyteArray arr = (*env)->NewByteArray(env, (jsize)len);
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize)len, (const jbyte *)data);
    return arr;
}

static void keep(buf_t *slot, buf_t value) {
    pthread_mutex_lock(&lock);
    free(slot->data);
    *slot = value;
    pthread_mutex_unlock(&lock);
}

static buf_t kept(const buf_t *slot) {
    pthread_mutex_lock(&lock);
    buf_t b = copy_of(slot->data, slot->len);
    pthread_mutex_unlock(&lock);
    return b;
}

static int has_info(void) {
    pthread_mutex_lock(&lock);
    int ok = info.len > 0;
    pthread_mutex_unlock(&lock);
    return ok;
}

/* AuthJNI.instance(), found through the class loader of the native method that runs. */
static jobject self(JNIEnv *env, jclass *cls) {
    *cls = (*env)->FindClass(env, "com/yy/udbauth/AuthJNI");
    jmethodID m = (*env)->GetStaticMethodID(env, *cls, "instance", "()Lcom/yy/udbauth/AuthJNI;");
    return (*env)->CallStaticObjectMethod(env, *cls, m);
}

static void call_bytes(JNIEnv *env, const char *method, const char *data, size_t len) {
    jclass cls;
    jobject obj = self(env, &cls);
    jbyteArray arr = to_java(env, data, len);
    (*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, cls, method, "([B)V"), arr);
    (*env)->DeleteLocalRef(env, arr);
}

static void log_line(JNIEnv *env, const char *fmt, ...) {
    char line[1024] = "UDBAuth";
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line + 7, sizeof(line) - 7, fmt, ap);
    va_end(ap);
    call_bytes(env, "onLogOutput", line, strlen(line));
}

/* FNV-1a over the parts, each followed by a 0 byte so that ("ab","c") and ("a","bc") differ. */
static uint64_t hash_parts(const char **parts, int n) {
    uint64_t h = 1469598103934665603ULL;
    for (int i = 0; i < n; i++) {
        for (const char *p = parts[i] ? parts[i] : ""; ; p++) {
            h ^= (unsigned char)*p;
            h *= 1099511628211ULL;
            if (!*p) break;
        }
    }
    return h;
}

/* hash of the label, the inputs and the kept device info; NULL before setUdbInfo.
   raw: the 8 hash bytes; otherwise 16 hex characters. */
static jbyteArray hashed(JNIEnv *env, int raw, const char *label, const char *a, const char *b, const char *c) {
    buf_t i = kept(&info);
    if (!i.len) {
        free(i.data);
        return NULL;
    }
    const char *parts[] = { label, a, b, c, i.data };
    uint64_t h = hash_parts(parts, 5);
    free(i.data);
    char out[17];
    if (raw) {
        for (int k = 0; k < 8; k++) out[k] = (char)(h >> (56 - 8 * k));
        return to_java(env, out, 8);
    }
    snprintf(out, sizeof(out), "%016llx", (unsigned long long)h);
    return to_java(env, out, 16);
}

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static buf_t base64_encode(const unsigned char *in, size_t len) {
    buf_t out = { malloc(4 * ((len + 2) / 3) + 1), 0 };
    for (size_t i = 0; i < len; i += 3) {
        uint32_t v = (uint32_t)in[i] << 16 | (i + 1 < len ? in[i + 1] << 8 : 0) | (i + 2 < len ? in[i + 2] : 0);
        out.data[out.len++] = B64[v >> 18 & 63];
        out.data[out.len++] = B64[v >> 12 & 63];
        out.data[out.len++] = i + 1 < len ? B64[v >> 6 & 63] : '=';
        out.data[out.len++] = i + 2 < len ? B64[v & 63] : '=';
    }
    out.data[out.len] = 0;
    return out;
}

/* data is NULL when the input is not Base64. */
static buf_t base64_decode(const char *in, size_t len) {
    buf_t out = { malloc(len + 1), 0 };
    uint32_t v = 0;
    int bits = 0, pad = 0;
    for (size_t i = 0; i < len; i++) {
        const char *p = strchr(B64, in[i]);
        if (in[i] == '=') {
            pad++;
            continue;
        }
        if (!in[i] || !p || pad) {
            free(out.data);
            out.data = NULL;
            return out;
        }
        v = v << 6 | (uint32_t)(p - B64);
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out.data[out.len++] = (char)(v >> bits);
        }
    }
    if (len == 0 || len % 4 != 0) {
        free(out.data);
        out.data = NULL;
    }
    return out;
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_yy_udbauth_AuthJNI_##name

JNI(jboolean, setUdbInfo)(JNIEnv *env, jclass cls, jbyteArray json) {
    buf_t b = from_java(env, json);
    jboolean ok = b.len > 0;
    keep(&info, b);
    log_line(env, "setUdbInfo:%s", ok ? "ok" : "empty");
    return ok;
}

JNI(jboolean, setDeviceInfoExtend)(JNIEnv *env, jclass cls, jbyteArray json) {
    buf_t b = from_java(env, json);
    jboolean ok = b.len > 0;
    log_line(env, "setDeviceInfoExtend:%s", ok ? b.data : "empty");
    keep(&devinfo_ext, b);
    return ok;
}

JNI(jboolean, setHeaderExtend)(JNIEnv *env, jclass cls, jbyteArray json) {
    buf_t b = from_java(env, json);
    jboolean ok = b.len > 0;
    log_line(env, "setHeaderExtend:%s", ok ? b.data : "empty");
    keep(&header_ext, b);
    return ok;
}

JNI(jboolean, loadlib)(JNIEnv *env, jobject thiz) {
    return has_info();
}

JNI(void, initWatcher)(JNIEnv *env, jobject thiz) {
    log_line(env, "initWatcher:%s", has_info() ? "started" : "no udb info");
}

JNI(jboolean, initLibrary)(JNIEnv *env, jobject thiz, jint net_type, jint platform, jbyteArray extra) {
    log_line(env, "initLibrary:%d,%d", net_type, platform);
    return has_info();
}

JNI(jboolean, initSuccess)(JNIEnv *env, jobject thiz) {
    return has_info();
}

static void keep_int(JNIEnv *env, int *slot, int value, const char *name) {
    pthread_mutex_lock(&lock);
    *slot = value;
    pthread_mutex_unlock(&lock);
    log_line(env, "%s:%d", name, value);
}

JNI(void, setCarrierType)(JNIEnv *env, jclass cls, jint v) { keep_int(env, &carrier_type, v, "setCarrierType"); }
JNI(void, setNetStatus)(JNIEnv *env, jclass cls, jint v) { keep_int(env, &net_status, v, "setNetStatus"); }
JNI(void, syncServerTime)(JNIEnv *env, jclass cls, jint v) { keep_int(env, &server_time, v, "syncServerTime"); }
JNI(void, setAntiSectionEnable)(JNIEnv *env, jclass cls, jboolean v) { keep_int(env, &anti_section, v, "setAntiSectionEnable"); }

JNI(void, sendAntiReportReq)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int anti = anti_section;
    pthread_mutex_unlock(&lock);
    log_line(env, "sendAntiReportReq:anti=%d", anti);
}

JNI(void, insertVerifyAppid)(JNIEnv *env, jclass cls, jbyteArray appid) {
    buf_t a = from_java(env, appid);
    buf_t all = kept(&verify_appids);
    buf_t joined = { malloc(all.len + a.len + 2), 0 };
    joined.len = (size_t)sprintf(joined.data, "%s%s%s", all.data ? all.data : "", all.len ? "," : "", a.data ? a.data : "");
    keep(&verify_appids, joined);
    log_line(env, "insertVerifyAppid:%s", joined.data);
    free(a.data);
    free(all.data);
}

JNI(void, sendRequest)(JNIEnv *env, jclass cls, jbyteArray data) {
    buf_t req = from_java(env, data);
    keep(&last_req, copy_of(req.data, req.len));
    log_line(env, "sendRequest:%zu bytes", req.len);
    call_bytes(env, "onSendToServer", req.data, req.len);
    free(req.data);
}

JNI(void, handleResponse)(JNIEnv *env, jclass cls, jbyteArray data) {
    buf_t res = from_java(env, data);
    buf_t req = kept(&last_req);
    log_line(env, "handleResponse:%zu bytes", res.len);
    jobject obj = self(env, &cls);
    jbyteArray req_arr = to_java(env, req.data ? req.data : "", req.len);
    jboolean taken = (*env)->CallBooleanMethod(env, obj, (*env)->GetMethodID(env, cls, "onLoginRes", "(I[B[B)Z"),
                                               0, req_arr, data);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        taken = JNI_FALSE;
    }
    if (!taken) call_bytes(env, "onAuthRes", res.data, res.len);
    free(res.data);
    free(req.data);
}

JNI(void, reAuth)(JNIEnv *env, jclass cls) {
    buf_t req = kept(&last_req);
    log_line(env, "reAuth:%s", req.data ? "resend" : "no request");
    if (req.data) call_bytes(env, "onSendToServer", req.data, req.len);
    free(req.data);
}

JNI(void, logout)(JNIEnv *env, jclass cls) {
    keep(&last_req, copy_of(NULL, 0));
    log_line(env, "logout");
}

JNI(jbyteArray, getDeviceData)(JNIEnv *env, jclass cls) {
    buf_t i = kept(&info);
    if (!i.len) {
        free(i.data);
        return NULL;
    }
    buf_t enc = base64_encode((const unsigned char *)i.data, i.len);
    jbyteArray arr = to_java(env, enc.data, enc.len);
    free(enc.data);
    free(i.data);
    return arr;
}

JNI(jbyteArray, decodeQRLoginData)(JNIEnv *env, jclass cls, jbyteArray packet) {
    buf_t p = from_java(env, packet);
    buf_t dec = base64_decode(p.data ? p.data : "", p.len);
    jbyteArray arr = to_java(env, dec.data, dec.len);
    free(dec.data);
    free(p.data);
    return arr;
}

/* cleared_uids holds "\nuid\n" entries */
static int is_cleared(const char *uid) {
    char key[512];
    snprintf(key, sizeof(key), "\n%s\n", uid);
    pthread_mutex_lock(&lock);
    int found = cleared_uids.data && strstr(cleared_uids.data, key);
    pthread_mutex_unlock(&lock);
    return found;
}

JNI(jbyteArray, getCredit)(JNIEnv *env, jclass cls, jbyteArray uid) {
    buf_t u = from_java(env, uid);
    jbyteArray arr = is_cleared(u.data) ? NULL : hashed(env, 0, "credit", u.data, NULL, NULL);
    free(u.data);
    return arr;
}

JNI(void, clearCredit)(JNIEnv *env, jclass cls, jbyteArray uid) {
    buf_t u = from_java(env, uid);
    if (!is_cleared(u.data)) {
        buf_t all = kept(&cleared_uids);
        buf_t joined = { malloc(all.len + u.len + 3), 0 };
        joined.len = (size_t)sprintf(joined.data, "%s\n%s\n", all.data ? all.data : "", u.data);
        keep(&cleared_uids, joined);
        free(all.data);
    }
    log_line(env, "clearCredit:%s", u.data);
    free(u.data);
}

/* hashed() of one or two Java inputs */
static jbyteArray hashed_java(JNIEnv *env, int raw, const char *label, jbyteArray x, jbyteArray y) {
    buf_t a = from_java(env, x), b = from_java(env, y);
    jbyteArray arr = hashed(env, raw, label, a.data, b.data, NULL);
    free(a.data);
    free(b.data);
    return arr;
}

JNI(jbyteArray, getToken)(JNIEnv *env, jclass cls, jbyteArray appid, jint type) {
    return hashed_java(env, type == 0, "token", appid, NULL);
}

JNI(jbyteArray, getToken2)(JNIEnv *env, jclass cls, jbyteArray appid, jint type, jbyteArray addition) {
    return hashed_java(env, type == 0, "token2", appid, addition);
}

JNI(jbyteArray, getTokenByPassport)(JNIEnv *env, jclass cls, jbyteArray params, jbyteArray pswkey, jint type) {
    return hashed_java(env, type == 0, "passport", params, pswkey);
}

JNI(jbyteArray, getWebToken)(JNIEnv *env, jclass cls) { return hashed(env, 0, "webtoken", NULL, NULL, NULL); }
JNI(jbyteArray, getTicket)(JNIEnv *env, jclass cls) { return hashed(env, 0, "ticket", NULL, NULL, NULL); }

static jbyteArray otp(JNIEnv *env, jbyteArray appid, jbyteArray uid) {
    buf_t a = from_java(env, appid), u = from_java(env, uid);
    char time[16];
    pthread_mutex_lock(&lock);
    snprintf(time, sizeof(time), "%d", server_time);
    pthread_mutex_unlock(&lock);
    jbyteArray arr = hashed(env, 0, "otp", a.data, u.data, time);
    free(a.data);
    free(u.data);
    return arr;
}

JNI(jbyteArray, getOTP)(JNIEnv *env, jclass cls, jbyteArray appid) { return otp(env, appid, NULL); }
JNI(jbyteArray, getOTPByUid)(JNIEnv *env, jclass cls, jbyteArray appid, jbyteArray uid) { return otp(env, appid, uid); }

JNI(jbyteArray, getYYCookies)(JNIEnv *env, jclass cls) {
    jbyteArray h = hashed(env, 0, "cookie", NULL, NULL, NULL);
    if (!h) return NULL;
    char cookie[32] = "udb_c=";
    (*env)->GetByteArrayRegion(env, h, 0, 16, (jbyte *)cookie + 6);
    cookie[22] = 0;
    return to_java(env, cookie, 22);
}

/* The service name is the uri's first segment, after any "scheme://"; NULL when empty. */
JNI(jbyteArray, getSerNameApp)(JNIEnv *env, jclass cls, jbyteArray uri) {
    buf_t u = from_java(env, uri);
    const char *start = u.data ? u.data : "";
    const char *scheme = strstr(start, "://");
    if (scheme) start = scheme + 3;
    size_t n = strcspn(start, "/?");
    jbyteArray arr = n ? to_java(env, start, n) : NULL;
    free(u.data);
    return arr;
}

/* VirtualDevice: an id and a description read from this machine. */
static void machine_key(char *out, size_t size) {
    FILE *f = fopen("/etc/machine-id", "r");
    if (!f || !fgets(out, (int)size, f)) gethostname(out, size);
    if (f) fclose(f);
    out[strcspn(out, "\n")] = 0;
}

JNIEXPORT jstring JNICALL Java_com_yy_udbauth_deviceidentifiertest_VirtualDevice_getDeviceID(JNIEnv *env, jclass cls, jobject context) {
    char key[256] = "", id[17];
    machine_key(key, sizeof(key));
    const char *parts[] = { "device", key };
    snprintf(id, sizeof(id), "%016llx", (unsigned long long)hash_parts(parts, 2));
    return (*env)->NewStringUTF(env, id);
}

JNIEXPORT jstring JNICALL Java_com_yy_udbauth_deviceidentifiertest_VirtualDevice_getDeviceInfo(JNIEnv *env, jclass cls, jobject context) {
    struct utsname u;
    char out[512];
    uname(&u);
    snprintf(out, sizeof(out), "{\"os\":\"%s\",\"release\":\"%s\",\"arch\":\"%s\",\"cpus\":%ld}",
             u.sysname, u.release, u.machine, sysconf(_SC_NPROCESSORS_ONLN));
    return (*env)->NewStringUTF(env, out);
}
