/*
 * Stand-in for the streaming device libraries (websockets, ixterel-browser, ixterel-discovery,
 * com_ixterel_sdk), which can't be had. It plays the devices named in the setting STUB_DEVICES
 * (Java system property or environment variable, "Name1@127.0.0.1,Name2@127.0.0.2", read at each
 * init and scan): discovery reports them, connecting to one of their addresses succeeds, to any
 * other address fails.
 * Every command a device receives is recorded in the folder named by STUB_DEVICE_RECORD:
 * pictures as <ip>-<id>-rot<rotation>.jpg, everything else as lines "<ip> <command> [values]"
 * appended to commands.log. All JNI functions live here, built as libcom_ixterel_sdk.so.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/stat.h>

#define MAX_DEVICES 16
#define ANNOUNCE_INTERVAL 30

struct device {
    char name[128];
    char ip[64];
};

static JavaVM *vm;
static jclass connectionClass;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct device devices[MAX_DEVICES];
static int deviceCount;
static char recordDir[1024];
static int scanPending;
static time_t lastAnnounce;
static int pictureCounter;

jint JNI_OnLoad(JavaVM *javaVm, void *reserved) {
    vm = javaVm;
    return JNI_VERSION_1_6;
}

static void setting(JNIEnv *env, const char *name, char *out, size_t size) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, name));
    out[0] = 0;
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(out, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    } else if (getenv(name) != NULL) {
        snprintf(out, size, "%s", getenv(name));
    }
}

static void loadSettings(JNIEnv *env) {
    char list[4096];
    char *entry, *save;
    setting(env, "STUB_DEVICES", list, sizeof(list));
    pthread_mutex_lock(&lock);
    setting(env, "STUB_DEVICE_RECORD", recordDir, sizeof(recordDir));
    deviceCount = 0;
    for (entry = strtok_r(list, ",", &save); entry != NULL && deviceCount < MAX_DEVICES; entry = strtok_r(NULL, ",", &save)) {
        char *at = strrchr(entry, '@');
        if (at == NULL) {
            continue;
        }
        *at = 0;
        snprintf(devices[deviceCount].name, sizeof(devices[deviceCount].name), "%s", entry);
        snprintf(devices[deviceCount].ip, sizeof(devices[deviceCount].ip), "%s", at + 1);
        deviceCount++;
    }
    if (recordDir[0]) {
        mkdir(recordDir, 0755);
    }
    pthread_mutex_unlock(&lock);
}

/* call with lock held */
static struct device *findDevice(const char *ip) {
    int i;
    for (i = 0; i < deviceCount; i++) {
        if (strcmp(devices[i].ip, ip) == 0) {
            return &devices[i];
        }
    }
    return NULL;
}

/* call with lock held; records only what a stand-in device receives */
static void record(const char *ip, const char *line) {
    char path[1200];
    FILE *f;
    if (!recordDir[0] || findDevice(ip) == NULL) {
        return;
    }
    snprintf(path, sizeof(path), "%s/commands.log", recordDir);
    f = fopen(path, "a");
    if (f != NULL) {
        fprintf(f, "%s %s\n", ip, line);
        fclose(f);
    }
}

static void keepClass(JNIEnv *env, jclass clazz) {
    if (connectionClass == NULL) {
        connectionClass = (jclass) (*env)->NewGlobalRef(env, clazz);
    }
}

static void sleepMs(int ms) {
    usleep(ms * 1000);
}

