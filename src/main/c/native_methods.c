/*
 * native_methods: the tuner engine behind NativeMethods. One engine with static state: a queue
 * that the audio calls fill, then per poll a DC-removal high-pass, a level monitor, a decimator
 * and a windowed FFT pitch search whose estimates are averaged and mapped to the nearest note.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define J(t, n, ...) JNIEXPORT t JNICALL Java_com_cyrolin_dsp_dspnative_NativeMethods_##n(JNIEnv *e, jclass c, ##__VA_ARGS__)
#define GA(a) (*e)->GetPrimitiveArrayCritical(e, a, 0)
#define RA(a, p) (*e)->ReleasePrimitiveArrayCritical(e, a, p, 0)
#define NRES 13 /* POLLRESULTS_SIZE */

typedef struct { double f0; int note, oct, nOct, key; } Node;

/* Every setting the calls set, in doubles, so that serializing is a copy of this struct. */
static struct {
    double fs, dec, N, over, avgMs, avgPct, selC, hpf, fixed, nrTrig;
    double useAuto, autoDb, manDb, hyst, slowHz, fastHz, nfUp, nfDn, latMs, lockF, lockH, lockTol, ref;
} P;
#define NSER (1 + 2 * (int) (sizeof P / sizeof(double)))

static Node *map, *pend;
static int nMap, nPend;
static int ok, cap, qh, qn, wn, L, ph, hp, hop, K, nEst, active, ev;
static long long nd;
static double *q, *w, *ring, *hist, *taps, *ests, hx, hy, fast, slow, nf, R[NRES];

static int clampi(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }
static double q15(double x) { return clampi((int) lrint(x * 32768), -32768, 32767); }
static int goodN(int N) { return N >= 64 && N <= 65536 && !(N & (N - 1)); }
static double db(double pw) { return 10 * log10(pw + 1e-12); }
static double noteFreq(const Node *n, int k) { return n->f0 * P.ref / 440 * pow(2, k); }

/* The (node, octave) whose frequency is nearest f on a log scale; NULL when the map has none. */
static Node *nearest(double f, int *ko) {
    Node *b = NULL;
    double bd = INFINITY;
    for (int i = 0; i < nMap; i++)
        for (int k = 0; k < map[i].nOct; k++) {
            double d = fabs(log2(f / noteFreq(&map[i], k)));
            if (d < bd) bd = d, b = &map[i], *ko = k;
        }
    return b;
}

