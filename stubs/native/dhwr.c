/*
 * Stand-in for the proprietary handwriting engine libdhwr.so: the JNI side of
 * com.cylazo.service.hwr.mobile.MDHWR. It has no dictionary; it reads the ink's geometry.
 * Create(), the engine's licence check, always refuses with 11 (ERR_AUTHORIZATION_FAIL); the
 * other calls work regardless.
 *
 * Gesture attribute: one simple stroke gives its gesture code as a one-character candidate
 * (1 left-to-right line, 2 right-to-left line, 3 scribble, 5 down-then-left, 6 a cup: down
 * then up, 7 down-then-right, 8 a caret: up then down); anything else gives no result.
 * Other attributes: strokes whose x ranges overlap form a character, characters separated by a
 * wide gap form a block (a word; in single-character mode all ink is one block). Each character's
 * candidates are the characters allowed by the attribute's data types and user character set,
 * ranked by how well the character's shape (width to height, strokes, closed or open, size)
 * matches theirs.
 */
#include <dirent.h>
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ERR_NORESULT 1
#define ERR_OUTOFRANGE 4
#define ERR_EMPTY_INK 5
#define ERR_INVALID_ARGUMENTS 6
#define ERR_AUTHORIZATION_FAIL 11

#define DTYPE_UPPERCASE (1 << 1)
#define DTYPE_LOWERCASE (1 << 2)
#define DTYPE_NUMERIC (1 << 6)
#define DTYPE_SIGN (1 << 7)
#define DTYPE_HIRAGANA (1 << 8)
#define DTYPE_KATAKANA (1 << 9)
#define DTYPE_KOREAN (1 << 19)
#define DTYPE_GESTURE (1 << 21)

#define MAX_CANDIDATES 64

enum kind { K_INK = 1, K_SETTING, K_RESULT, K_LINE, K_BLOCK };

typedef struct { int x, y; } point;
typedef struct { point *pts; int n, cap; } stroke;
typedef struct { stroke *strokes; int n, cap; int open; } ink;
typedef struct { int candidates; int mode; int types; jchar *charset; int charset_len; int has_charset; } setting;
typedef struct { int *strokes; int nstrokes; jchar **cands; int *cand_len; int ncands; } block;
typedef struct { jlong *blocks; int n; } line;
typedef struct { jlong *lines; int n; } result;

typedef struct { int kind; void *p; } entry;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static entry *table;
static jlong table_len, table_cap;
static setting current;
static int has_current;
static char resource_dirs[2][1024];

/* Handles are table positions + 1 and are never given out twice. */
static jlong put(int kind, void *p) {
    if (table_len == table_cap) {
        table_cap = table_cap ? table_cap * 2 : 256;
        table = realloc(table, table_cap * sizeof(entry));
    }
    table[table_len].kind = kind;
    table[table_len].p = p;
    return ++table_len;
}

static void *get(jlong h, int kind) {
    if (h < 1 || h > table_len || table[h - 1].kind != kind) return NULL;
    return table[h - 1].p;
}

static void drop(jlong h) {
    if (h >= 1 && h <= table_len) { table[h - 1].kind = 0; table[h - 1].p = NULL; }
}

static void free_ink_strokes(ink *k) {
    for (int i = 0; i < k->n; i++) free(k->strokes[i].pts);
    k->n = 0;
    k->open = 0;
}

static void free_block(jlong h) {
    block *b = get(h, K_BLOCK);
    if (!b) return;
    for (int i = 0; i < b->ncands; i++) free(b->cands[i]);
    free(b->cands); free(b->cand_len); free(b->strokes); free(b);
    drop(h);
}

static void free_result(jlong h) {
    result *r = get(h, K_RESULT);
    if (!r) return;
    for (int i = 0; i < r->n; i++) {
        line *l = get(r->lines[i], K_LINE);
        if (!l) continue;
        for (int j = 0; j < l->n; j++) free_block(l->blocks[j]);
        free(l->blocks); free(l);
        drop(r->lines[i]);
    }
    free(r->lines); free(r);
    drop(h);
}

/* ---- shapes ---- */

typedef struct { int minx, miny, maxx, maxy; } box;

