/*
 * Stand-in for libdrarevanPYIME, the native pinyin decoder that com.drarevan.ime.PinyinAPI binds
 * and that cannot be had. Written from PinyinAPI's callers, it holds only the natives live code
 * calls. It decodes on a small scale: dictionaries are plain UTF-8 word lists, one entry a line,
 * "<word> <syllable> <syllable>...", '#' starts a comment, earlier lines rank higher. The typed
 * pinyin is split into syllables (longest known syllable first, else a known syllable's prefix as
 * an abbreviation); the choices are the words matching the syllables after the fixed (chosen)
 * part, whole span first, and a sentence joined from the best words when no single word covers
 * it; after a partial choice, choice 0 is the whole text, the fixed words and the best rest, as
 * the callers expect (choosing it replaces the words chosen before). Predictions are the rests of
 * words that begin with the end of the text before the cursor.
 * Nothing is learned, so flushing the cache has nothing to write.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAXS 8      /* syllables a word */
#define MAXW 32     /* UTF-16 units a word */
#define MAXIN 64    /* typed letters */
#define MAXCH 256   /* choices and predictions */
#define MAXDICT 16  /* 0 is the system dictionary, the rest are extended ones */

typedef struct { jchar w[MAXW]; int wl; char syl[MAXS][8]; int ns; int dict; } Entry;
typedef struct { jchar w[MAXW * 4]; int wl; int ns; int pre; } Choice; /* pre: leading units already fixed */

static Entry *ents; static int nents, capents;
static char dictPath[MAXDICT][512];
static char py[MAXIN + 1]; static int pyLen;
static char seg[MAXIN][8]; static int partial[MAXIN], splStart[MAXIN + 2], nseg, decodedLen;
static int fixedN, nfix, fixSyl[MAXIN], fixWl[MAXIN];
static jchar fixedText[MAXW * 4]; static int fixedTl;
static Choice choices[MAXCH]; static int nchoices;
static Choice predicts[MAXCH]; static int npredicts;

/* Adds the entries of one word list held in buf to dictionary slot dict. */
static void parseDict(const char *buf, long len, int dict) {
  long i = 0;
  while (i < len) {
    long e = i; while (e < len && buf[e] != '\n') e++;
    Entry en; memset(&en, 0, sizeof en); en.dict = dict;
    long p = i; int tok = 0;
    if (buf[i] != '#') while (p < e) {
      while (p < e && (buf[p] == ' ' || buf[p] == '\t' || buf[p] == '\r')) p++;
      long s = p; while (p < e && buf[p] != ' ' && buf[p] != '\t' && buf[p] != '\r') p++;
      if (p == s) break;
      if (tok++ == 0) { /* the word, UTF-8 to UTF-16 (BMP) */
        for (long q = s; q < p && en.wl < MAXW;) {
          unsigned char c = buf[q];
          if (c < 0x80) { en.w[en.wl++] = c; q++; }
          else if ((c & 0xE0) == 0xC0 && q + 1 < p) { en.w[en.wl++] = ((c & 0x1F) << 6) | (buf[q + 1] & 0x3F); q += 2; }
          else if (q + 2 < p) { en.w[en.wl++] = ((c & 0x0F) << 12) | ((buf[q + 1] & 0x3F) << 6) | (buf[q + 2] & 0x3F); q += 3; }
          else break;
        }
      } else if (en.ns < MAXS && p - s < 8) {
        memcpy(en.syl[en.ns], buf + s, p - s); en.syl[en.ns++][p - s] = 0;
      }
    }
    if (en.wl > 0 && en.ns > 0) {
      if (nents == capents) { capents = capents ? capents * 2 : 256; ents = realloc(ents, capents * sizeof(Entry)); }
      ents[nents++] = en;
    }
    i = e + 1;
  }
}

static void dropDict(int dict) {
  int j = 0;
  for (int i = 0; i < nents; i++) if (ents[i].dict != dict) ents[j++] = ents[i];
  nents = j;
}

