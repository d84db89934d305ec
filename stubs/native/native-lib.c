/*
 * Stand-in for the AR SDK's native library "native-lib" (com.drasarex.sdk.core.NativeInterface):
 * the recognition engine and the game renderer. It keeps handles and galleries of the key files
 * (<id>.db, the target's photo) that are added, reports their count and size, computes the
 * camera projection and counts image features, but it recognises and tracks nothing and draws
 * nothing. Built by the build with gcc into target/native/libnative-lib.so.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_drasarex_sdk_core_NativeInterface_##name

typedef struct Model {
    char name[256];
    int width, height;
    struct Model *next;
} Model;

typedef struct Gallery {
    jlong handle;
    int realized;
    Model *models;
    struct Gallery *next;
} Gallery;

static jlong next_handle = 1; /* handles are > 0, as the Java wrappers require */
static Gallery *galleries = NULL;
static int calib_width = 640, calib_height = 480;
/* Galleries are changed on the pool thread and read on the processing threads. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static Gallery *find_gallery(jlong h) {
    for (Gallery *g = galleries; g; g = g->next)
        if (g->handle == h) return g;
    return NULL;
}

static void clear_models(Gallery *g) {
    while (g->models) {
        Model *m = g->models;
        g->models = m->next;
        free(m);
    }
}

/* ---- context, gallery, recognizer, tracker ---- */

FN(jlong, createContext)(JNIEnv *env, jclass c) { return next_handle++; }
FN(jlong, contextRelease)(JNIEnv *env, jclass c, jlong h) { return 0; }
FN(jlong, createRecognizer)(JNIEnv *env, jclass c, jlong ctx) { return next_handle++; }
FN(jlong, createTracker)(JNIEnv *env, jclass c, jlong ctx) { return next_handle++; }

FN(jlong, createGallery)(JNIEnv *env, jclass c, jlong ctx) {
    Gallery *g = calloc(1, sizeof(Gallery));
    pthread_mutex_lock(&lock);
    g->handle = next_handle++;
    g->next = galleries;
    galleries = g;
    pthread_mutex_unlock(&lock);
    return g->handle;
}

FN(void, release)(JNIEnv *env, jclass c, jlong h) {
    pthread_mutex_lock(&lock);
    for (Gallery **p = &galleries; *p; p = &(*p)->next) {
        if ((*p)->handle == h) {
            Gallery *g = *p;
            *p = g->next;
            clear_models(g);
            free(g);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
}

FN(void, galleryInitialize)(JNIEnv *env, jclass c, jlong h, jint recog, jint track) {}

/* Width and height of a PNG (IHDR) or JPEG (first SOF marker) file; 0 when unreadable. */
static int image_size(const char *path, int *w, int *h) {
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    unsigned char b[24] = {0};
    int ok = 0;
    if (fread(b, 1, 24, f) == 24 && memcmp(b, "\x89PNG", 4) == 0) {
        *w = (b[16] << 24) | (b[17] << 16) | (b[18] << 8) | b[19];
        *h = (b[20] << 24) | (b[21] << 16) | (b[22] << 8) | b[23];
        ok = 1;
    } else if (b[0] == 0xff && b[1] == 0xd8) {
        fseek(f, 2, SEEK_SET);
        unsigned char m[9];
        while (fread(m, 1, 4, f) == 4 && m[0] == 0xff) {
            int len = (m[2] << 8) | m[3];
            if (m[1] >= 0xc0 && m[1] <= 0xcf && m[1] != 0xc4 && m[1] != 0xc8 && m[1] != 0xcc) {
                if (fread(m + 4, 1, 5, f) == 5) {
                    *h = (m[5] << 8) | m[6];
                    *w = (m[7] << 8) | m[8];
                    ok = 1;
                }
                break;
            }
            fseek(f, len - 2, SEEK_CUR);
        }
    }
    fclose(f);
    return ok && *w > 0 && *h > 0;
}

/* A key file is the target's photo; only files whose image size can be read are added. */
FN(void, addModelDBFile)(JNIEnv *env, jclass c, jlong h, jstring path, jstring name, jstring fileName) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int w = 0, hgt = 0;
    int ok = image_size(p, &w, &hgt);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!ok) return;
    Model *m = calloc(1, sizeof(Model));
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    strncpy(m->name, n, sizeof(m->name) - 1);
    (*env)->ReleaseStringUTFChars(env, name, n);
    m->width = w;
    m->height = hgt;
    pthread_mutex_lock(&lock);
    Gallery *g = find_gallery(h);
    if (g) {
        m->next = g->models;
        g->models = m;
    } else {
        free(m);
    }
    pthread_mutex_unlock(&lock);
}