static box stroke_box(const stroke *s) {
    box b = { s->pts[0].x, s->pts[0].y, s->pts[0].x, s->pts[0].y };
    for (int i = 1; i < s->n; i++) {
        if (s->pts[i].x < b.minx) b.minx = s->pts[i].x;
        if (s->pts[i].x > b.maxx) b.maxx = s->pts[i].x;
        if (s->pts[i].y < b.miny) b.miny = s->pts[i].y;
        if (s->pts[i].y > b.maxy) b.maxy = s->pts[i].y;
    }
    return b;
}

static void grow(box *a, box b) {
    if (b.minx < a->minx) a->minx = b.minx;
    if (b.miny < a->miny) a->miny = b.miny;
    if (b.maxx > a->maxx) a->maxx = b.maxx;
    if (b.maxy > a->maxy) a->maxy = b.maxy;
}

static int gesture_of(const stroke *s) {
    box b = stroke_box(s);
    int w = b.maxx - b.minx, h = b.maxy - b.miny;
    int dx = s->pts[s->n - 1].x - s->pts[0].x, dy = s->pts[s->n - 1].y - s->pts[0].y;
    if (w < 20 && h < 20) return 0;
    int turns = 0, dir = 0;
    for (int i = 1; i < s->n; i++) {
        int step = s->pts[i].x - s->pts[i - 1].x;
        int d = step > 2 ? 1 : step < -2 ? -1 : 0;
        if (d && dir && d != dir) turns++;
        if (d) dir = d;
    }
    if (turns >= 3 && w > h) return 3;
    if (h * 4 < w) return dx > 0 ? 1 : 2;
    int bottom = 0, top = 0;
    for (int i = 1; i < s->n; i++) {
        if (s->pts[i].y > s->pts[bottom].y) bottom = i;
        if (s->pts[i].y < s->pts[top].y) top = i;
    }
    point start = s->pts[0], low = s->pts[bottom], high = s->pts[top], end = s->pts[s->n - 1];
    if (low.y - start.y > h / 2 && abs(low.x - start.x) * 2 < low.y - start.y) {
        if (start.x - end.x > w / 2 && abs(end.y - low.y) * 2 < low.x - end.x) return 5;
        if (end.x - start.x > w / 2 && abs(end.y - low.y) * 2 < end.x - low.x) return 7;
    }
    if (w * 2 < h || turns > 0) return 0;
    if (low.y - start.y > h / 2 && low.y - end.y > h / 2 && abs(end.y - start.y) < h / 3) return 6;
    if (start.y - high.y > h / 2 && end.y - high.y > h / 2 && abs(end.y - start.y) < h / 3) return 8;
    return 0;
}

typedef struct { jchar c; float aspect; int strokes; int closed; int small; } proto;

static const proto protos[] = {
    {'0', .6f, 1, 1, 0}, {'1', .15f, 1, 0, 0}, {'2', .7f, 1, 0, 0}, {'3', .6f, 1, 0, 0},
    {'4', .7f, 2, 0, 0}, {'5', .6f, 2, 0, 0}, {'6', .6f, 1, 1, 0}, {'7', .7f, 1, 0, 0},
    {'8', .5f, 1, 1, 0}, {'9', .6f, 1, 1, 0},
    {'o', 1.f, 1, 1, 0}, {'l', .15f, 1, 0, 0}, {'i', .2f, 2, 0, 0}, {'c', .9f, 1, 0, 0},
    {'e', .9f, 1, 0, 0}, {'a', .9f, 2, 1, 0}, {'n', .9f, 1, 0, 0}, {'m', 1.3f, 1, 0, 0},
    {'u', .9f, 1, 0, 0}, {'v', .9f, 1, 0, 0}, {'w', 1.3f, 1, 0, 0}, {'s', .7f, 1, 0, 0},
    {'t', .6f, 2, 0, 0}, {'h', .6f, 1, 0, 0}, {'x', 1.f, 2, 0, 0}, {'r', .7f, 1, 0, 0},
    {'O', .8f, 1, 1, 0}, {'I', .15f, 1, 0, 0}, {'T', 1.f, 2, 0, 0}, {'L', .6f, 1, 0, 0},
    {'H', .8f, 3, 0, 0}, {'E', .7f, 4, 0, 0}, {'F', .7f, 3, 0, 0}, {'A', .8f, 3, 0, 0},
    {'X', 1.f, 2, 0, 0}, {'C', .8f, 1, 0, 0}, {'D', .7f, 2, 1, 0}, {'P', .6f, 2, 1, 0},
    {'S', .6f, 1, 0, 0}, {'V', .9f, 1, 0, 0},
    {'-', 5.f, 1, 0, 0}, {'.', 1.f, 1, 0, 1}, {',', .4f, 1, 0, 1}, {'+', 1.f, 2, 0, 0},
    {'!', .2f, 2, 0, 0}, {'?', .6f, 2, 0, 0}, {'/', .6f, 1, 0, 0}, {':', .3f, 2, 0, 1},
};

