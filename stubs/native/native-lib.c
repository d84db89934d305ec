/*
 * Stand-in for the AR SDK's native library "native-lib" (com.drasarex.sdk.core.NativeInterface):
 * the recognition engine and the game renderer. It keeps handles and galleries of the key files
 * (<id>.db) that are added, reports their count and size, computes the camera projection and
 * counts image features. A frame shows a model when its luminance hash is near the model's in any
 * of its four quarter turns (a print is recognised whichever way it is held), and none when it
 * shows no picture (its brightness nearly even):
 * recognizeSingle finds the nearest, trackSingle keeps it while frames still show it (identity
 * pose). It draws nothing. Built by the build with gcc into target/native/libnative-lib.so.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_drasarex_sdk_core_NativeInterface_##name

/* Largest number of differing hash bits that still counts as the same picture. */
#define MAX_DISTANCE 10
/* Largest spread of a frame's cell brightness (levels) that shows no picture. */
#define PLAIN 32

typedef struct Model {
    char name[256];
    int width, height;
    unsigned long long hash[4]; /* upright, then turned a quarter, a half, three quarters clockwise */
    struct Model *next;
} Model;

typedef struct Gallery {
    jlong handle;
    int realized;
    Model *models;
    struct Gallery *next;
} Gallery;

/* A recognizer or tracker and the gallery it was initialized with. */
typedef struct Engine {
    jlong handle, gallery;
    struct Engine *next;
} Engine;

static jlong next_handle = 1; /* handles are > 0, as the Java wrappers require */
static Gallery *galleries = NULL;
static Engine *engines = NULL;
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
    for (Engine **p = &engines; *p; p = &(*p)->next) {
        if ((*p)->handle == h) {
            Engine *e = *p;
            *p = e->next;
            free(e);
            break;
        }
    }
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

/* A key file holds the target photo's width, height and its 64-bit hash (see frame_hash) in each
 * quarter turn as text. */
static int read_key(const char *path, int *w, int *h, unsigned long long *hash) {
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    int ok = fscanf(f, "%d %d %llx %llx %llx %llx", w, h, hash, hash + 1, hash + 2, hash + 3) == 6;
    fclose(f);
    return ok && *w > 0 && *h > 0;
}

/* Only key files that can be read are added. */
FN(void, addModelDBFile)(JNIEnv *env, jclass c, jlong h, jstring path, jstring name, jstring fileName) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int w = 0, hgt = 0;
    unsigned long long hash[4];
    int ok = read_key(p, &w, &hgt, hash);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!ok) return;
    Model *m = calloc(1, sizeof(Model));
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    strncpy(m->name, n, sizeof(m->name) - 1);
    (*env)->ReleaseStringUTFChars(env, name, n);
    m->width = w;
    m->height = hgt;
    memcpy(m->hash, hash, sizeof(hash));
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

/* Binds a recognizer or tracker to the gallery whose models it looks for. */
static void bind(jlong h, jlong g) {
    pthread_mutex_lock(&lock);
    Engine *e = engines;
    while (e && e->handle != h) e = e->next;
    if (!e) {
        e = calloc(1, sizeof(Engine));
        e->handle = h;
        e->next = engines;
        engines = e;
    }
    e->gallery = g;
    pthread_mutex_unlock(&lock);
}

FN(void, recognizerInitialize)(JNIEnv *env, jclass c, jlong r, jlong g) { bind(r, g); }
FN(void, trackerInitialize)(JNIEnv *env, jclass c, jlong t, jlong g) { bind(t, g); }
FN(jint, trackingFilteringStrength)(JNIEnv *env, jclass c, jlong t, jfloat s) { return 0; }

/* 64 bits over the luminance plane cut into 9 x 8 cells: whether each cell is brighter than its
 * right neighbour by more than 4 levels, so that nearly even neighbours (along a stripe) steadily
 * give 0 (the AR cloud hashes the target photos the same way). None (0 returned) for a frame that
 * shows no picture: its cells' brightness spans no more than PLAIN levels (a plain frame, or a fine
 * texture even on average), as the AR cloud also finds. */