/* Longest syllable of any loaded word that starts the text at s (full), else its longest prefix
 * of a syllable (partial); 0 when no syllable starts with the letter there. */
static int matchSyllable(const char *s, int n, int *isPartial) {
  int full = 0, part = 0;
  for (int i = 0; i < nents; i++) for (int k = 0; k < ents[i].ns; k++) {
    const char *y = ents[i].syl[k]; int l = 0;
    while (l < n && y[l] && y[l] == s[l]) l++;
    if (!y[l] && l > full) full = l;
    if (l > part) part = l;
  }
  *isPartial = full == 0;
  return full ? full : part;
}

static int entryMatches(const Entry *en, int at) {
  if (at + en->ns > nseg) return 0;
  for (int k = 0; k < en->ns; k++) {
    const char *y = en->syl[k], *g = seg[at + k];
    if (partial[at + k] ? strncmp(y, g, strlen(g)) != 0 : strcmp(y, g) != 0) return 0;
  }
  return 1;
}

static void addChoice(const jchar *w, int wl, int ns) {
  for (int i = 0; i < nchoices; i++)
    if (choices[i].wl == wl && choices[i].ns == ns && !memcmp(choices[i].w, w, wl * sizeof(jchar))) return;
  if (nchoices == MAXCH || wl > MAXW * 2) return;
  memcpy(choices[nchoices].w, w, wl * sizeof(jchar)); choices[nchoices].wl = wl; choices[nchoices].pre = 0; choices[nchoices++].ns = ns;
}

/* Best word at syllable at: the one covering most syllables, the earliest line first. */
static int bestEntry(int at) {
  int best = -1;
  for (int i = 0; i < nents; i++)
    if (entryMatches(&ents[i], at) && (best < 0 || ents[i].ns > ents[best].ns)) best = i;
  return best;
}

/* Splits py after the fixed part and lists the choices for the syllables not yet fixed. */
static void decode(void) {
  int fixedEnd = fixedN ? splStart[fixedN + 1] : 0;
  nseg = fixedN; splStart[0] = 0;
  for (int p = fixedEnd; p < pyLen && nseg < MAXIN;) {
    int isPartial, l = matchSyllable(py + p, pyLen - p, &isPartial);
    if (l == 0 || l > 7) break;
    splStart[nseg + 1] = p; memcpy(seg[nseg], py + p, l); seg[nseg][l] = 0; partial[nseg++] = isPartial;
    p += l;
  }
  decodedLen = nseg > fixedN ? splStart[nseg] + (int) strlen(seg[nseg - 1]) : fixedEnd;
  splStart[0] = nseg; splStart[nseg + 1] = decodedLen;
  nchoices = 0;
  int rem = nseg - fixedN;
  if (rem == 0) { if (nfix) addChoice(fixedText, fixedTl, 0); return; }
  for (int k = rem; k >= 1; k--)
    for (int i = 0; i < nents; i++) if (ents[i].ns == k && entryMatches(&ents[i], fixedN)) addChoice(ents[i].w, ents[i].wl, k);
  Choice s; s.wl = 0;
  if (nchoices && choices[0].ns < rem) {
    for (int at = fixedN; at < nseg;) {
      int b = bestEntry(at);
      if (b < 0 || s.wl + ents[b].wl > MAXW * 2) { s.wl = -1; break; }
      memcpy(s.w + s.wl, ents[b].w, ents[b].wl * sizeof(jchar)); s.wl += ents[b].wl; at += ents[b].ns;
    }
  }
  if (nchoices && choices[0].ns < rem && s.wl >= 0) {
    if (nchoices == MAXCH) nchoices--;
    memmove(choices + 1, choices, nchoices * sizeof(Choice));
    s.ns = rem; s.pre = 0; choices[0] = s; nchoices++;
  }
  /* after a partial choice, choice 0 is the whole text: the fixed words and the best rest */
  if (nfix && nchoices && fixedTl + choices[0].wl <= MAXW * 4) {
    s = choices[0];
    if (nchoices == MAXCH) nchoices--;
    memmove(choices + 1, choices, nchoices * sizeof(Choice));
    memcpy(choices[0].w, fixedText, fixedTl * sizeof(jchar));
    memcpy(choices[0].w + fixedTl, s.w, s.wl * sizeof(jchar));
    choices[0].wl = fixedTl + s.wl; choices[0].pre = fixedTl; choices[0].ns = s.ns; nchoices++;
  }
}

