/*
 * Stand-in for the engine's native library dtsjava, which cannot be had here. It implements the
 * native methods of com.obtetro.engine.WordListBuilder on a plain index: a folder whose regular
 * files are the documents, read as text. A document's words are runs of letters and digits (bytes
 * of 0x80 and up count as letters), ASCII folded to lower case; a line "Name: value" gives it the
 * field Name with that value. The folder is read whole at openIndex, so flags and filters have
 * nothing to act on.
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

typedef struct { char *text; int count; } Entry;
typedef struct { Entry *e; int n; } List;
/* words, fields and values ("Name:value") hold document counts; list is the last list built */
typedef struct { int open; List words, fields, values, list; } State;

static char *dup(const char *s, size_t len) {
    char *t = malloc(len + 1);
    memcpy(t, s, len);
    t[len] = 0;
    return t;
}

static void add(List *l, char *text, int count) {
    if ((l->n & (l->n - 1)) == 0)
        l->e = realloc(l->e, sizeof(Entry) * (l->n ? 2 * l->n : 1));
    l->e[l->n].text = text;
    l->e[l->n++].count = count;
}

static void freeList(List *l) {
    while (l->n > 0)
        free(l->e[--l->n].text);
    free(l->e);
    l->e = NULL;
}

static void copyList(List *to, const List *from) {
    int i;
    for (i = 0; i < from->n; i++)
        add(to, strdup(from->e[i].text), from->e[i].count);
}

static int byText(const void *a, const void *b) {
    return strcmp(((const Entry *) a)->text, ((const Entry *) b)->text);
}

static int byCount(const void *a, const void *b) {
    int d = ((const Entry *) b)->count - ((const Entry *) a)->count;
    return d ? d : byText(a, b);
}

/* Sorts the entries from index `from` on and joins equal ones, adding their counts if sum. */
static void squash(List *l, int from, int sum) {
    int i, n = from;
    qsort(l->e + from, l->n - from, sizeof(Entry), byText);
    for (i = from; i < l->n; i++) {
        if (n > from && strcmp(l->e[n - 1].text, l->e[i].text) == 0) {
            if (sum)
                l->e[n - 1].count += l->e[i].count;
            free(l->e[i].text);
        } else {
            l->e[n++] = l->e[i];
        }
    }
    l->n = n;
}

/* `*` matches any run, `?` one (UTF-8) character, letters without case. */
static int match(const char *p, const char *s) {
    if (*p == '*')
        return match(p + 1, s) || (*s && match(p, s + 1));
    if (!*s)
        return !*p;
    if (*p == '?') {
        for (s++; (*s & 0xC0) == 0x80; s++)
            ;
        return match(p + 1, s);
    }
    return tolower((unsigned char) *p) == tolower((unsigned char) *s) && match(p + 1, s + 1);
}

static void readDocument(State *st, const char *path) {
    FILE *f = fopen(path, "rb");
    unsigned char *buf;
    long len;
    size_t i, end, j, k, v, w;
    int words = st->words.n, fields = st->fields.n, values = st->values.n;
    if (!f)
        return;
    fseek(f, 0, SEEK_END);
    len = ftell(f);
    rewind(f);
    buf = malloc(len > 0 ? len : 1);
    len = fread(buf, 1, len > 0 ? len : 0, f);
    fclose(f);
    for (i = 0; i < (size_t) len; i = end + 1) {
        for (end = i; end < (size_t) len && buf[end] != '\n'; end++)
            ;
        k = i;
        if (k < end && isalpha(buf[k]))
            for (k++; k < end && (isalnum(buf[k]) || buf[k] == '_'); k++)
                ;
        if (k > i && k < end && buf[k] == ':') {
            for (v = k + 1; v < end && isspace(buf[v]); v++)
                ;
            for (w = end; w > v && isspace(buf[w - 1]); w--)
                ;
            if (v < w) {
                char *t = malloc(k - i + w - v + 2);
                sprintf(t, "%.*s:%.*s", (int) (k - i), (char *) buf + i, (int) (w - v), (char *) buf + v);
                add(&st->fields, dup((char *) buf + i, k - i), 1);
                add(&st->values, t, 1);
            }
        }
        for (j = i; j < end; j = k + 1) {
            for (k = j; k < end && (isalnum(buf[k]) || buf[k] >= 0x80); k++)
                buf[k] = tolower(buf[k]);
            if (k > j)
                add(&st->words, dup((char *) buf + j, k - j), 1);
        }
    }
    free(buf);
    squash(&st->words, words, 0);
    squash(&st->fields, fields, 0);
    squash(&st->values, values, 0);
}

static void closeIndex(State *st) {
    freeList(&st->words);
    freeList(&st->fields);
    freeList(&st->values);
    freeList(&st->list);
    st->open = 0;
}

static void setInt(JNIEnv *env, jobject self, const char *name, int value) {
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "I"), value);
}

static jfieldID handle(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "hNative64", "J");
}

static State *state(JNIEnv *env, jobject self) {
    return (State *) (intptr_t) (*env)->GetLongField(env, self, handle(env, self));
}

/* Starts a list call: drops the last list. */
static State *begin(JNIEnv *env, jobject self) {
    State *st = state(env, self);
    freeList(&st->list);
    return st;
}

static jint finish(JNIEnv *env, jobject self, State *st) {
    setInt(env, self, "count", st->list.n);
    setInt(env, self, "iCurrentWord", -1);
    setInt(env, self, "lastError", st->open ? 0 : 2);
    return st->open ? st->list.n : -1;
}

static char *string(JNIEnv *env, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
    char *t = dup(c, strlen(c));
    if (s)
        (*env)->ReleaseStringUTFChars(env, s, c);
    return t;
}

