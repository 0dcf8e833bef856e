/*
 * Stand-in for the native PDF renderer libpdf ("pdf", loaded by com.obnomex.pdf.engine.PDFCore).
 *
 * It offers exactly PDFCore's seven native methods. openFile reads the PDF file and finds its
 * pages the simple way: it scans the file's objects ("n g obj ... endobj"), walks the page tree
 * from the catalog's /Pages (the /Kids arrays), and reads each page's /MediaBox (and /Rotate),
 * inherited from its /Pages parents where the page has none. Pages hidden in compressed object
 * streams are not seen.
 * Page sizes are reported in pixels at the dpi given to openFile (MediaBox points * dpi / 72).
 * The render methods draw no page content: they fill the bitmap plainly (a white page with a thin
 * grey border where the tile touches the page edge) through Bitmap.eraseColor / setPixels, so
 * the same code runs on a JVM (Robolectric) where jnigraphics is not available.
 *
 * Parameter convention of the render methods (the PdfLib one):
 *   (bmpWidth, bmpHeight, px, py, pw, ph): the page is rendered at pw x ph pixels, and the
 *   bmpWidth x bmpHeight area of it starting at (px, py) goes into the bitmap.
 *
 * State is per PDFCore instance: a malloc'd struct whose pointer is kept in PDFCore's
 * "long handle" field. A global mutex guards the handles, so instances may be used from
 * several threads.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#define PAGE_COLOR   ((jint)0xFFFFFFFF)
#define BORDER_COLOR ((jint)0xFFB0B0B0)
#define MAX_DEPTH    64

typedef struct {
    double box[4];      /* llx lly urx ury in points */
    int rotate;
} PageInfo;

typedef struct {
    int page_count;
    int *widths;        /* pixels at dpi */
    int *heights;
    int selected;
    int dpi;
} PdfDoc;

static pthread_mutex_t handle_lock = PTHREAD_MUTEX_INITIALIZER;

/* ------------------------------------------------------------------------------------------ */
/* a very small PDF object scanner                                                            */
/* ------------------------------------------------------------------------------------------ */

typedef struct {
    long start;         /* first byte after "obj" */
    long end;           /* first byte of "endobj" (or of "stream") */
} ObjRef;

typedef struct {
    const char *buf;
    long len;
    ObjRef *objs;       /* indexed by object number */
    int obj_cap;
    PageInfo *pages;
    int page_count;
    int page_cap;
} Parser;

static int is_ws(char c) {
    return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == '\0';
}

static int is_delim(char c) {
    return is_ws(c) || c == '/' || c == '[' || c == ']' || c == '<' || c == '>' || c == '(' || c == ')' || c == '%';
}

static long skip_ws(const Parser *p, long i, long end) {
    while (i < end) {
        if (is_ws(p->buf[i])) {
            i++;
        } else if (p->buf[i] == '%') {
            while (i < end && p->buf[i] != '\n' && p->buf[i] != '\r') i++;
        } else {
            break;
        }
    }
    return i;
}

static int match_kw(const Parser *p, long i, long end, const char *kw) {
    long n = (long)strlen(kw);
    if (i + n > end || memcmp(p->buf + i, kw, n) != 0) return 0;
    return i + n >= end || is_delim(p->buf[i + n]);
}

/* reads an unsigned integer at i; returns the index after it or -1 */
static long read_uint(const Parser *p, long i, long end, long *out) {
    long v = 0;
    long s = i;
    while (i < end && isdigit((unsigned char)p->buf[i])) {
        v = v * 10 + (p->buf[i] - '0');
        if (v > 100000000L) return -1;
        i++;
    }
    if (i == s) return -1;
    *out = v;
    return i;
}

/* reads a (possibly signed, possibly fractional) number at i; returns the index after it or -1 */
static long read_number(const Parser *p, long i, long end, double *out) {
    char tmp[64];
    int n = 0;
    while (i < end && n < 63 && (isdigit((unsigned char)p->buf[i]) || p->buf[i] == '.' || p->buf[i] == '-' || p->buf[i] == '+')) {
        tmp[n++] = p->buf[i++];
    }
    if (n == 0) return -1;
    tmp[n] = 0;
    *out = strtod(tmp, NULL);
    return i;
}