static void unfixLast(void) {
  nfix--; fixedN -= fixSyl[nfix]; fixedTl -= fixWl[nfix];
}

static int pathSlot(JNIEnv *env, jbyteArray path, char *out) {
  jsize n = (*env)->GetArrayLength(env, path); if (n > 511) n = 511;
  (*env)->GetByteArrayRegion(env, path, 0, n, (jbyte *) out); out[n] = 0;
  for (int i = 1; i < MAXDICT; i++) if (!strcmp(dictPath[i], out)) return i;
  return 0;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_drarevan_ime_PinyinAPI_##name

FN(jboolean, nativeImOpenDecoderFd)(JNIEnv *env, jclass c, jobject fdObj, jlong off, jlong len, jbyteArray usr, jbyteArray freq) {
  jclass fdc = (*env)->GetObjectClass(env, fdObj);
  int fd = (*env)->GetIntField(env, fdObj, (*env)->GetFieldID(env, fdc, "fd", "I"));
  char *buf = malloc(len > 0 ? len : 1);
  long got = 0, r;
  while (got < len && (r = pread(fd, buf + got, len - got, off + got)) > 0) got += r;
  dropDict(0);
  parseDict(buf, got, 0);
  free(buf);
  pyLen = 0; fixedN = nfix = fixedTl = 0; decode();
  return nents > 0;
}

FN(jint, nativeOpenExtDict)(JNIEnv *env, jclass c, jbyteArray path) {
  char p[512]; int slot = pathSlot(env, path, p);
  if (slot) return 1;
  for (slot = 1; slot < MAXDICT && dictPath[slot][0]; slot++);
  FILE *f = slot < MAXDICT ? fopen(p, "rb") : NULL;
  if (!f) return 0;
  fseek(f, 0, SEEK_END); long len = ftell(f); fseek(f, 0, SEEK_SET);
  char *buf = malloc(len > 0 ? len : 1);
  len = fread(buf, 1, len, f); fclose(f);
  parseDict(buf, len, slot); free(buf);
  strcpy(dictPath[slot], p);
  return 1;
}

FN(jint, nativeRemoveExtDict)(JNIEnv *env, jclass c, jbyteArray path) {
  char p[512]; int slot = pathSlot(env, path, p);
  if (!slot) return 0;
  dropDict(slot); dictPath[slot][0] = 0;
  return 1;
}

FN(jint, nativeImSearch)(JNIEnv *env, jclass c, jbyteArray buf, jint len) {
  char in[MAXIN + 1]; if (len > MAXIN) len = MAXIN;
  (*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *) in); in[len] = 0;
  /* the fixed part stays only while the new text still begins with it */
  while (nfix && (splStart[fixedN + 1] > len || strncmp(in, py, splStart[fixedN + 1]))) unfixLast();
  memcpy(py, in, len + 1); pyLen = len;
  decode();
  return nchoices;
}

/* Deletes the letter at pos (a syllable index when posInSpl). A letter inside the fixed part first
 * undoes the last choice; with clearFixed false only that undo happens. */
FN(jint, nativeImDelSearch)(JNIEnv *env, jclass c, jint pos, jboolean posInSpl, jboolean clearFixed) {
  if (posInSpl) pos = pos < nseg ? splStart[pos + 1] : pyLen;
  if (pos < 0 || pos >= pyLen) return nchoices;
  int touched = 0;
  while (nfix && pos < splStart[fixedN + 1]) { unfixLast(); touched = 1; }
  if (!touched || clearFixed) { memmove(py + pos, py + pos + 1, pyLen - pos); pyLen--; }
  decode();
  return nchoices;
}