static const char *signs = ".,-+!?'/:;()#*@&\"";

/* The characters the attribute allows, in a fixed order. */
static int allowed_chars(const setting *s, jchar *out) {
    int n = 0;
    if (s->types & DTYPE_LOWERCASE) for (jchar c = 'a'; c <= 'z'; c++) out[n++] = c;
    if (s->types & DTYPE_UPPERCASE) for (jchar c = 'A'; c <= 'Z'; c++) out[n++] = c;
    if (s->types & DTYPE_NUMERIC) for (jchar c = '0'; c <= '9'; c++) out[n++] = c;
    if (s->types & DTYPE_KOREAN) for (jchar c = 0xAC00; c < 0xAC00 + 28 * 21 * 19; c += 588) out[n++] = c;
    if (s->types & DTYPE_HIRAGANA) for (jchar c = 0x3042; c <= 0x304A; c += 2) out[n++] = c;
    if (s->types & DTYPE_KATAKANA) for (jchar c = 0x30A2; c <= 0x30AA; c += 2) out[n++] = c;
    if (s->has_charset) {
        /* A user character set, even an empty one, replaces the signs. */
        for (int i = 0; i < s->charset_len; i++) {
            int seen = 0;
            for (int j = 0; j < n; j++) if (out[j] == s->charset[i]) seen = 1;
            if (!seen) out[n++] = s->charset[i];
        }
    } else if (s->types & DTYPE_SIGN) {
        for (const char *p = signs; *p; p++) out[n++] = (jchar) *p;
    }
    return n;
}

typedef struct { box b; int strokes; int closed; int first; int *idx; } glyph;

static float score(const glyph *g, jchar c, int line_height) {
    proto p = { c, 1.f, 2, 0, 0 };
    for (size_t i = 0; i < sizeof(protos) / sizeof(protos[0]); i++) if (protos[i].c == c) p = protos[i];
    float w = (float) (g->b.maxx - g->b.minx + 1), h = (float) (g->b.maxy - g->b.miny + 1);
    int small = (w < 12 && h < 12) || (h * 3 < line_height && w * 3 < line_height);
    /* The language's own script comes before the Latin letters it also allows. */
    float script = c >= 0x3000 ? -1.f : 0.f;
    return fabsf(logf(w / h) - logf(p.aspect)) + .5f * abs(g->strokes - p.strokes)
            + (g->closed != p.closed ? .7f : 0.f) + (small != p.small ? 1.f : 0.f) + script;
}

/* Fills ranked with the allowed characters, best match first. */
static int rank(const glyph *g, const jchar *allowed, int n, int line_height, jchar *ranked) {
    float sc[512];
    for (int i = 0; i < n; i++) { ranked[i] = allowed[i]; sc[i] = score(g, allowed[i], line_height); }
    for (int i = 1; i < n; i++) {
        jchar c = ranked[i]; float v = sc[i]; int j = i - 1;
        while (j >= 0 && sc[j] > v) { ranked[j + 1] = ranked[j]; sc[j + 1] = sc[j]; j--; }
        ranked[j + 1] = c; sc[j + 1] = v;
    }
    return n;
}

static int cmp_glyph(const void *a, const void *b) {
    return ((const glyph *) a)->b.minx - ((const glyph *) b)->b.minx;
}

static jlong new_block(int *strokes, int nstrokes, int ncands) {
    block *b = calloc(1, sizeof(block));
    b->strokes = strokes; b->nstrokes = nstrokes; b->ncands = ncands;
    b->cands = calloc(ncands ? ncands : 1, sizeof(jchar *));
    b->cand_len = calloc(ncands ? ncands : 1, sizeof(int));
    return put(K_BLOCK, b);
}