/* "n g R" at i: returns the index after it and sets *num, or -1 */
static long read_ref(const Parser *p, long i, long end, long *num) {
    long gen;
    long j = read_uint(p, i, end, num);
    if (j < 0) return -1;
    j = skip_ws(p, j, end);
    j = read_uint(p, j, end, &gen);
    if (j < 0) return -1;
    j = skip_ws(p, j, end);
    if (j < end && p->buf[j] == 'R' && (j + 1 >= end || is_delim(p->buf[j + 1]))) return j + 1;
    return -1;
}

/* skips one value (name, number, string, array, dict, ref, keyword) */
static long skip_value(const Parser *p, long i, long end) {
    i = skip_ws(p, i, end);
    if (i >= end) return end;
    char c = p->buf[i];
    if (c == '(') {
        int depth = 0;
        while (i < end) {
            if (p->buf[i] == '\\') { i += 2; continue; }
            if (p->buf[i] == '(') depth++;
            if (p->buf[i] == ')') { depth--; if (depth == 0) return i + 1; }
            i++;
        }
        return end;
    }
    if (c == '<' && i + 1 < end && p->buf[i + 1] == '<') {
        int depth = 0;
        while (i < end) {
            if (p->buf[i] == '(') { i = skip_value(p, i, end); continue; }
            if (p->buf[i] == '<' && i + 1 < end && p->buf[i + 1] == '<') { depth++; i += 2; continue; }
            if (p->buf[i] == '>' && i + 1 < end && p->buf[i + 1] == '>') { depth--; i += 2; if (depth == 0) return i; continue; }
            i++;
        }
        return end;
    }
    if (c == '<') {
        while (i < end && p->buf[i] != '>') i++;
        return i < end ? i + 1 : end;
    }
    if (c == '[') {
        i++;
        while (i < end) {
            i = skip_ws(p, i, end);
            if (i >= end) return end;
            if (p->buf[i] == ']') return i + 1;
            long j = skip_value(p, i, end);
            if (j <= i) j = i + 1;
            i = j;
        }
        return end;
    }
    if (c == '/') {
        i++;
        while (i < end && !is_delim(p->buf[i])) i++;
        return i;
    }
    {
        long num;
        long j = read_ref(p, i, end, &num);
        if (j > 0) return j;
    }
    while (i < end && !is_delim(p->buf[i])) i++;
    return i;
}

/*
 * Finds the value of key (e.g. "/MediaBox") in the top level of the dictionary that starts at or
 * after i (the object's body). Returns the index of the value or -1.
 */
static long dict_lookup(const Parser *p, long i, long end, const char *key) {
    i = skip_ws(p, i, end);
    if (i + 1 >= end || p->buf[i] != '<' || p->buf[i + 1] != '<') return -1;
    i += 2;
    long klen = (long)strlen(key);
    while (i < end) {
        i = skip_ws(p, i, end);
        if (i >= end) return -1;
        if (p->buf[i] == '>' && i + 1 < end && p->buf[i + 1] == '>') return -1;
        if (p->buf[i] != '/') { i = skip_value(p, i, end); continue; }
        long k = i;
        long kend = skip_value(p, i, end);
        long v = skip_ws(p, kend, end);
        if (kend - k == klen && memcmp(p->buf + k, key, klen) == 0) return v;
        i = skip_value(p, v, end);
    }
    return -1;
}

static int obj_body(const Parser *p, long num, long *start, long *end) {
    if (num < 0 || num >= p->obj_cap || p->objs[num].end <= 0) return 0;
    *start = p->objs[num].start;
    *end = p->objs[num].end;
    return 1;
}

/* a value that may be an indirect reference: moves [*i, *end) to the referenced object */
static void deref(const Parser *p, long *i, long *end) {
    long num;
    if (read_ref(p, *i, *end, &num) > 0) {
        long s, e;
        if (obj_body(p, num, &s, &e)) {
            *i = skip_ws(p, s, e);
            *end = e;
        } else {
            *i = *end;
        }
    }
}