static void stateChanged(JNIEnv *env, const char *ip, int state) {
    jmethodID m = (*env)->GetStaticMethodID(env, connectionClass, "connectionStateChanged", "(Ljava/lang/String;I)V");
    (*env)->CallStaticVoidMethod(env, connectionClass, m, (*env)->NewStringUTF(env, ip), state);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void deliveryState(JNIEnv *env, const char *ip, int id, int state, int progress) {
    jmethodID m = (*env)->GetStaticMethodID(env, connectionClass, "pictureDeliveryState", "(Ljava/lang/String;III)V");
    (*env)->CallStaticVoidMethod(env, connectionClass, m, (*env)->NewStringUTF(env, ip), id, state, progress);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

struct job {
    char ip[64];
    int id;
};

static struct job *newJob(JNIEnv *env, jstring ip) {
    struct job *job = calloc(1, sizeof(struct job));
    const char *chars = (*env)->GetStringUTFChars(env, ip, NULL);
    snprintf(job->ip, sizeof(job->ip), "%s", chars);
    (*env)->ReleaseStringUTFChars(env, ip, chars);
    return job;
}

static void startJob(void *(*run)(void *), struct job *job) {
    pthread_t thread;
    pthread_create(&thread, NULL, run, job);
    pthread_detach(thread);
}

static void *connectRun(void *arg) {
    struct job *job = arg;
    JNIEnv *env;
    int reachable;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    sleepMs(100);
    stateChanged(env, job->ip, 0);
    sleepMs(600);
    pthread_mutex_lock(&lock);
    reachable = findDevice(job->ip) != NULL;
    if (reachable) {
        record(job->ip, "connect");
    }
    pthread_mutex_unlock(&lock);
    stateChanged(env, job->ip, reachable ? 1 : 3);
    (*vm)->DetachCurrentThread(vm);
    free(job);
    return NULL;
}

static void *disconnectRun(void *arg) {
    struct job *job = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    sleepMs(50);
    stateChanged(env, job->ip, 3);
    (*vm)->DetachCurrentThread(vm);
    free(job);
    return NULL;
}

static void *pictureRun(void *arg) {
    struct job *job = arg;
    JNIEnv *env;
    int progress;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    sleepMs(100);
    for (progress = 10; progress < 100; progress += 20) {
        deliveryState(env, job->ip, job->id, 0, progress);
        sleepMs(250);
    }
    deliveryState(env, job->ip, job->id, 1, 100);
    (*vm)->DetachCurrentThread(vm);
    free(job);
    return NULL;
}

static jint command(JNIEnv *env, jclass clazz, jstring ip, const char *line) {
    const char *chars = (*env)->GetStringUTFChars(env, ip, NULL);
    pthread_mutex_lock(&lock);
    record(chars, line);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, ip, chars);
    return 0;
}

/* com.ixterel.connection.NativeAConnection */

JNIEXPORT jint JNICALL Java_com_ixterel_connection_NativeAConnection_nativeInit(JNIEnv *env, jclass clazz, jint port, jstring webRoot) {
    keepClass(env, clazz);
    loadSettings(env);
    return 0;
}

JNIEXPORT void JNICALL Java_com_ixterel_connection_NativeAConnection_nativeClean(JNIEnv *env, jclass clazz) {
}

JNIEXPORT jint JNICALL Java_com_ixterel_connection_NativeAConnection_nativeDeviceConnect(JNIEnv *env, jclass clazz, jstring ip, jint port) {
    keepClass(env, clazz);
    startJob(connectRun, newJob(env, ip));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixterel_connection_NativeAConnection_nativeDeviceDisconnect(JNIEnv *env, jclass clazz, jstring ip) {
    struct job *job = newJob(env, ip);
    keepClass(env, clazz);
    pthread_mutex_lock(&lock);
    record(job->ip, "disconnect");
    pthread_mutex_unlock(&lock);
    stateChanged(env, job->ip, 2);
    startJob(disconnectRun, job);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixterel_connection_NativeAConnection_showScreen(JNIEnv *env, jclass clazz, jstring ip) {
    return command(env, clazz, ip, "show_screen");
}

JNIEXPORT jint JNICALL Java_com_ixterel_connection_NativeAConnection_hideScreen(JNIEnv *env, jclass clazz, jstring ip) {
    return command(env, clazz, ip, "hide_screen");
}

JNIEXPORT jint JNICALL Java_com_ixterel_connection_NativeAConnection_killMedia(JNIEnv *env, jclass clazz, jstring ip) {
    return command(env, clazz, ip, "kill_media");
}

JNIEXPORT jint JNICALL Java_com_ixterel_connection_NativeAConnection_zoomImage(JNIEnv *env, jclass clazz, jstring ip, jfloat scale, jfloat x, jfloat y) {
    char line[128];
    snprintf(line, sizeof(line), "zoom %.3f %.3f %.3f", scale, x, y);
    return command(env, clazz, ip, line);
}

/* the third argument carries the picture's rotation */
JNIEXPORT jint JNICALL Java_com_ixterel_connection_NativeAConnection_showPictureFromMemory(JNIEnv *env, jclass clazz, jstring ip, jbyteArray data, jint rotation) {
    struct job *job = newJob(env, ip);
    char path[1200], line[1400];
    jbyte *bytes;
    jsize length = (*env)->GetArrayLength(env, data);
    FILE *f;
    keepClass(env, clazz);
    pthread_mutex_lock(&lock);
    job->id = ++pictureCounter;
    if (recordDir[0] && findDevice(job->ip) != NULL) {
        snprintf(path, sizeof(path), "%s/%s-%d-rot%d.jpg", recordDir, job->ip, job->id, rotation);
        f = fopen(path, "wb");
        if (f != NULL) {
            bytes = (*env)->GetByteArrayElements(env, data, NULL);
            fwrite(bytes, 1, length, f);
            (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
            fclose(f);
        }
        snprintf(line, sizeof(line), "picture %d %d %d %s", job->id, rotation, (int) length, path);
        record(job->ip, line);
    }
    pthread_mutex_unlock(&lock);
    startJob(pictureRun, job);
    return job->id;
}

JNIEXPORT jint JNICALL Java_com_ixterel_connection_NativeAConnection_cachePictureFromMemory(JNIEnv *env, jclass clazz, jstring ip, jbyteArray data) {
    return command(env, clazz, ip, "cache_picture");
}

JNIEXPORT jint JNICALL Java_com_ixterel_connection_NativeAConnection_showCachedImage(JNIEnv *env, jclass clazz, jstring ip, jint id) {
    return command(env, clazz, ip, "show_cached_picture");
}

JNIEXPORT jint JNICALL Java_com_ixterel_connection_NativeAConnection_showPictureFromPath(JNIEnv *env, jclass clazz, jstring ip, jstring path) {
    char line[1200];
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(line, sizeof(line), "picture_path %s", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return command(env, clazz, ip, line);
}

/* com.ixterel.discovery.NativeADiscovery */

JNIEXPORT jboolean JNICALL Java_com_ixterel_discovery_NativeADiscovery_nativeInit(JNIEnv *env, jclass clazz, jstring deviceName) {
    loadSettings(env);
    pthread_mutex_lock(&lock);
    scanPending = 1;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ixterel_discovery_NativeADiscovery_nativeCleanup(JNIEnv *env, jclass clazz) {
    pthread_mutex_lock(&lock);
    scanPending = 0;
    pthread_mutex_unlock(&lock);
}

/* the setting is read again, so the devices answering a scan follow it */
JNIEXPORT void JNICALL Java_com_ixterel_discovery_NativeADiscovery_nativeScan(JNIEnv *env, jclass clazz) {
    loadSettings(env);
    pthread_mutex_lock(&lock);
    scanPending = 1;
    pthread_mutex_unlock(&lock);
}

/* called on the discovery thread: the devices answer a scan, and announce themselves now and then */
JNIEXPORT jint JNICALL Java_com_ixterel_discovery_NativeADiscovery_nativeHandle(JNIEnv *env, jclass clazz) {
    struct device found[MAX_DEVICES];
    int count = 0, i;
    char id[128];
    jclass descriptorClass;
    jmethodID init, online;
    pthread_mutex_lock(&lock);
    if (scanPending || time(NULL) - lastAnnounce >= ANNOUNCE_INTERVAL) {
        scanPending = 0;
        lastAnnounce = time(NULL);
        count = deviceCount;
        memcpy(found, devices, sizeof(found));
    }
    pthread_mutex_unlock(&lock);
    if (count == 0) {
        return 0;
    }
    descriptorClass = (*env)->FindClass(env, "com/ixterel/discovery/DeviceDescriptor");
    init = (*env)->GetMethodID(env, descriptorClass, "<init>", "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V");
    online = (*env)->GetStaticMethodID(env, clazz, "deviceOnline", "(Lcom/ixterel/discovery/DeviceDescriptor;)V");
    for (i = 0; i < count; i++) {
        jobject descriptor;
        snprintf(id, sizeof(id), "stub-%s", found[i].ip);
        descriptor = (*env)->NewObject(env, descriptorClass, init, (*env)->NewStringUTF(env, found[i].name),
                (*env)->NewStringUTF(env, found[i].ip), 80, (*env)->NewStringUTF(env, id));
        (*env)->CallStaticVoidMethod(env, clazz, online, descriptor);
        if ((*env)->ExceptionCheck(env)) {
            return -1;
        }
        (*env)->DeleteLocalRef(env, descriptor);
    }
    return count;
}