static int recognize(ink *k, result *r, const setting *s) {
    if (k->n == 0) return ERR_EMPTY_INK;
    line *l = calloc(1, sizeof(line));
    jlong lh = put(K_LINE, l);
    r->lines = malloc(sizeof(jlong)); r->lines[0] = lh; r->n = 1;

    if (s->types & DTYPE_GESTURE) {
        int code = k->n == 1 ? gesture_of(&k->strokes[0]) : 0;
        if (!code) return ERR_NORESULT;
        int *idx = malloc(sizeof(int)); idx[0] = 0;
        jlong bh = new_block(idx, 1, 1);
        block *b = get(bh, K_BLOCK);
        b->cands[0] = malloc(sizeof(jchar)); b->cands[0][0] = (jchar) code; b->cand_len[0] = 1;
        l->blocks = malloc(sizeof(jlong)); l->blocks[0] = bh; l->n = 1;
        return 0;
    }

    /* Characters: strokes whose x ranges overlap. */
    glyph *g = calloc(k->n, sizeof(glyph));
    int ng = 0, line_height = 0;
    box all = stroke_box(&k->strokes[0]);
    for (int i = 0; i < k->n; i++) {
        box b = stroke_box(&k->strokes[i]);
        grow(&all, b);
        int target = -1;
        if (s->mode == 0) target = ng ? 0 : -1;
        else for (int j = 0; j < ng; j++) if (b.minx <= g[j].b.maxx && b.maxx >= g[j].b.minx) target = j;
        if (target < 0) {
            target = ng++;
            g[target].b = b; g[target].first = i;
            g[target].idx = malloc(k->n * sizeof(int));
        } else {
            grow(&g[target].b, b);
        }
        g[target].idx[g[target].strokes++] = i;
        point a = k->strokes[i].pts[0], e = k->strokes[i].pts[k->strokes[i].n - 1];
        int size = (b.maxx - b.minx) + (b.maxy - b.miny);
        if (size > 8 && abs(a.x - e.x) + abs(a.y - e.y) * 1 < size / 5) g[target].closed = 1;
    }
    line_height = all.maxy - all.miny + 1;
    qsort(g, ng, sizeof(glyph), cmp_glyph);

    jchar allowed[512];
    int nallowed = allowed_chars(s, allowed);
    int ncands = nallowed < s->candidates ? nallowed : s->candidates;
    if (ncands > MAX_CANDIDATES) ncands = MAX_CANDIDATES;
    if (ncands <= 0) {
        for (int i = 0; i < ng; i++) free(g[i].idx);
        free(g);
        return ERR_NORESULT;
    }

    /* Blocks: characters separated by a gap wider than half the line height. */
    l->blocks = malloc(ng * sizeof(jlong));
    jchar ranked[512];
    int start = 0;
    for (int i = 1; i <= ng; i++) {
        if (i < ng && g[i].b.minx - g[i - 1].b.maxx <= line_height / 2) continue;
        int nchars = i - start, nstrokes = 0;
        for (int j = start; j < i; j++) nstrokes += g[j].strokes;
        int *idx = malloc(nstrokes * sizeof(int));
        nstrokes = 0;
        for (int j = start; j < i; j++)
            for (int t = 0; t < g[j].strokes; t++) idx[nstrokes++] = g[j].idx[t];
        jlong bh = new_block(idx, nstrokes, ncands);
        block *b = get(bh, K_BLOCK);
        for (int c = 0; c < ncands; c++) { b->cands[c] = malloc(nchars * sizeof(jchar)); b->cand_len[c] = nchars; }
        for (int j = start; j < i; j++) {
            rank(&g[j], allowed, nallowed, line_height, ranked);
            for (int c = 0; c < ncands; c++) b->cands[c][j - start] = ranked[c];
        }
        l->blocks[l->n++] = bh;
        start = i;
    }
    for (int i = 0; i < ng; i++) free(g[i].idx);
    free(g);
    return 0;
}