static int name_is(const Parser *p, long i, long end, const char *name) {
    return match_kw(p, i, end, name);
}

static int read_box(const Parser *p, long i, long end, double box[4]) {
    deref(p, &i, &end);
    i = skip_ws(p, i, end);
    if (i >= end || p->buf[i] != '[') return 0;
    i++;
    for (int k = 0; k < 4; k++) {
        i = skip_ws(p, i, end);
        long j = read_number(p, i, end, &box[k]);
        if (j < 0) return 0;
        i = j;
    }
    return 1;
}

static int read_int_value(const Parser *p, long i, long end, long *out) {
    deref(p, &i, &end);
    i = skip_ws(p, i, end);
    double d;
    if (read_number(p, i, end, &d) < 0) return 0;
    *out = (long)d;
    return 1;
}

static void add_page(Parser *p, const double box[4], int rotate) {
    if (p->page_count == p->page_cap) {
        int cap = p->page_cap ? p->page_cap * 2 : 16;
        PageInfo *np = realloc(p->pages, sizeof(PageInfo) * cap);
        if (!np) return;
        p->pages = np;
        p->page_cap = cap;
    }
    memcpy(p->pages[p->page_count].box, box, sizeof(double) * 4);
    p->pages[p->page_count].rotate = rotate;
    p->page_count++;
}

/* reads the type, box and rotation of an object's dictionary; returns 1 for /Page, 2 for /Pages */
static int node_info(const Parser *p, long num, double box[4], int *has_box, int *rotate, int *has_rotate) {
    long s, e;
    if (!obj_body(p, num, &s, &e)) return 0;
    long v = dict_lookup(p, s, e, "/Type");
    int kind = 0;
    if (v >= 0) {
        if (name_is(p, v, e, "/Pages")) kind = 2;
        else if (name_is(p, v, e, "/Page")) kind = 1;
    }
    v = dict_lookup(p, s, e, "/MediaBox");
    *has_box = v >= 0 && read_box(p, v, e, box);
    long r;
    v = dict_lookup(p, s, e, "/Rotate");
    *has_rotate = v >= 0 && read_int_value(p, v, e, &r);
    if (*has_rotate) *rotate = (int)r;
    return kind;
}

/* walks the page tree from a /Pages node in order */
static void walk_pages(Parser *p, long num, const double inherited_box[4], int inherited_rotate, int depth, char *visited) {
    if (depth > MAX_DEPTH || num < 0 || num >= p->obj_cap || visited[num]) return;
    visited[num] = 1;
    double box[4];
    int has_box, rotate = inherited_rotate, has_rotate;
    int kind = node_info(p, num, box, &has_box, &rotate, &has_rotate);
    if (!has_box) memcpy(box, inherited_box, sizeof(box));
    if (kind == 1) {
        add_page(p, box, rotate);
        return;
    }
    long s, e;
    if (!obj_body(p, num, &s, &e)) return;
    long v = dict_lookup(p, s, e, "/Kids");
    if (v < 0) return;
    long end = e;
    deref(p, &v, &end);
    v = skip_ws(p, v, end);
    if (v >= end || p->buf[v] != '[') return;
    v++;
    while (v < end) {
        v = skip_ws(p, v, end);
        if (v >= end || p->buf[v] == ']') break;
        long kid;
        long j = read_ref(p, v, end, &kid);
        if (j < 0) { v = skip_value(p, v, end); continue; }
        walk_pages(p, kid, box, rotate, depth + 1, visited);
        v = j;
    }
}