static int frame_hash(JNIEnv *env, jbyteArray img, int w, int h, unsigned long long *hash) {
    if (w < 9 || h < 8 || (*env)->GetArrayLength(env, img) < w * h) return 0;
    long long sum[8][9] = {{0}}, count[8][9] = {{0}};
    jbyte *y = (*env)->GetByteArrayElements(env, img, NULL);
    for (int r = 0; r < h; r++) {
        for (int col = 0; col < w; col++) {
            sum[r * 8 / h][col * 9 / w] += (unsigned char) y[r * w + col];
            count[r * 8 / h][col * 9 / w]++;
        }
    }
    (*env)->ReleaseByteArrayElements(env, img, y, JNI_ABORT);
    long long min = 255, max = 0;
    for (int r = 0; r < 8; r++) {
        for (int col = 0; col < 9; col++) {
            long long mean = sum[r][col] / count[r][col];
            if (mean < min) min = mean;
            if (mean > max) max = mean;
        }
    }
    if (max - min <= PLAIN) return 0;
    *hash = 0;
    for (int r = 0; r < 8; r++)
        for (int col = 0; col < 8; col++)
            *hash = (*hash << 1) | (sum[r][col] / count[r][col] > sum[r][col + 1] / count[r][col + 1] + 4);
    return 1;
}

/* The model of the engine's realized gallery nearest the hash in any quarter turn, within
 * MAX_DISTANCE, among all or only the one named name; its gallery index goes to index. Called
 * under the lock. */
static Model *match(jlong engine, unsigned long long hash, const char *name, int *index) {
    Engine *e = engines;
    while (e && e->handle != engine) e = e->next;
    Gallery *g = e ? find_gallery(e->gallery) : NULL;
    Model *best = NULL;
    int best_distance = MAX_DISTANCE + 1, i = 0;
    for (Model *m = g && g->realized ? g->models : NULL; m; m = m->next, i++) {
        int distance = 64;
        for (int t = 0; t < 4; t++) {
            int d = __builtin_popcountll(m->hash[t] ^ hash);
            if (d < distance) distance = d;
        }
        if (distance < best_distance && (!name || strcmp(m->name, name) == 0)) {
            best = m;
            best_distance = distance;
            *index = i;
        }
    }
    return best;
}

static void identity_pose(JNIEnv *env, jobject info) {
    float pose[16] = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    jclass cls = (*env)->GetObjectClass(env, info);
    jfloatArray out = (*env)->GetObjectField(env, info, (*env)->GetFieldID(env, cls, "pose", "[F"));
    (*env)->SetFloatArrayRegion(env, out, 0, 16, pose);
}

/* Fills the info with the model the frame shows (name, gallery index, tracked, identity pose) and
 * returns 1; 0 when it shows none. */
FN(jint, recognizeSingle)(JNIEnv *env, jclass c, jlong r, jbyteArray img, jint w, jint h, jobject info) {
    unsigned long long hash;
    if (!frame_hash(env, img, w, h, &hash)) return 0;
    char name[256];
    int index = -1;
    pthread_mutex_lock(&lock);
    Model *m = match(r, hash, NULL, &index);
    if (m) strcpy(name, m->name);
    pthread_mutex_unlock(&lock);
    if (!m) return 0;
    jclass cls = (*env)->GetObjectClass(env, info);
    (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, "modelId", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, name));
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "targetId", "I"), index);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "isTracking", "I"), 1);
    identity_pose(env, info);
    return 1;
}

/* 1 while the frame still shows the info's model (identity pose); 0 once it doesn't: lost. */
FN(jint, trackSingle)(JNIEnv *env, jclass c, jlong t, jbyteArray img, jint w, jint h, jobject info) {
    unsigned long long hash;
    jclass cls = (*env)->GetObjectClass(env, info);
    jstring model = (*env)->GetObjectField(env, info, (*env)->GetFieldID(env, cls, "modelId", "Ljava/lang/String;"));
    if (!model || !frame_hash(env, img, w, h, &hash)) return 0;
    const char *name = (*env)->GetStringUTFChars(env, model, NULL);
    int index;
    pthread_mutex_lock(&lock);
    Model *m = match(t, hash, name, &index);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, model, name);
    if (!m) return 0;
    identity_pose(env, info);
    return 1;
}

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