/* ---- JNI ---- */

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_cylazo_service_hwr_mobile_MDHWR_##name
#define LOCKED(expr) do { pthread_mutex_lock(&lock); expr; pthread_mutex_unlock(&lock); } while (0)

FN(jint, Create)(JNIEnv *env, jobject thiz, jstring path) { return ERR_AUTHORIZATION_FAIL; }
FN(jint, Close)(JNIEnv *env, jobject thiz) { return 0; }
FN(jint, SetParam)(JNIEnv *env, jobject thiz, jint id, jbyteArray data) { return 0; }
FN(jint, GetParam)(JNIEnv *env, jobject thiz, jint id, jbyteArray data) { return 0; }
FN(jint, SetExternalLibraryPath)(JNIEnv *env, jobject thiz, jcharArray path) { return 0; }
static jint set_dir(JNIEnv *env, jcharArray path, char *dir) {
    jsize len = (*env)->GetArrayLength(env, path);
    jchar buf[1023];
    if (len > 1023) len = 1023;
    (*env)->GetCharArrayRegion(env, path, 0, len, buf);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < len; i++) dir[i] = (char) buf[i];
    dir[len] = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

FN(jint, SetExternalResourcePath)(JNIEnv *env, jobject thiz, jcharArray path) { return set_dir(env, path, resource_dirs[0]); }
FN(jint, SetExtendExternalResourcePath)(JNIEnv *env, jobject thiz, jcharArray path) { return set_dir(env, path, resource_dirs[1]); }
FN(jint, SetUseDownloadResourcePath)(JNIEnv *env, jobject thiz, jboolean use) { return 0; }

static jint write_version(JNIEnv *env, jcharArray buf, const char *text) {
    jsize len = (*env)->GetArrayLength(env, buf);
    jchar out[16] = {0};
    int n = 0;
    for (; text[n] && n < len - 1 && n < 15; n++) out[n] = (jchar) text[n];
    if (len > 0) (*env)->SetCharArrayRegion(env, buf, 0, n + 1 <= len ? n + 1 : len, out);
    return 0;
}

FN(jint, GetHDBBaseVersion)(JNIEnv *env, jobject thiz, jcharArray buf) { return write_version(env, buf, "1.0.0.0"); }
FN(jint, GetRevision)(JNIEnv *env, jobject thiz, jcharArray buf) { return write_version(env, buf, "1"); }
/* The locales whose <locale>.hdb data lies in the resource folders, comma-separated. */
FN(jstring, AvailableLanguageList)(JNIEnv *env, jobject thiz) {
    char list[4096] = "";
    pthread_mutex_lock(&lock);
    for (int d = 0; d < 2; d++) {
        DIR *dir = resource_dirs[d][0] ? opendir(resource_dirs[d]) : NULL;
        struct dirent *e;
        while (dir && (e = readdir(dir)) != NULL) {
            size_t n = strlen(e->d_name);
            if (n <= 4 || strcmp(e->d_name + n - 4, ".hdb") != 0 || n - 4 > 16) continue;
            char code[24];
            snprintf(code, sizeof(code), "%.*s", (int) (n - 4), e->d_name);
            char padded[4100];
            snprintf(padded, sizeof(padded), ",%s,", list);
            char needle[32];
            snprintf(needle, sizeof(needle), ",%s,", code);
            if (strstr(padded, needle) || strlen(list) + strlen(code) + 2 > sizeof(list)) continue;
            if (list[0]) strcat(list, ",");
            strcat(list, code);
        }
        if (dir) closedir(dir);
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, list);
}

FN(jlong, CreateInkObject)(JNIEnv *env, jobject thiz) {
    jlong h; LOCKED(h = put(K_INK, calloc(1, sizeof(ink)))); return h;
}

FN(void, DestroyInkObject)(JNIEnv *env, jobject thiz, jlong h) {
    LOCKED(ink *k = get(h, K_INK); if (k) { free_ink_strokes(k); free(k->strokes); free(k); drop(h); });
}