/* records every "n g obj" of the file (later definitions win, as with incremental updates) */
static void scan_objects(Parser *p) {
    const char *b = p->buf;
    long len = p->len;
    for (long i = 0; i + 3 <= len; i++) {
        if (b[i] != 'o' || b[i + 1] != 'b' || b[i + 2] != 'j') continue;
        if (i + 3 < len && !is_delim(b[i + 3])) continue;
        /* back over "n g " */
        long j = i - 1;
        while (j >= 0 && is_ws(b[j])) j--;
        long gend = j;
        while (j >= 0 && isdigit((unsigned char)b[j])) j--;
        if (j == gend) continue;
        long gs = j + 1;
        while (j >= 0 && is_ws(b[j])) j--;
        if (j == gs - 1) continue;
        long nend = j;
        while (j >= 0 && isdigit((unsigned char)b[j])) j--;
        if (j == nend) continue;
        if (j >= 0 && !is_delim(b[j])) continue;
        long num = strtol(b + j + 1, NULL, 10);
        if (num < 0 || num > 10000000L) continue;
        if (num >= p->obj_cap) {
            int cap = p->obj_cap ? p->obj_cap : 64;
            while (cap <= num) cap *= 2;
            ObjRef *no = realloc(p->objs, sizeof(ObjRef) * cap);
            if (!no) return;
            memset(no + p->obj_cap, 0, sizeof(ObjRef) * (cap - p->obj_cap));
            p->objs = no;
            p->obj_cap = cap;
        }
        long start = i + 3;
        long end = start;
        while (end + 6 <= len) {
            if (memcmp(b + end, "endobj", 6) == 0) break;
            if (end + 6 <= len && memcmp(b + end, "stream", 6) == 0 && (end == 0 || b[end - 1] != 'd')) break;
            end++;
        }
        p->objs[num].start = start;
        p->objs[num].end = end;
        i = end;
        /* stream data is not scanned for objects */
        if (end + 6 <= len && memcmp(b + end, "stream", 6) == 0) {
            long k = end + 6;
            while (k + 9 <= len && memcmp(b + k, "endstream", 9) != 0) k++;
            i = k;
        }
    }
}

/* the catalog: the last /Root reference of the file (trailer or cross-reference stream) */
static long find_root(const Parser *p) {
    long found = -1;
    for (long i = 0; i + 5 <= p->len; i++) {
        if (memcmp(p->buf + i, "/Root", 5) != 0) continue;
        long num;
        long j = skip_ws(p, i + 5, p->len);
        if (read_ref(p, j, p->len, &num) > 0) found = num;
    }
    return found;
}

static int parse_pdf(const char *path, PageInfo **pages_out) {
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    if (fseek(f, 0, SEEK_END) != 0) { fclose(f); return -1; }
    long len = ftell(f);
    if (len <= 0) { fclose(f); return -1; }
    rewind(f);
    char *buf = malloc(len + 1);
    if (!buf) { fclose(f); return -1; }
    if (fread(buf, 1, len, f) != (size_t)len) { free(buf); fclose(f); return -1; }
    fclose(f);
    buf[len] = 0;

    /* a PDF has its header in the first KB */
    long head = len < 1024 ? len : 1024;
    int is_pdf = 0;
    for (long i = 0; i + 5 <= head; i++) {
        if (memcmp(buf + i, "%PDF-", 5) == 0) { is_pdf = 1; break; }
    }
    if (!is_pdf) { free(buf); return -1; }

    Parser p;
    memset(&p, 0, sizeof(p));
    p.buf = buf;
    p.len = len;
    scan_objects(&p);

    long root = find_root(&p);
    long s, e;
    if (root >= 0 && obj_body(&p, root, &s, &e)) {
        long v = dict_lookup(&p, s, e, "/Pages");
        long pages_num;
        if (v >= 0 && read_ref(&p, v, e, &pages_num) > 0) {
            char *visited = calloc(p.obj_cap > 0 ? p.obj_cap : 1, 1);
            if (visited) {
                double letter[4] = {0, 0, 612, 792};
                walk_pages(&p, pages_num, letter, 0, 0, visited);
                free(visited);
            }
        }
    }
    free(p.objs);
    free(buf);
    *pages_out = p.pages;
    return p.page_count;
}

/* ------------------------------------------------------------------------------------------ */
/* instance state                                                                              */
/* ------------------------------------------------------------------------------------------ */

static jfieldID handle_field(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID fid = (*env)->GetFieldID(env, cls, "handle", "J");
    (*env)->DeleteLocalRef(env, cls);
    return fid;
}

static PdfDoc *get_doc(JNIEnv *env, jobject thiz) {
    jfieldID fid = handle_field(env, thiz);
    if (!fid) return NULL;
    return (PdfDoc *)(intptr_t)(*env)->GetLongField(env, thiz, fid);
}

