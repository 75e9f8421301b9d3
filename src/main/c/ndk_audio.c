/*
 * libndk_audio: JNI glue for com.obmetra.audio.NativeLib (loaded by NativeLibUtils).
 * The camera audio codecs: G.711 u-law/A-law, G.726, VOX (OKI/Dialogic) ADPCM and GSM 06.10,
 * done by Debian's spandsp. A codec state is a spandsp state pointer carried in a Java long;
 * each *_init takes the previous state (0 for none) and returns it re-initialised.
 */
#include <jni.h>
#define SPANDSP_EXPOSE_INTERNAL_STRUCTURES
#include <spandsp.h>

#define FN(name) Java_com_obmetra_audio_NativeLib_##name

static int imin(int a, int b) { return a < b ? a : b; }

/* Runs conv over len samples between a short[] and a byte[], clamped to both arrays. */
#define G711_BLOCK(NAME, FROM, TO, ...) \
JNIEXPORT void JNICALL FN(NAME)(JNIEnv *env, jobject thiz, FROM##Array in, jint len, TO##Array out) \
{ \
	int i, n = imin(len, imin((*env)->GetArrayLength(env, in), (*env)->GetArrayLength(env, out))); \
	FROM *src = (*env)->GetPrimitiveArrayCritical(env, in, NULL); \
	TO *dst = (*env)->GetPrimitiveArrayCritical(env, out, NULL); \
	for (i = 0; i < n; i++) \
		dst[i] = __VA_ARGS__; \
	(*env)->ReleasePrimitiveArrayCritical(env, out, dst, 0); \
	(*env)->ReleasePrimitiveArrayCritical(env, in, src, JNI_ABORT); \
}

G711_BLOCK(g711_1linear2ulawBlock, jshort, jbyte, linear_to_ulaw(src[i]))
G711_BLOCK(g711_1ulaw2linearBlock, jbyte, jshort, ulaw_to_linear((uint8_t) src[i]))
G711_BLOCK(g711_1linear2alawBlock, jshort, jbyte, linear_to_alaw(src[i]))
G711_BLOCK(g711_1alaw2linearBlock, jbyte, jshort, alaw_to_linear((uint8_t) src[i]))

/* Bits per G.726 code word, kept beside each state to bound decode and encode. */
static int g726_bits(jlong state) { return ((g726_state_t *) (intptr_t) state)->bits_per_sample; }

JNIEXPORT jlong JNICALL FN(g726_1init)(JNIEnv *env, jobject thiz, jlong state, jint rate, jint encoding, jint packing)
{
	return (jlong) (intptr_t) g726_init((g726_state_t *) (intptr_t) state, rate, encoding, packing);
}

JNIEXPORT jint JNICALL FN(g726_1decode)(JNIEnv *env, jobject thiz, jlong state, jshortArray pcm, jbyteArray g726, jint len)
{
	int n, bits;
	if (state == 0)
		return -1;
	bits = g726_bits(state);
	n = imin(len, imin((*env)->GetArrayLength(env, g726), (*env)->GetArrayLength(env, pcm) * bits / 8));
	jshort *out = (*env)->GetPrimitiveArrayCritical(env, pcm, NULL);
	jbyte *in = (*env)->GetPrimitiveArrayCritical(env, g726, NULL);
	n = g726_decode((g726_state_t *) (intptr_t) state, out, (const uint8_t *) in, n);
	(*env)->ReleasePrimitiveArrayCritical(env, g726, in, JNI_ABORT);
	(*env)->ReleasePrimitiveArrayCritical(env, pcm, out, 0);
	return n;
}

JNIEXPORT jint JNICALL FN(g726_1encode)(JNIEnv *env, jobject thiz, jlong state, jbyteArray g726, jshortArray pcm, jint len)
{
	int n, bits;
	if (state == 0)
		return -1;
	bits = g726_bits(state);
	n = imin(len, imin((*env)->GetArrayLength(env, pcm), (*env)->GetArrayLength(env, g726) * 8 / bits));
	jbyte *out = (*env)->GetPrimitiveArrayCritical(env, g726, NULL);
	jshort *in = (*env)->GetPrimitiveArrayCritical(env, pcm, NULL);
	n = g726_encode((g726_state_t *) (intptr_t) state, (uint8_t *) out, in, n);
	(*env)->ReleasePrimitiveArrayCritical(env, pcm, in, JNI_ABORT);
	(*env)->ReleasePrimitiveArrayCritical(env, g726, out, 0);
	return n;
}

/* VOX: 4-bit OKI/Dialogic ADPCM at 8 kHz, two samples a byte. */
JNIEXPORT jlong JNICALL FN(vox_1init)(JNIEnv *env, jobject thiz, jlong state)
{
	return (jlong) (intptr_t) oki_adpcm_init((oki_adpcm_state_t *) (intptr_t) state, 32000);
}

JNIEXPORT jint JNICALL FN(vox_1adpcm2linear)(JNIEnv *env, jobject thiz, jlong state, jbyteArray adpcm, jint len, jshortArray pcm)
{
	int n;
	if (state == 0)
		return -1;
	n = imin(len, imin((*env)->GetArrayLength(env, adpcm), (*env)->GetArrayLength(env, pcm) / 2));
	jshort *out = (*env)->GetPrimitiveArrayCritical(env, pcm, NULL);
	jbyte *in = (*env)->GetPrimitiveArrayCritical(env, adpcm, NULL);
	n = oki_adpcm_decode((oki_adpcm_state_t *) (intptr_t) state, out, (const uint8_t *) in, n);
	(*env)->ReleasePrimitiveArrayCritical(env, adpcm, in, JNI_ABORT);
	(*env)->ReleasePrimitiveArrayCritical(env, pcm, out, 0);
	return n;
}

JNIEXPORT jint JNICALL FN(vox_1linear2adpcm)(JNIEnv *env, jobject thiz, jlong state, jshortArray pcm, jint pcmOff, jint pcmLen, jbyteArray adpcm, jint adpcmOff)
{
	int n, inLen = (*env)->GetArrayLength(env, pcm), outLen = (*env)->GetArrayLength(env, adpcm);
	if (state == 0 || pcmOff < 0 || adpcmOff < 0 || pcmOff > inLen || adpcmOff > outLen)
		return -1;
	n = imin(pcmLen, imin(inLen - pcmOff, (outLen - adpcmOff) * 2));
	jbyte *out = (*env)->GetPrimitiveArrayCritical(env, adpcm, NULL);
	jshort *in = (*env)->GetPrimitiveArrayCritical(env, pcm, NULL);
	n = oki_adpcm_encode((oki_adpcm_state_t *) (intptr_t) state, (uint8_t *) out + adpcmOff, in + pcmOff, n);
	(*env)->ReleasePrimitiveArrayCritical(env, pcm, in, JNI_ABORT);
	(*env)->ReleasePrimitiveArrayCritical(env, adpcm, out, 0);
	return n;
}

/* GSM 06.10: 160 samples a frame. The bytes that n samples take with the state's packing:
   76 a frame unpacked, 65 a pair of frames as WAV49, 33 a frame as VoIP. */
static int gsm0610_bytes(jlong state, int n)
{
	switch (((gsm0610_state_t *) (intptr_t) state)->packing)
	{
	case GSM0610_PACKING_WAV49: return n / 320 * 65;
	case GSM0610_PACKING_VOIP: return n / 160 * 33;
	default: return n / 160 * 76;
	}
}

JNIEXPORT jlong JNICALL FN(gsm0610_1init)(JNIEnv *env, jobject thiz, jlong state, jint packing)
{
	return (jlong) (intptr_t) gsm0610_init((gsm0610_state_t *) (intptr_t) state, packing);
}

JNIEXPORT jint JNICALL FN(gsm0610_1decode)(JNIEnv *env, jobject thiz, jlong state, jshortArray pcm, jbyteArray gsm, jint len)
{
	int n;
	if (state == 0)
		return -1;
	n = imin(len, imin((*env)->GetArrayLength(env, gsm), gsm0610_bytes(state, (*env)->GetArrayLength(env, pcm))));
	jshort *out = (*env)->GetPrimitiveArrayCritical(env, pcm, NULL);
	jbyte *in = (*env)->GetPrimitiveArrayCritical(env, gsm, NULL);
	n = gsm0610_decode((gsm0610_state_t *) (intptr_t) state, out, (const uint8_t *) in, n);
	(*env)->ReleasePrimitiveArrayCritical(env, gsm, in, JNI_ABORT);
	(*env)->ReleasePrimitiveArrayCritical(env, pcm, out, 0);
	return n;
}

JNIEXPORT jint JNICALL FN(gsm0610_1encode)(JNIEnv *env, jobject thiz, jlong state, jbyteArray gsm, jshortArray pcm, jint len)
{
	int n;
	if (state == 0)
		return -1;
	n = imin(len, (*env)->GetArrayLength(env, pcm));
	while (n > 0 && gsm0610_bytes(state, n) > (*env)->GetArrayLength(env, gsm))
		n -= 160;
	jbyte *out = (*env)->GetPrimitiveArrayCritical(env, gsm, NULL);
	jshort *in = (*env)->GetPrimitiveArrayCritical(env, pcm, NULL);
	n = gsm0610_encode((gsm0610_state_t *) (intptr_t) state, (uint8_t *) out, in, n);
	(*env)->ReleasePrimitiveArrayCritical(env, pcm, in, JNI_ABORT);
	(*env)->ReleasePrimitiveArrayCritical(env, gsm, out, 0);
	return n;
}