FN(void, nativeImResetSearch)(JNIEnv *env, jclass c) {
  pyLen = 0; py[0] = 0; fixedN = nfix = fixedTl = 0; npredicts = 0; decode();
}

FN(jstring, nativeImGetPyStr)(JNIEnv *env, jclass c, jboolean decoded) {
  char s[MAXIN + 1]; int n = decoded ? decodedLen : pyLen;
  memcpy(s, py, n); s[n] = 0;
  return (*env)->NewStringUTF(env, s);
}

FN(jint, nativeImGetPyStrLen)(JNIEnv *env, jclass c, jboolean decoded) {
  return decoded ? decodedLen : pyLen;
}

/* [0] the syllable count, [i + 1] where syllable i starts, [count + 1] the decoded length. */
FN(jintArray, nativeImGetSplStart)(JNIEnv *env, jclass c) {
  jintArray a = (*env)->NewIntArray(env, nseg + 2);
  (*env)->SetIntArrayRegion(env, a, 0, nseg + 2, splStart);
  return a;
}

/* An id with no choice (as after a prediction was picked) is the empty text, which adds nothing. */
FN(jstring, nativeImGetChoice)(JNIEnv *env, jclass c, jint id) {
  if (id < 0 || id >= nchoices) return (*env)->NewStringUTF(env, "");
  return (*env)->NewString(env, choices[id].w, choices[id].wl);
}

/* Fixes choice id; returns the choices for what is left (1, the whole text, once all is fixed). */
FN(jint, nativeImChoose)(JNIEnv *env, jclass c, jint id) {
  if (id < 0 || id >= nchoices || choices[id].ns == 0) return nchoices;
  Choice *ch = &choices[id];
  int wl = ch->wl - ch->pre;
  if (fixedTl + wl > MAXW * 4) return nchoices;
  memcpy(fixedText + fixedTl, ch->w + ch->pre, wl * sizeof(jchar));
  fixedTl += wl; fixedN += ch->ns;
  fixSyl[nfix] = ch->ns; fixWl[nfix++] = wl;
  decode();
  return nchoices;
}

FN(jint, nativeImGetFixedLen)(JNIEnv *env, jclass c) {
  return fixedN;
}

FN(jboolean, nativeImFlushCache)(JNIEnv *env, jclass c) {
  return JNI_TRUE;
}

FN(jint, nativeImGetPredictsNum)(JNIEnv *env, jclass c, jstring before) {
  npredicts = 0;
  if (before == NULL) return 0;
  jsize n = (*env)->GetStringLength(env, before);
  const jchar *s = (*env)->GetStringChars(env, before, NULL);
  for (int l = n < 3 ? n : 3; l >= 1; l--)
    for (int i = 0; i < nents && npredicts < MAXCH; i++) {
      Entry *en = &ents[i];
      if (en->wl <= l || memcmp(en->w, s + n - l, l * sizeof(jchar))) continue;
      int dup = 0;
      for (int j = 0; j < npredicts && !dup; j++)
        dup = predicts[j].wl == en->wl - l && !memcmp(predicts[j].w, en->w + l, predicts[j].wl * sizeof(jchar));
      if (dup) continue;
      memcpy(predicts[npredicts].w, en->w + l, (en->wl - l) * sizeof(jchar));
      predicts[npredicts++].wl = en->wl - l;
    }
  (*env)->ReleaseStringChars(env, before, s);
  return npredicts;
}

FN(jstring, nativeImGetPredictItem)(JNIEnv *env, jclass c, jint i) {
  if (i < 0 || i >= npredicts) return NULL;
  return (*env)->NewString(env, predicts[i].w, predicts[i].wl);
}
