/*
 * Stand-in for the game's native library (the engine and its scripts are not part of this
 * project). It implements the JniNative functions that the Java side calls:
 * - CallFunc prints the callback id and data, what the game's scripts would receive, through
 *   Java's System.out;
 * - getWebTime answers the current time in seconds;
 * - TeaEncrypt/TeaDecrypt use the encoding of util/Xt: UTF-8 text padded to 8-byte blocks
 *   (PKCS#7), XTEA under the same key, lower-case hex.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

static const char KEY[16] = "dorrira.fzjh.key";
#define DELTA 0x9E3779B9u
#define ROUNDS 32

static uint32_t read_u32(const unsigned char *b) {
    return (uint32_t) b[0] << 24 | (uint32_t) b[1] << 16 | (uint32_t) b[2] << 8 | b[3];
}

static void write_u32(unsigned char *b, uint32_t v) {
    b[0] = v >> 24; b[1] = v >> 16; b[2] = v >> 8; b[3] = v;
}

static void xtea(unsigned char *block, int decrypt) {
    uint32_t k[4], v0 = read_u32(block), v1 = read_u32(block + 4), sum = decrypt ? DELTA * ROUNDS : 0;
    for (int i = 0; i < 4; i++) k[i] = read_u32((const unsigned char *) KEY + 4 * i);
    for (int r = 0; r < ROUNDS; r++) {
        if (decrypt) {
            v1 -= (((v0 << 4) ^ (v0 >> 5)) + v0) ^ (sum + k[(sum >> 11) & 3]);
            sum -= DELTA;
            v0 -= (((v1 << 4) ^ (v1 >> 5)) + v1) ^ (sum + k[sum & 3]);
        } else {
            v0 += (((v1 << 4) ^ (v1 >> 5)) + v1) ^ (sum + k[sum & 3]);
            sum += DELTA;
            v1 += (((v0 << 4) ^ (v0 >> 5)) + v0) ^ (sum + k[(sum >> 11) & 3]);
        }
    }
    write_u32(block, v0);
    write_u32(block + 4, v1);
}

/* Java strings cross as UTF-8 bytes through String.getBytes / new String, not modified UTF-8. */
static jbyteArray utf8_bytes(JNIEnv *env, jstring s) {
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    return (jbyteArray) (*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
}

static jstring utf8_string(JNIEnv *env, const unsigned char *b, jsize n) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jbyteArray arr = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *) b);
    return (jstring) (*env)->NewObject(env, cls, init, arr, (*env)->NewStringUTF(env, "UTF-8"));
}

JNIEXPORT void JNICALL Java_com_dorrira_app_fzjh_jni_JniNative_CallFunc(JNIEnv *env, jclass cls, jint id, jstring data) {
    char prefix[32];
    snprintf(prefix, sizeof prefix, "CallFunc %d ", (int) id);
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID concat = (*env)->GetMethodID(env, string, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
    jobject line = (*env)->CallObjectMethod(env, (*env)->NewStringUTF(env, prefix), concat,
            data ? data : (*env)->NewStringUTF(env, ""));
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, line);
}

JNIEXPORT jdouble JNICALL Java_com_dorrira_app_fzjh_jni_JniNative_getWebTime(JNIEnv *env, jclass cls) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec + tv.tv_usec / 1e6;
}

JNIEXPORT jstring JNICALL Java_com_dorrira_app_fzjh_jni_JniNative_TeaEncrypt(JNIEnv *env, jclass cls, jstring data) {
    jbyteArray plain = utf8_bytes(env, data);
    jsize n = (*env)->GetArrayLength(env, plain), padded = n + 8 - n % 8;
    unsigned char *buf = malloc(padded);
    char *hex = malloc(padded * 2 + 1);
    (*env)->GetByteArrayRegion(env, plain, 0, n, (jbyte *) buf);
    memset(buf + n, padded - n, padded - n);
    for (jsize i = 0; i < padded; i += 8) xtea(buf + i, 0);
    for (jsize i = 0; i < padded; i++) sprintf(hex + 2 * i, "%02x", buf[i]);
    jstring result = (*env)->NewStringUTF(env, hex);
    free(buf);
    free(hex);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_dorrira_app_fzjh_jni_JniNative_TeaDecrypt(JNIEnv *env, jclass cls, jstring data) {
    const char *hex = (*env)->GetStringUTFChars(env, data, NULL);
    size_t len = strlen(hex);
    jstring result = (*env)->NewStringUTF(env, "");
    if (len > 0 && len % 16 == 0) {
        size_t n = len / 2;
        unsigned char *buf = malloc(n);
        int ok = 1;
        for (size_t i = 0; i < n && ok; i++) {
            char pair[3] = {hex[2 * i], hex[2 * i + 1], 0};
            char *end;
            buf[i] = (unsigned char) strtoul(pair, &end, 16);
            ok = *end == 0;
        }
        for (size_t i = 0; ok && i < n; i += 8) xtea(buf + i, 1);
        if (ok && buf[n - 1] >= 1 && buf[n - 1] <= 8) result = utf8_string(env, buf, n - buf[n - 1]);
        free(buf);
    }
    (*env)->ReleaseStringUTFChars(env, data, hex);
    return result;
}