FN(jboolean, AddPoint)(JNIEnv *env, jobject thiz, jlong h, jint x, jint y) {
    jboolean ok = JNI_FALSE;
    LOCKED(
        ink *k = get(h, K_INK);
        if (k) {
            if (!k->open) {
                if (k->n == k->cap) { k->cap = k->cap ? k->cap * 2 : 8; k->strokes = realloc(k->strokes, k->cap * sizeof(stroke)); }
                memset(&k->strokes[k->n], 0, sizeof(stroke));
                k->open = 1;
            }
            stroke *s = &k->strokes[k->n];
            if (s->n == s->cap) { s->cap = s->cap ? s->cap * 2 : 32; s->pts = realloc(s->pts, s->cap * sizeof(point)); }
            s->pts[s->n].x = x; s->pts[s->n].y = y; s->n++;
            ok = JNI_TRUE;
        });
    return ok;
}

FN(jboolean, EndStroke)(JNIEnv *env, jobject thiz, jlong h) {
    jboolean ok = JNI_FALSE;
    LOCKED(ink *k = get(h, K_INK); if (k) { if (k->open) { k->n++; k->open = 0; } ok = JNI_TRUE; });
    return ok;
}

FN(void, InkClear)(JNIEnv *env, jobject thiz, jlong h) {
    LOCKED(ink *k = get(h, K_INK); if (k) { if (k->open) free(k->strokes[k->n].pts); free_ink_strokes(k); });
}

FN(jint, GetInkCount)(JNIEnv *env, jobject thiz, jlong h) {
    jint n = 0;
    LOCKED(ink *k = get(h, K_INK); if (k) for (int i = 0; i < k->n; i++) n += k->strokes[i].n);
    return n;
}

FN(jboolean, GetInkPoint)(JNIEnv *env, jobject thiz, jlong h, jint index, jobject out) {
    point p; int found = 0;
    LOCKED(ink *k = get(h, K_INK);
        if (k) for (int i = 0; i < k->n && !found; i++) {
            if (index < k->strokes[i].n) { p = k->strokes[i].pts[index]; found = 1; } else index -= k->strokes[i].n;
        });
    if (!found) return JNI_FALSE;
    jclass cls = (*env)->GetObjectClass(env, out);
    (*env)->SetIntField(env, out, (*env)->GetFieldID(env, cls, "x", "I"), p.x);
    (*env)->SetIntField(env, out, (*env)->GetFieldID(env, cls, "y", "I"), p.y);
    return JNI_TRUE;
}

FN(jlong, CreateSettingObject)(JNIEnv *env, jobject thiz) {
    jlong h;
    LOCKED(setting *s = calloc(1, sizeof(setting)); s->candidates = 10; h = put(K_SETTING, s));
    return h;
}

FN(void, DestroySettingObject)(JNIEnv *env, jobject thiz, jlong h) {
    LOCKED(setting *s = get(h, K_SETTING); if (s) { free(s->charset); free(s); drop(h); });
}

FN(jint, SetCandidateSize)(JNIEnv *env, jobject thiz, jlong h, jint n) {
    jint ret = ERR_INVALID_ARGUMENTS;
    LOCKED(setting *s = get(h, K_SETTING); if (s && n > 0) { s->candidates = n; ret = 0; });
    return ret;
}

FN(jint, SetRecognitionMode)(JNIEnv *env, jobject thiz, jlong h, jint mode) {
    jint ret = ERR_INVALID_ARGUMENTS;
    LOCKED(setting *s = get(h, K_SETTING); if (s) { s->mode = mode; ret = 0; });
    return ret;
}

FN(jint, AddLanguage)(JNIEnv *env, jobject thiz, jlong h, jint lang, jint types) {
    jint ret = ERR_INVALID_ARGUMENTS;
    LOCKED(setting *s = get(h, K_SETTING); if (s) { s->types |= types; ret = 0; });
    return ret;
}

FN(jint, ClearLanguage)(JNIEnv *env, jobject thiz, jlong h) {
    jint ret = ERR_INVALID_ARGUMENTS;
    LOCKED(setting *s = get(h, K_SETTING); if (s) { s->types = 0; ret = 0; });
    return ret;
}

FN(jint, GetLanguageSize)(JNIEnv *env, jobject thiz, jlong h) {
    jint n = 0;
    LOCKED(setting *s = get(h, K_SETTING); if (s && s->types) n = 1);
    return n;
}