FN(void, galleryRealize)(JNIEnv *env, jclass c, jlong h) {
    pthread_mutex_lock(&lock);
    Gallery *g = find_gallery(h);
    if (g) g->realized = 1;
    pthread_mutex_unlock(&lock);
}

FN(void, galleryUnrealize)(JNIEnv *env, jclass c, jlong h) {
    pthread_mutex_lock(&lock);
    Gallery *g = find_gallery(h);
    if (g) g->realized = 0;
    pthread_mutex_unlock(&lock);
}

FN(jboolean, isGalleryRealized)(JNIEnv *env, jclass c, jlong h) {
    pthread_mutex_lock(&lock);
    Gallery *g = find_gallery(h);
    int realized = g && g->realized;
    pthread_mutex_unlock(&lock);
    return realized ? JNI_TRUE : JNI_FALSE;
}

FN(void, removeAllModel)(JNIEnv *env, jclass c, jlong h) {
    pthread_mutex_lock(&lock);
    Gallery *g = find_gallery(h);
    if (g) clear_models(g);
    pthread_mutex_unlock(&lock);
}

FN(jint, getModelCount)(JNIEnv *env, jclass c, jlong h) {
    pthread_mutex_lock(&lock);
    Gallery *g = find_gallery(h);
    int n = 0;
    if (g)
        for (Model *m = g->models; m; m = m->next) n++;
    pthread_mutex_unlock(&lock);
    return n;
}

/* Fills width, height, name and id (the index in the gallery, -1 when the name is unknown). */
FN(void, getModelInfo)(JNIEnv *env, jclass c, jlong h, jstring name, jobject info) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    int width = 0, height = 0, id = -1, index = 0;
    pthread_mutex_lock(&lock);
    Gallery *g = find_gallery(h);
    for (Model *m = g ? g->models : NULL; m; m = m->next, index++) {
        if (strcmp(m->name, n) == 0) {
            width = m->width;
            height = m->height;
            id = index;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, n);
    jclass cls = (*env)->GetObjectClass(env, info);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "width", "I"), width);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "height", "I"), height);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "id", "I"), id);
    (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, "name", "Ljava/lang/String;"), name);
}

FN(void, recognizerInitialize)(JNIEnv *env, jclass c, jlong r, jlong g) {}
FN(void, trackerInitialize)(JNIEnv *env, jclass c, jlong t, jlong g) {}
FN(jint, trackingFilteringStrength)(JNIEnv *env, jclass c, jlong t, jfloat s) { return 0; }

/* No recognition and no tracking: nothing is ever found. */
FN(jint, recognizeSingle)(JNIEnv *env, jclass c, jlong r, jbyteArray img, jint w, jint h, jobject info) { return 0; }
FN(jint, trackSingle)(JNIEnv *env, jclass c, jlong t, jbyteArray img, jint w, jint h, jobject info) { return 0; }

/* Counts corner points of the luminance plane: grid points whose brightness changes strongly
 * both across and down. A plain frame has none. */
FN(jint, getImageFeatureCount)(JNIEnv *env, jclass c, jbyteArray img, jint w, jint h) {
    if ((*env)->GetArrayLength(env, img) < w * h) return 0;
    jbyte *y = (*env)->GetByteArrayElements(env, img, NULL);
    int count = 0;
    for (int r = 2; r < h - 2; r += 4) {
        for (int col = 2; col < w - 2; col += 4) {
            int gx = (unsigned char) y[r * w + col + 2] - (unsigned char) y[r * w + col - 2];
            int gy = (unsigned char) y[(r + 2) * w + col] - (unsigned char) y[(r - 2) * w + col];
            if (abs(gx) > 40 && abs(gy) > 40) count++;
        }
    }
    (*env)->ReleaseByteArrayElements(env, img, y, JNI_ABORT);
    return count;
}