static void free_doc(PdfDoc *doc) {
    if (!doc) return;
    free(doc->widths);
    free(doc->heights);
    free(doc);
}

/* the page size in pixels of an open document, 0 when unknown */
static int page_size(JNIEnv *env, jobject thiz, int page, int *w, int *h) {
    int ok = 0;
    pthread_mutex_lock(&handle_lock);
    PdfDoc *doc = get_doc(env, thiz);
    if (doc && page >= 0 && page < doc->page_count) {
        *w = doc->widths[page];
        *h = doc->heights[page];
        ok = 1;
    }
    pthread_mutex_unlock(&handle_lock);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_openFile(JNIEnv *env, jobject thiz, jstring filename, jint dpi) {
    if (!filename) return -1;
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    if (!path) return -1;
    PageInfo *pages = NULL;
    int count = parse_pdf(path, &pages);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (count <= 0) {
        free(pages);
        return count < 0 ? -1 : 0;
    }

    PdfDoc *doc = calloc(1, sizeof(PdfDoc));
    if (!doc) { free(pages); return -1; }
    doc->page_count = count;
    doc->dpi = dpi > 0 ? dpi : 72;
    doc->selected = -1;
    doc->widths = malloc(sizeof(int) * count);
    doc->heights = malloc(sizeof(int) * count);
    if (!doc->widths || !doc->heights) { free(pages); free_doc(doc); return -1; }
    for (int i = 0; i < count; i++) {
        double w = pages[i].box[2] - pages[i].box[0];
        double h = pages[i].box[3] - pages[i].box[1];
        if (w < 0) w = -w;
        if (h < 0) h = -h;
        int rot = ((pages[i].rotate % 360) + 360) % 360;
        if (rot == 90 || rot == 270) { double t = w; w = h; h = t; }
        int pw = (int)(w * doc->dpi / 72.0 + 0.5);
        int ph = (int)(h * doc->dpi / 72.0 + 0.5);
        doc->widths[i] = pw > 0 ? pw : 1;
        doc->heights[i] = ph > 0 ? ph : 1;
    }
    free(pages);

    jfieldID fid = handle_field(env, thiz);
    if (!fid) { free_doc(doc); return -1; }
    pthread_mutex_lock(&handle_lock);
    PdfDoc *old = (PdfDoc *)(intptr_t)(*env)->GetLongField(env, thiz, fid);
    (*env)->SetLongField(env, thiz, fid, (jlong)(intptr_t)doc);
    pthread_mutex_unlock(&handle_lock);
    free_doc(old);
    return count;
}

JNIEXPORT void JNICALL Java_com_obnomex_pdf_engine_PDFCore_selectPage(JNIEnv *env, jobject thiz, jint page) {
    pthread_mutex_lock(&handle_lock);
    PdfDoc *doc = get_doc(env, thiz);
    if (doc && page >= 0 && page < doc->page_count) doc->selected = page;
    pthread_mutex_unlock(&handle_lock);
}

JNIEXPORT void JNICALL Java_com_obnomex_pdf_engine_PDFCore_releaseFile(JNIEnv *env, jobject thiz) {
    jfieldID fid = handle_field(env, thiz);
    if (!fid) return;
    pthread_mutex_lock(&handle_lock);
    PdfDoc *doc = (PdfDoc *)(intptr_t)(*env)->GetLongField(env, thiz, fid);
    (*env)->SetLongField(env, thiz, fid, (jlong)0);
    pthread_mutex_unlock(&handle_lock);
    free_doc(doc);
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageWidth(JNIEnv *env, jobject thiz, jint page) {
    int w, h;
    return page_size(env, thiz, page, &w, &h) ? w : 0;
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageHeight(JNIEnv *env, jobject thiz, jint page) {
    int w, h;
    return page_size(env, thiz, page, &w, &h) ? h : 0;
}

/* sets one run of pixels of the bitmap through Bitmap.setPixels */
static void fill_rect(JNIEnv *env, jobject bmp, jmethodID set_pixels, jint color, int x, int y, int w, int h) {
    if (w <= 0 || h <= 0) return;
    jintArray arr = (*env)->NewIntArray(env, w * h);
    if (!arr) return;
    jint *px = (*env)->GetIntArrayElements(env, arr, NULL);
    for (int i = 0; i < w * h; i++) px[i] = color;
    (*env)->ReleaseIntArrayElements(env, arr, px, 0);
    (*env)->CallVoidMethod(env, bmp, set_pixels, arr, 0, w, x, y, w, h);
    (*env)->DeleteLocalRef(env, arr);
}

/*
 * Fills the bitmap: white, with a one-pixel grey border along the page edges inside the tile.
 * (bmpWidth, bmpHeight, px, py, pw, ph) as described at the top.
 */
static jboolean fill_tile(JNIEnv *env, jobject bmp, jint bmpWidth, jint bmpHeight, jint px, jint py, jint pw, jint ph) {
    if (!bmp) return JNI_FALSE;
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID erase = (*env)->GetMethodID(env, cls, "eraseColor", "(I)V");
    jmethodID get_w = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID get_h = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    jmethodID set_pixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    (*env)->DeleteLocalRef(env, cls);
    if (!erase || !get_w || !get_h || !set_pixels) return JNI_FALSE;

    int bw = (*env)->CallIntMethod(env, bmp, get_w);
    int bh = (*env)->CallIntMethod(env, bmp, get_h);
    if ((*env)->ExceptionCheck(env)) return JNI_FALSE;
    if (bmpWidth > 0 && bmpWidth < bw) bw = bmpWidth;
    if (bmpHeight > 0 && bmpHeight < bh) bh = bmpHeight;
    if (bw <= 0 || bh <= 0) return JNI_FALSE;

    (*env)->CallVoidMethod(env, bmp, erase, PAGE_COLOR);
    if ((*env)->ExceptionCheck(env)) return JNI_FALSE;

    if (pw <= 0) pw = px + bw;
    if (ph <= 0) ph = py + bh;
    /* page edges in bitmap coordinates */
    int left = -px, top = -py, right = pw - 1 - px, bottom = ph - 1 - py;
    int y0 = top > 0 ? top : 0, y1 = bottom < bh - 1 ? bottom : bh - 1;
    int x0 = left > 0 ? left : 0, x1 = right < bw - 1 ? right : bw - 1;
    if (y1 >= y0 && x1 >= x0) {
        if (left >= 0 && left < bw) fill_rect(env, bmp, set_pixels, BORDER_COLOR, left, y0, 1, y1 - y0 + 1);
        if (right >= 0 && right < bw) fill_rect(env, bmp, set_pixels, BORDER_COLOR, right, y0, 1, y1 - y0 + 1);
        if (top >= 0 && top < bh) fill_rect(env, bmp, set_pixels, BORDER_COLOR, x0, top, x1 - x0 + 1, 1);
        if (bottom >= 0 && bottom < bh) fill_rect(env, bmp, set_pixels, BORDER_COLOR, x0, bottom, x1 - x0 + 1, 1);
    }
    if ((*env)->ExceptionCheck(env)) return JNI_FALSE;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_renderSelectedPage(JNIEnv *env, jobject thiz, jobject bmp,
        jint bmpWidth, jint bmpHeight, jint px, jint py, jint pw, jint ph) {
    int page = -1, w, h;
    pthread_mutex_lock(&handle_lock);
    PdfDoc *doc = get_doc(env, thiz);
    if (doc) page = doc->selected;
    pthread_mutex_unlock(&handle_lock);
    if (!page_size(env, thiz, page, &w, &h)) return JNI_FALSE;
    return fill_tile(env, bmp, bmpWidth, bmpHeight, px, py, pw, ph);
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_renderPage(JNIEnv *env, jobject thiz, jint page, jobject bmp,
        jint bmpWidth, jint bmpHeight, jint px, jint py, jint pw, jint ph) {
    int w, h;
    if (!page_size(env, thiz, page, &w, &h)) return JNI_FALSE;
    return fill_tile(env, bmp, bmpWidth, bmpHeight, px, py, pw, ph);
}