FN(jint, SetUserCharSet)(JNIEnv *env, jobject thiz, jlong h, jcharArray set) {
    jsize len = set ? (*env)->GetArrayLength(env, set) : 0;
    jchar *copy = malloc((len ? len : 1) * sizeof(jchar));
    if (len) (*env)->GetCharArrayRegion(env, set, 0, len, copy);
    jint ret = ERR_INVALID_ARGUMENTS;
    LOCKED(setting *s = get(h, K_SETTING);
        if (s) { free(s->charset); s->charset = copy; s->charset_len = len; s->has_charset = 1; copy = NULL; ret = 0; });
    free(copy);
    return ret;
}

FN(jint, SetAttribute)(JNIEnv *env, jobject thiz, jlong h) {
    jint ret = ERR_INVALID_ARGUMENTS;
    LOCKED(setting *s = get(h, K_SETTING);
        if (s) {
            free(current.charset);
            current = *s;
            current.charset = malloc((s->charset_len ? s->charset_len : 1) * sizeof(jchar));
            memcpy(current.charset, s->charset ? s->charset : current.charset, s->charset_len * sizeof(jchar));
            has_current = 1;
            ret = 0;
        });
    return ret;
}

FN(jlong, CreateResultObject)(JNIEnv *env, jobject thiz) {
    jlong h; LOCKED(h = put(K_RESULT, calloc(1, sizeof(result)))); return h;
}

FN(void, DestroyResultObject)(JNIEnv *env, jobject thiz, jlong h) { LOCKED(free_result(h)); }

FN(jint, RecognizeWithContext)(JNIEnv *env, jobject thiz, jlong inkh, jlong resh) {
    jint ret = ERR_INVALID_ARGUMENTS;
    LOCKED(
        ink *k = get(inkh, K_INK);
        result *r = get(resh, K_RESULT);
        if (k && r && r->n == 0) ret = has_current ? recognize(k, r, &current) : ERR_NORESULT);
    return ret;
}

FN(jint, GetLineSize)(JNIEnv *env, jobject thiz, jlong h) {
    jint n = 0; LOCKED(result *r = get(h, K_RESULT); if (r) n = r->n); return n;
}

FN(jlong, GetLine)(JNIEnv *env, jobject thiz, jlong h, jint i) {
    jlong l = 0; LOCKED(result *r = get(h, K_RESULT); if (r && i >= 0 && i < r->n) l = r->lines[i]); return l;
}

FN(jint, GetBlockSize)(JNIEnv *env, jobject thiz, jlong h) {
    jint n = 0; LOCKED(line *l = get(h, K_LINE); if (l) n = l->n); return n;
}

FN(jlong, GetBlock)(JNIEnv *env, jobject thiz, jlong h, jint i) {
    jlong b = 0; LOCKED(line *l = get(h, K_LINE); if (l && i >= 0 && i < l->n) b = l->blocks[i]); return b;
}

FN(jint, GetStrokeSize)(JNIEnv *env, jobject thiz, jlong h) {
    jint n = 0; LOCKED(block *b = get(h, K_BLOCK); if (b) n = b->nstrokes); return n;
}

FN(jint, GetStrokeIndices)(JNIEnv *env, jobject thiz, jlong h, jintArray out, jint cap) {
    jint n = 0;
    jint buf[256];
    LOCKED(block *b = get(h, K_BLOCK);
        if (b) { n = b->nstrokes < cap ? b->nstrokes : cap; if (n > 256) n = 256; for (int i = 0; i < n; i++) buf[i] = b->strokes[i]; });
    if (n > 0) (*env)->SetIntArrayRegion(env, out, 0, n, buf);
    return n > 0 ? 0 : ERR_OUTOFRANGE;
}

FN(jint, GetCandidateSize)(JNIEnv *env, jobject thiz, jlong h) {
    jint n = 0; LOCKED(block *b = get(h, K_BLOCK); if (b) n = b->ncands); return n;
}

FN(jstring, GetCandidate)(JNIEnv *env, jobject thiz, jlong h, jint i) {
    jchar buf[256]; int len = 0;
    LOCKED(block *b = get(h, K_BLOCK);
        if (b && i >= 0 && i < b->ncands) { len = b->cand_len[i] < 256 ? b->cand_len[i] : 256; memcpy(buf, b->cands[i], len * sizeof(jchar)); });
    return (*env)->NewString(env, buf, len);
}