FN(void, getCalibInfo)(JNIEnv *env, jclass c, jint w, jint h) {
    if (w > 0 && h > 0) {
        calib_width = w;
        calib_height = h;
    }
}

/* A column-major OpenGL perspective for the calibrated frame: a 60 degree horizontal view, the
 * principal point in the centre, square pixels. */
FN(void, getGlProject)(JNIEnv *env, jclass c, jfloat near, jfloat far, jfloatArray out) {
    float p[16] = {0};
    float focal = 0.5f * calib_width / tanf(30.0f * 3.14159265f / 180.0f);
    p[0] = 2.0f * focal / calib_width;
    p[5] = 2.0f * focal / calib_height;
    p[10] = -(far + near) / (far - near);
    p[11] = -1.0f;
    p[14] = -2.0f * far * near / (far - near);
    (*env)->SetFloatArrayRegion(env, out, 0, 16, p);
}

/* ---- game renderer: handles only, nothing is drawn ---- */

FN(jlong, createGame)(JNIEnv *env, jclass c, jstring path) { return next_handle++; }
FN(void, setViewSize)(JNIEnv *env, jclass c, jint w, jint h) {}
FN(void, pauseGame)(JNIEnv *env, jclass c, jlong g) {}
FN(void, resumeGame)(JNIEnv *env, jclass c, jlong g) {}
FN(void, releaseGame)(JNIEnv *env, jclass c, jlong g) {}
FN(void, gameFrame)(JNIEnv *env, jclass c, jlong g) {}
FN(void, gameRun)(JNIEnv *env, jclass c, jlong g) {}
FN(void, setCameraProjectionMatrix)(JNIEnv *env, jclass c, jlong g, jfloatArray m) {}
FN(void, switchCameraSanning)(JNIEnv *env, jclass c, jlong g, jboolean on) {}
FN(void, switchCameraLabel)(JNIEnv *env, jclass c, jlong g, jboolean on) {}
FN(void, removeCameraLabel)(JNIEnv *env, jclass c, jlong g) {}
FN(void, addCameraLabel)(JNIEnv *env, jclass c, jlong g, jint i, jint w, jint f, jint x, jint y) {}
FN(void, updateCameraLabel)(JNIEnv *env, jclass c, jlong g, jint i, jint f, jint x, jint y) {}
FN(void, bindTextureOutGame)(JNIEnv *env, jclass c, jlong g, jint tex, jint fmt) {}
FN(jboolean, touchEvent)(JNIEnv *env, jclass c, jlong g, jint type, jint x, jint y, jint id) { return JNI_FALSE; }
FN(void, initModelTransform)(JNIEnv *env, jclass c, jlong g, jint id, jfloatArray m) {}
FN(void, setModelPoseMatrix)(JNIEnv *env, jclass c, jlong g, jint id, jfloatArray m) {}
FN(void, loadModel)(JNIEnv *env, jclass c, jlong g, jstring db, jstring file, jint id) {}
FN(void, addSimpleLabel)(JNIEnv *env, jclass c, jlong g, jint id, jint w, jint h, jbyteArray d, jboolean pma, jboolean rev) {}
FN(void, addSimpleLabelPath)(JNIEnv *env, jclass c, jlong g, jint id, jstring path, jboolean pma, jboolean rev) {}
FN(void, addVideoLabel)(JNIEnv *env, jclass c, jlong g, jint id) {}
FN(void, loadVideoToLabel)(JNIEnv *env, jclass c, jlong g, jint id, jint tex, jint name, jint flags, jboolean alpha, jfloatArray affine) {}
FN(void, showModel)(JNIEnv *env, jclass c, jlong g, jint id) {}
FN(void, unloadModel)(JNIEnv *env, jclass c, jlong g, jint id) {}
FN(void, playDefaultAnimation)(JNIEnv *env, jclass c, jlong g, jint id) {}
FN(void, stopDefaultAnimation)(JNIEnv *env, jclass c, jlong g, jint id) {}