JNIEXPORT void JNICALL Java_com_obtetro_engine_WordListBuilder_native_1create(JNIEnv *env, jobject self) {
    (*env)->SetLongField(env, self, handle(env, self), (jlong) (intptr_t) calloc(1, sizeof(State)));
}

JNIEXPORT void JNICALL Java_com_obtetro_engine_WordListBuilder_native_1clone(JNIEnv *env, jobject self, jobject out) {
    State *st = state(env, self), *copy = calloc(1, sizeof(State));
    copy->open = st->open;
    copyList(&copy->words, &st->words);
    copyList(&copy->fields, &st->fields);
    copyList(&copy->values, &st->values);
    copyList(&copy->list, &st->list);
    (*env)->SetLongField(env, out, handle(env, out), (jlong) (intptr_t) copy);
}

JNIEXPORT void JNICALL Java_com_obtetro_engine_WordListBuilder_native_1delete(JNIEnv *env, jobject self) {
    State *st = state(env, self);
    if (st) {
        closeIndex(st);
        free(st);
    }
    (*env)->SetLongField(env, self, handle(env, self), 0);
}

JNIEXPORT jint JNICALL Java_com_obtetro_engine_WordListBuilder_native_1openIndex(JNIEnv *env, jobject self, jstring folder) {
    State *st = state(env, self);
    char *dir = string(env, folder), *path;
    DIR *d = opendir(dir);
    struct dirent *de;
    struct stat sb;
    closeIndex(st);
    if (d) {
        while ((de = readdir(d)) != NULL) {
            path = malloc(strlen(dir) + strlen(de->d_name) + 2);
            sprintf(path, "%s/%s", dir, de->d_name);
            if (stat(path, &sb) == 0 && S_ISREG(sb.st_mode))
                readDocument(st, path);
            free(path);
        }
        closedir(d);
        squash(&st->words, 0, 1);
        squash(&st->fields, 0, 1);
        squash(&st->values, 0, 1);
        st->open = 1;
    }
    free(dir);
    setInt(env, self, "lastError", st->open ? 0 : 1);
    return st->open ? 0 : 1;
}

JNIEXPORT void JNICALL Java_com_obtetro_engine_WordListBuilder_native_1closeIndex(JNIEnv *env, jobject self) {
    closeIndex(state(env, self));
}

JNIEXPORT jint JNICALL Java_com_obtetro_engine_WordListBuilder_native_1listWords(JNIEnv *env, jobject self, jstring word, jint includeFileCounts) {
    State *st = begin(env, self);
    char *w = string(env, word), *c;
    int i;
    for (c = w; *c; c++)
        *c = tolower((unsigned char) *c);
    for (i = 0; i < st->words.n; i++)
        if (strcmp(st->words.e[i].text, w) >= 0)
            add(&st->list, strdup(st->words.e[i].text), includeFileCounts ? st->words.e[i].count : 0);
    free(w);
    return finish(env, self, st);
}

JNIEXPORT jint JNICALL Java_com_obtetro_engine_WordListBuilder_native_1listMatchingWords(JNIEnv *env, jobject self, jstring pattern, jint includeFileCounts, jint iFirst, jint iLast) {
    State *st = begin(env, self);
    char *p = string(env, pattern);
    int i, m = 0;
    for (i = 0; i < st->words.n; i++) {
        if (!match(p, st->words.e[i].text))
            continue;
        if (m >= iFirst && m <= iLast)
            add(&st->list, strdup(st->words.e[i].text), includeFileCounts ? st->words.e[i].count : 0);
        m++;
    }
    free(p);
    return finish(env, self, st);
}

JNIEXPORT jint JNICALL Java_com_obtetro_engine_WordListBuilder_native_1listFields(JNIEnv *env, jobject self) {
    State *st = begin(env, self);
    copyList(&st->list, &st->fields);
    return finish(env, self, st);
}

JNIEXPORT jint JNICALL Java_com_obtetro_engine_WordListBuilder_native_1listFieldValues(JNIEnv *env, jobject self, jstring fieldName, jstring pattern, jint includeFileCounts) {
    State *st = begin(env, self);
    char *name = string(env, fieldName), *p = string(env, pattern), *t;
    size_t len = strlen(name);
    int i;
    for (i = 0; i < st->values.n; i++) {
        t = st->values.e[i].text;
        if (strncmp(t, name, len) == 0 && t[len] == ':' && match(p, t + len + 1))
            add(&st->list, strdup(t + len + 1), includeFileCounts ? st->values.e[i].count : 0);
    }
    free(name);
    free(p);
    return finish(env, self, st);
}

JNIEXPORT jint JNICALL Java_com_obtetro_engine_WordListBuilder_native_1getNthWord(JNIEnv *env, jobject self, jint i) {
    State *st = state(env, self);
    jclass c = (*env)->GetObjectClass(env, self);
    int in = i >= 0 && i < st->list.n;
    setInt(env, self, "iCurrentWord", i);
    (*env)->SetObjectField(env, self, (*env)->GetFieldID(env, c, "currentWord", "Ljava/lang/String;"),
                           in ? (*env)->NewStringUTF(env, st->list.e[i].text) : NULL);
    setInt(env, self, "currentWordCount", in ? st->list.e[i].count : 0);
    return in ? 0 : -1;
}

JNIEXPORT jboolean JNICALL Java_com_obtetro_engine_WordListBuilder_native_1sort(JNIEnv *env, jobject self, jint sortcode) {
    State *st = state(env, self);
    if (sortcode != 0 && sortcode != 1)
        return JNI_FALSE;
    qsort(st->list.e, st->list.n, sizeof(Entry), sortcode ? byCount : byText);
    setInt(env, self, "iCurrentWord", -1);
    return JNI_TRUE;
}