static void fft(double *re, double *im, int n) {
    for (int i = 1, j = 0; i < n; i++) {
        int b = n >> 1;
        for (; j & b; b >>= 1) j ^= b;
        j ^= b;
        if (i < j) {
            double t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    for (int len = 2; len <= n; len <<= 1)
        for (int k = 0; k < len / 2; k++) {
            double wr = cos(2 * M_PI * k / len), wi = -sin(2 * M_PI * k / len);
            for (int i = k; i < n; i += len) {
                int j = i + len / 2;
                double tr = re[j] * wr - im[j] * wi, ti = re[j] * wi + im[j] * wr;
                re[j] = re[i] - tr; im[j] = im[i] - ti;
                re[i] += tr; im[i] += ti;
            }
        }
}

static void power(const double *re, const double *im, double *out, int n) {
    for (int i = 0; i < n; i++) out[i] = re[i] * re[i] + im[i] * im[i];
}

/* |X(k)|^2, k = 0 .. n/2, of n real samples; the caller frees it. */
static double *spec(const double *x, int n) {
    double *re = malloc(2 * n * sizeof *re), *im = re + n;
    for (int i = 0; i < n; i++) re[i] = x[i], im[i] = 0;
    fft(re, im, n);
    power(re, im, re, n / 2 + 1);
    return re;
}

/* t: 0 double, 1 short, 2 int, 3 long; il: (re, im) pairs. */
static long double at(const void *a, int t, long i) {
    return t == 0 ? ((const double *) a)[i] : t == 1 ? ((const jshort *) a)[i]
         : t == 2 ? ((const jint *) a)[i] : ((const jlong *) a)[i];
}

static int peak(const void *a, int t, int il, int st, int len) {
    int b = -1;
    long double bv = 0;
    for (int i = st; i < st + len; i++) {
        long double v = il ? at(a, t, 2L * i) * at(a, t, 2L * i) + at(a, t, 2L * i + 1) * at(a, t, 2L * i + 1) : at(a, t, i);
        if (b < 0 || v > bv) b = i, bv = v;
    }
    return b;
}

/* Bin k refined by a parabola through the log power around it, in Hz. */
static double refine(const double *p, int k, double bin) {
    double a = log(p[k - 1] + 1e-300), b = log(p[k] + 1e-300), d = log(p[k + 1] + 1e-300), den = a - 2 * b + d;
    return (k + (den < 0 ? 0.5 * (a - d) / den : 0)) * bin;
}

/* Pitch of one power spectrum of N bins of bin Hz; 0 when there is none. */
static double estimate(const double *p, int N, double bin) {
    int top = N / 2 - 1;
    if (P.lockF > 0) {
        double sw = 0, s = 0, r = pow(2, P.lockTol / 1200);
        for (int h = 1; h <= P.lockH; h++) {
            int lo = clampi(floor(P.lockF * h / r / bin), 1, top), k = peak(p, 0, 0, lo, clampi(ceil(P.lockF * h * r / bin), 1, top) - lo + 1);
            if (k > 0) sw += p[k], s += p[k] * refine(p, k, bin) / h;
        }
        return sw > 0 ? s / sw : 0;
    }
    double fl = INFINITY, fh = 0;
    for (int i = 0; i < nMap; i++)
        if (map[i].nOct > 0) fl = fmin(fl, noteFreq(&map[i], 0)), fh = fmax(fh, noteFreq(&map[i], map[i].nOct - 1));
    int lo = clampi(floor(fl / bin), 1, top), hi = clampi(ceil(fh / bin), 1, top), k = peak(p, 0, 0, lo, hi - lo + 1);
    if (k < 0 || p[k] <= 0) return 0;
    double f = refine(p, k, bin);
    for (int m = 3; m >= 2; m--) {
        int j = lrint(f / m / bin);
        if (j >= lo && j <= hi && p[j] >= p[k] / 10) return f / m;
    }
    return f;
}

static void frame(void) {
    int N = P.N, n = 0;
    double f = 0, s = 0;
    if (!P.nrTrig || active) {
        double *x = malloc(N * sizeof *x), *p;
        for (int i = 0; i < N; i++) x[i] = ring[(nd + i) % N] * (0.5 - 0.5 * cos(2 * M_PI * i / N));
        f = estimate(p = spec(x, N), N, P.fs / P.dec / N);
        free(x), free(p);
    }
    ests[nEst++ % K] = f;
    if (f <= 0) return;
    for (int i = 0; i < K && i < nEst; i++)
        if (ests[i] > 0 && fabs(1200 * log2(ests[i] / f)) <= P.selC) n++, s += ests[i];
    int k;
    s /= n;
    Node *b = nearest(s, &k);
    if (!b || n * 100.0 < P.avgPct * K) return;
    double pf = noteFreq(b, k);
    double v[] = {1, b->note, (double) n / K, b->oct + k, 1200 * log2(s / pf), s, b->key, pf};
    memcpy(R + 5, v, sizeof v);
}

/* Restarts the signal chain from the settings; unconfigured when they are out of range. */
static void restart(void) {
    int N = P.N, d = P.dec;
    ok = P.fs > 0 && d >= 1 && P.over >= 1 && goodN(N);
    qh = qn = wn = ph = hp = nEst = active = 0, nd = 0;
    hx = hy = fast = slow = 0, nf = -120;
    if (!ok) return;
    cap = fmax(1, P.latMs * P.fs / 1000), hop = N / P.over > 1 ? N / P.over : 1, L = 16 * d + 1;
    K = fmax(1, lround(P.avgMs * P.fs / d / 1000 / hop));
    q = realloc(q, cap * sizeof *q), w = realloc(w, cap * sizeof *w), ring = realloc(ring, N * sizeof *ring);
    hist = realloc(hist, 2 * L * sizeof *hist), taps = realloc(taps, L * sizeof *taps), ests = realloc(ests, K * sizeof *ests);
    memset(hist, 0, 2 * L * sizeof *hist);
    double fc = 0.4 / d, sum = 0;
    for (int i = 0; i < L; i++) {
        double t = i - L / 2, wb = 0.42 - 0.5 * cos(2 * M_PI * i / (L - 1)) + 0.08 * cos(4 * M_PI * i / (L - 1));
        sum += taps[i] = (t ? sin(2 * M_PI * fc * t) / (M_PI * t) : 2 * fc) * wb;
    }
    for (int i = 0; i < L; i++) taps[i] = P.fixed ? q15(taps[i] / sum) : taps[i] / sum;
}

static void push(double x) {
    q[(qh + qn) % cap] = x;
    if (qn < cap) qn++; else qh = (qh + 1) % cap;
}

static jint send(JNIEnv *e, jarray a, jint n, int isShort) {
    if (!ok) return 0;
    n = clampi(n, 0, (*e)->GetArrayLength(e, a));
    void *p = GA(a);
    for (int i = 0; i < n; i++) push(isShort ? ((jshort *) p)[i] / 32768.0 : ((jfloat *) p)[i]);
    RA(a, p);
    return n;
}

static double threshold(void) { return P.useAuto ? nf + P.autoDb : P.manDb; }

J(void, DaTunerNativeLoad) {
    memset(&P, 0, sizeof P);
    P.hyst = 3, P.slowHz = 2, P.fastHz = 30, P.nfUp = 6, P.nfDn = 60, P.latMs = 1000, P.ref = 440;
    map = realloc(map, 12 * sizeof *map), nMap = 12, nPend = ev = 0;
    for (int n = 0; n < 12; n++) map[n] = (Node) {440 * pow(2, (n - 57) / 12.0), n, 0, 9, n};
    memset(R, 0, sizeof R);
    restart();
}

J(jint, DaTunerNativeInit, jdouble fs, jdouble aRef, jint dec, jint N, jint over, jint avgMs, jdouble avgPct, jdouble selC, jdouble hpf) {
    P.fs = fs, P.dec = dec, P.N = N, P.over = over, P.avgMs = avgMs, P.avgPct = avgPct, P.selC = selC, P.hpf = hpf;
    if (aRef > 0) P.ref = aRef;
    restart();
    return ok ? 0 : -1;
}

J(void, DaTunerChangeFS, jdouble fs, jint dec) { P.fs = fs, P.dec = dec, restart(); }

J(jboolean, DaTunerNativeChangeFFTSize, jint N) {
    if (!goodN(N)) return JNI_FALSE;
    P.N = N, restart();
    return JNI_TRUE;
}

J(void, DaTunerChangeOversampling, jint over) { P.over = over, restart(); }
J(void, DaTunerNativeSetDCRemovalHpfFreq, jdouble hz) { P.hpf = hz, restart(); }
J(void, DaTunerUseFixedPointDecimation, jboolean b) { P.fixed = b, restart(); }
J(void, DaTunerUseFftNrTrigger, jboolean b) { P.nrTrig = b, restart(); }

J(jboolean, DaTunerChangeMaxLatency, jint ms) {
    if (ms <= 0) return JNI_FALSE;
    P.latMs = ms, restart();
    return JNI_TRUE;
}

J(jboolean, DaTunerConfigureIirLock, jdouble f, jint H, jdouble tol) {
    if (f > 0 && (H < 1 || tol <= 0)) return JNI_FALSE;
    P.lockF = fmax(f, 0), P.lockH = H, P.lockTol = tol, restart();
    return JNI_TRUE;
}

J(jint, DaTunerNativeInitDbMonitor, jboolean useAuto, jdouble autoDb, jdouble manDb, jdouble hyst, jdouble slowHz, jdouble fastHz, jdouble up, jdouble dn) {
    P.useAuto = useAuto, P.autoDb = autoDb, P.manDb = manDb;
    P.hyst = hyst < 0 ? 3 : hyst, P.slowHz = slowHz < 0 ? 2 : slowHz, P.fastHz = fastHz < 0 ? 30 : fastHz;
    P.nfUp = up < 0 ? 6 : up, P.nfDn = dn < 0 ? 60 : dn;
    restart();
    return 0;
}

J(jint, DaTunerNativeChangeThreshold, jboolean useAuto, jdouble autoDb, jdouble manDb) {
    P.useAuto = useAuto, P.autoDb = autoDb, P.manDb = manDb;
    return 0;
}

J(jint, DaTunerNativeSendAudio, jshortArray a, jint n) { return send(e, a, n, 1); }
J(jint, DaTunerNativeSendAudioFloat, jfloatArray a, jint n) { return send(e, a, n, 0); }

J(jboolean, DaTunerNativePollPrepare) {
    if (!ok || !qn) return JNI_FALSE;
    for (int i = 0; i < qn; i++) w[i] = q[(qh + i) % cap];
    wn = qn, qn = qh = 0;
    return JNI_TRUE;
}

J(jint, DaTunerNativePollProcess, jint ts, jdoubleArray res) {
    double fs = P.fs, a = 1 / (1 + 2 * M_PI * P.hpf / fs), cf = 1 - exp(-2 * M_PI * P.fastHz / fs);
    double cs = 1 - exp(-2 * M_PI * P.slowHz / fs), up = P.nfUp / fs, dn = P.nfDn / fs;
    int d = P.dec, N = P.N;
    R[5] = 0;
    for (int i = 0; i < wn; i++) {
        double x = w[i], y;
        if (P.hpf > 0) y = a * (hy + x - hx), hx = x, x = hy = y;
        fast += cf * (x * x - fast), slow += cs * (x * x - slow);
        double sig = db(fast);
        nf += fmin(up, fmax(-dn, db(slow) - nf));
        if (!active && sig > threshold()) active = 1, ev |= 1;
        else if (active && sig < threshold() - P.hyst) active = 0, ev |= 2;
        if (d > 1) {
            hist[hp] = hist[hp + L] = P.fixed ? q15(x) : x, hp = (hp + 1) % L;
            if (++ph < d) continue;
            double s = 0;
            int64_t si = 0;
            for (int k = 0; k < L; k++)
                if (P.fixed) si += (int64_t) hist[hp + k] * (int64_t) taps[k];
                else s += hist[hp + k] * taps[k];
            ph = 0, x = P.fixed ? (si >> 15) / 32768.0 : s;
        }
        ring[nd++ % N] = x;
        if (nd >= N && (nd - N) % hop == 0) frame();
    }
    wn = 0;
    R[0] = ev, R[1] = db(fast), R[2] = threshold(), R[3] = nf, R[4] = active;
    jsize n = clampi((*e)->GetArrayLength(e, res), 0, NRES);
    (*e)->SetDoubleArrayRegion(e, res, 0, n, R);
    int r = ev;
    ev = 0;
    return r;
}

J(jboolean, DaTunerAddInstrumentNotes, jdoubleArray ary, jint nf, jint nn) {
    double *a = GA(ary);
    pend = realloc(pend, (nn > 0 ? nn : 1) * sizeof *pend), nPend = nn;
    for (int i = 0; i < nn; i++) {
        double *d = a + i * nf;
        pend[i] = (Node) {d[0], d[1], d[2], d[3], d[4]};
    }
    RA(ary, a);
    return JNI_TRUE;
}

J(jboolean, DaTunerCommitInstrumentNotes) {
    if (nPend <= 0) return JNI_FALSE;
    Node *t = map;
    map = pend, nMap = nPend, pend = t, nPend = 0;
    return JNI_TRUE;
}

J(jint, DaTunerGetNearestNoteKey, jdouble f) {
    int k;
    Node *b = f > 0 ? nearest(f, &k) : NULL;
    return b ? b->key : -1;
}

J(jboolean, DaTunerChangeRefFreq, jdouble ref) {
    if (ref <= 0) return JNI_FALSE;
    P.ref = ref;
    return JNI_TRUE;
}

J(jint, DaTunerNativeSerialize, jintArray ary, jint max) {
    if (max < NSER || (*e)->GetArrayLength(e, ary) < NSER) return 0;
    jint v[NSER] = {NSER};
    memcpy(v + 1, &P, sizeof P);
    (*e)->SetIntArrayRegion(e, ary, 0, NSER, v);
    return NSER;
}

J(void, DaTunerNativeDeserialize, jintArray ary) {
    jint v[NSER];
    if ((*e)->GetArrayLength(e, ary) < NSER) return;
    (*e)->GetIntArrayRegion(e, ary, 0, NSER, v);
    if (v[0] == NSER) memcpy(&P, v + 1, sizeof P), restart();
}

/* Public helpers: they work on their arguments alone. */

J(void, mulArraysDouble, jdoubleArray a, jdoubleArray b, jdoubleArray o, jint al, jint bl) {
    double *x = GA(a), *y = GA(b), *z = GA(o);
    for (int i = 0; i < al && i < bl; i++) z[i] = x[i] * y[i];
    RA(o, z), RA(b, y), RA(a, x);
}

J(void, mulArrays, jshortArray a, jshortArray b, jshortArray o, jint al, jint bl) {
    jshort *x = GA(a), *y = GA(b), *z = GA(o);
    for (int i = 0; i < al && i < bl; i++) z[i] = (x[i] * y[i]) >> 15;
    RA(o, z), RA(b, y), RA(a, x);
}

J(void, getPower, jdoubleArray re, jdoubleArray im, jdoubleArray o, jint len) {
    double *x = GA(re), *y = GA(im), *z = GA(o);
    power(x, y, z, len);
    RA(o, z), RA(im, y), RA(re, x);
}

J(void, calculate10log10, jdoubleArray in, jdoubleArray o, jint len) {
    double *x = GA(in), *z = GA(o);
    for (int i = 0; i < len; i++) z[i] = 10 * log10(x[i]);
    RA(o, z), RA(in, x);
}

#define PEAK(Name, JT, t) J(jint, getPeakValueIdx##Name, jboolean il, JT arr, jint len, jint st) { \
    void *a = GA(arr); int r = peak(a, t, il, st, len); RA(arr, a); return r; }
PEAK(Double, jdoubleArray, 0)
PEAK(Short, jshortArray, 1)
PEAK(Int, jintArray, 2)
PEAK(Long, jlongArray, 3)

static jint copy(JNIEnv *e, jarray o, jint oo, jshortArray in, jint len, jint io, int toDbl) {
    void *z = GA(o);
    jshort *x = GA(in);
    for (int i = 0; i < len; i++)
        if (toDbl) ((double *) z)[oo + i] = x[io + i];
        else ((float *) z)[oo + i] = x[io + i];
    RA(in, x), RA(o, z);
    return len;
}

J(jint, aMemCpyToDbl, jdoubleArray o, jint oo, jshortArray in, jint len, jint io) { return copy(e, o, oo, in, len, io, 1); }
J(jint, aMemCpyToFloat, jfloatArray o, jint oo, jshortArray in, jint len, jint io) { return copy(e, o, oo, in, len, io, 0); }

/* The windowed frame goes back in wnd; bins start .. end - 1 of the spectrum go to out. */
J(void, doRealForwardFftDouble, jdoubleArray in, jdoubleArray wnd, jdoubleArray win, jint n, jintArray par, jdoubleArray out, jdoubleArray se) {
    double *x = GA(in), *wd = GA(wnd), *h = GA(win), *o = GA(out), *r = GA(se);
    jint *p = GA(par);
    int s = clampi(p[0], 0, n / 2 + 1), t = clampi(p[1], 0, n / 2 + 1);
    for (int i = 0; i < n; i++) wd[i] = x[i] * h[i];
    double *pw = spec(wd, n);
    for (int k = s; k < t; k++) o[k - s] = pw[k];
    r[0] = s, r[1] = t;
    free(pw);
    RA(par, p), RA(se, r), RA(out, o), RA(win, h), RA(wnd, wd), RA(in, x);
}

J(void, doRealForwardFft, jshortArray in, jlongArray wnd, jlongArray win, jint n, jintArray par, jshortArray out, jshortArray se, jint mapLen) {
    jshort *x = GA(in), *o = GA(out), *r = GA(se);
    jlong *wd = GA(wnd), *h = GA(win);
    jint *p = GA(par);
    int s = clampi(p[0], 0, n / 2 + 1), t = clampi(p[1], 0, n / 2 + 1);
    double *d = malloc(n * sizeof *d);
    if (t > s + mapLen) t = s + mapLen;
    for (int i = 0; i < n; i++) d[i] = wd[i] = (x[i] * h[i]) >> 15;
    double *pw = spec(d, n);
    for (int k = s; k < t; k++) o[k - s] = fmin(32767, lrint(sqrt(pw[k]) * 2 / n));
    r[0] = s, r[1] = t;
    free(pw), free(d);
    RA(par, p), RA(win, h), RA(wnd, wd), RA(se, r), RA(out, o), RA(in, x);
}
