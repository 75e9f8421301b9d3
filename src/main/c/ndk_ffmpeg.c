/*
 * libndk_ffmpeg: JNI glue for com.obmetra.libffmpeg.NativeLib (video decoder and stream container)
 * and com.obmetra.h264.NativeLib (H.264 still to BMP), done by Debian's libavcodec, libavformat,
 * libswscale and libswresample. A decoder or container is a struct ctx pointer carried in a Java long.
 * Only the methods the Java code calls are here; the arguments follow the call sites.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/avstring.h>
#include <libavutil/imgutils.h>
#include <libavutil/time.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>

#define FN(name) Java_com_obmetra_libffmpeg_NativeLib_##name

/* Decoded audio is handed out as 16-bit mono PCM at this rate (the player's AudioTrack rate). */
#define AUDIO_RATE 8000
/* At most this many bytes of decoded audio wait; older ones are dropped. */
#define AUDIO_MAX_BYTES (AUDIO_RATE * 2 * 4)
/* A network open or read that stalls this long fails. */
#define IO_TIMEOUT_US (15 * 1000000LL)
/* Marks "no video wanted" in initContainerPath. */
#define PREFER_NO_STREAM (-9999)

struct ctx
{
	/* video decoder (initVideoDecoder, or the container's video stream) */
	AVCodecContext *vdec;
	AVFrame *vframe, *tmp;
	int init_result;
	int frame_ready;
	enum AVPixelFormat dst_fmt;
	struct SwsContext *sws;
	AVCodecParserContext *parser;
	AVPacket *pkt;

	/* container */
	char *path;
	int video_wanted, video_threads;
	AVFormatContext *fmt;
	int vstream, astream;
	AVCodecContext *adec;
	AVFrame *aframe;
	SwrContext *swr;
	uint8_t *abuf;
	int alen, acap;
	int64_t deadline;
	int skip_until_key;
};

static struct ctx *C(jlong p) { return (struct ctx *) (intptr_t) p; }

/* eDVCS_* of the Java side: RGB24, BGR24, ARGB (Android ARGB_8888 is R,G,B,A in memory), RGB565 */
static enum AVPixelFormat dest_format(int cs)
{
	switch (cs)
	{
	case 0: return AV_PIX_FMT_RGB24;
	case 1: return AV_PIX_FMT_BGR24;
	case 2: return AV_PIX_FMT_RGBA;
	default: return AV_PIX_FMT_RGB565LE;
	}
}

static struct ctx *ctx_alloc(void)
{
	struct ctx *c = calloc(1, sizeof(*c));
	if (!c)
		return NULL;
	c->vframe = av_frame_alloc();
	c->tmp = av_frame_alloc();
	c->pkt = av_packet_alloc();
	c->dst_fmt = dest_format(3);
	c->vstream = c->astream = -1;
	return c;
}

/* Opens a decoder for codec id with params (may be NULL); returns NULL on failure, *result the error. */
static AVCodecContext *open_decoder(enum AVCodecID id, const AVCodecParameters *par, int threads, int *result)
{
	const AVCodec *codec = avcodec_find_decoder(id);
	AVCodecContext *dec;
	int ret;

	if (!codec || !(dec = avcodec_alloc_context3(codec)))
	{
		*result = AVERROR_DECODER_NOT_FOUND;
		return NULL;
	}
	if (par)
		avcodec_parameters_to_context(dec, par);
	/* frames come out as soon as they are decoded: one frame in, one picture out */
	dec->flags |= AV_CODEC_FLAG_LOW_DELAY;
	dec->thread_count = threads;
	dec->thread_type = FF_THREAD_SLICE;
	ret = avcodec_open2(dec, codec, NULL);
	if (ret < 0)
		avcodec_free_context(&dec);
	*result = ret;
	return dec;
}

/* Sends one packet (NULL flushes) and keeps the newest picture; returns the send result. */
static int decode_video(struct ctx *c, AVPacket *pkt)
{
	int ret = avcodec_send_packet(c->vdec, pkt);
	if (ret < 0 && ret != AVERROR(EAGAIN))
		return ret;
	while (avcodec_receive_frame(c->vdec, c->tmp) == 0)
	{
		av_frame_unref(c->vframe);
		av_frame_move_ref(c->vframe, c->tmp);
		c->frame_ready = 1;
	}
	return 0;
}

/* Converts the last picture into dst (cap bytes) in the destination format; bytes written or -1. */
static int convert_frame(struct ctx *c, uint8_t *dst, int cap)
{
	AVFrame *f = c->vframe;
	uint8_t *data[4];
	int linesize[4];
	int size;

	if (!c->frame_ready || f->width <= 0)
		return -1;
	size = av_image_get_buffer_size(c->dst_fmt, f->width, f->height, 1);
	if (size < 0 || size > cap)
		return -1;
	c->sws = sws_getCachedContext(c->sws, f->width, f->height, f->format, f->width, f->height, c->dst_fmt,
		SWS_BILINEAR, NULL, NULL, NULL);
	if (!c->sws)
		return -1;
	av_image_fill_arrays(data, linesize, dst, c->dst_fmt, f->width, f->height, 1);
	sws_scale(c->sws, (const uint8_t * const *) f->data, f->linesize, 0, f->height, data, linesize);
	return size;
}

/* Into a direct ByteBuffer from its start. */
static int convert_frame_direct(JNIEnv *env, struct ctx *c, jobject bb)
{
	uint8_t *dst = (*env)->GetDirectBufferAddress(env, bb);
	return dst ? convert_frame(c, dst, (int) (*env)->GetDirectBufferCapacity(env, bb)) : -1;
}

static int convert_frame_array(JNIEnv *env, struct ctx *c, jbyteArray arr, jint len)
{
	int n = (*env)->GetArrayLength(env, arr);
	jbyte *dst = (*env)->GetPrimitiveArrayCritical(env, arr, NULL);
	n = convert_frame(c, (uint8_t *) dst, len < n ? len : n);
	(*env)->ReleasePrimitiveArrayCritical(env, arr, dst, 0);
	return n;
}

/* ---- video decoder ---- */

JNIEXPORT jlong JNICALL FN(initVideoDecoder)(JNIEnv *env, jobject thiz, jint codecType, jint colourSpace,
	jint width, jint height, jbyteArray extraData, jint extraDataSize)
{
	/* eVCT_*: H.264, MPEG-4 part 2, JPEG 2000, MS Video 1 */
	static const enum AVCodecID ids[] = { AV_CODEC_ID_H264, AV_CODEC_ID_MPEG4, AV_CODEC_ID_JPEG2000, AV_CODEC_ID_MSVIDEO1 };
	struct ctx *c = ctx_alloc();

	if (!c)
		return 0;
	if (codecType < 0 || codecType >= (int) (sizeof(ids) / sizeof(ids[0])))
	{
		c->init_result = AVERROR_DECODER_NOT_FOUND;
		return (jlong) (intptr_t) c;
	}
	c->vdec = open_decoder(ids[codecType], NULL, 1, &c->init_result);
	c->parser = av_parser_init(ids[codecType]);
	if (c->vdec && width > 0 && height > 0 && c->vdec->width == 0)
	{
		c->vdec->width = width;
		c->vdec->height = height;
	}
	return (jlong) (intptr_t) c;
}

JNIEXPORT jint JNICALL FN(getInitVideoResult)(JNIEnv *env, jobject thiz, jlong p)
{
	return p ? C(p)->init_result : -1;
}

JNIEXPORT void JNICALL FN(setDestVideoColorSpace)(JNIEnv *env, jobject thiz, jlong p, jint cs)
{
	if (p)
		C(p)->dst_fmt = dest_format(cs);
}

/* Decodes the first picture in size bytes; returns the bytes it took, or < 0 on error. The rest
   of the bytes come in the next call. The end of the bytes ends the picture, so none waits for
   more data. */
static int decode_bytes(struct ctx *c, const uint8_t *data, jlong size)
{
	uint8_t *out = NULL;
	int used = (int) size, outSize = (int) size, ret, n, idle = 0;

	if (!c->vdec || size <= 0 || size > INT32_MAX - AV_INPUT_BUFFER_PADDING_SIZE)
		return -1;
	if (c->parser)
	{
		/* after the flush of the last call, the parser's first call takes no bytes */
		for (used = outSize = 0; outSize == 0 && used < size && idle < 2; used += n)
			if ((n = av_parser_parse2(c->parser, c->vdec, &out, &outSize, data + used, (int) size - used,
					AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0)) == 0)
				idle++;
		if (outSize == 0 && used == size)
			av_parser_parse2(c->parser, c->vdec, &out, &outSize, NULL, 0, AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
		data = out;
	}
	c->frame_ready = 0;
	if (outSize <= 0)
		return used;
	if (av_new_packet(c->pkt, outSize) < 0)
		return -1;
	memcpy(c->pkt->data, data, outSize);
	ret = decode_video(c, c->pkt);
	av_packet_unref(c->pkt);
	return ret < 0 ? ret : used;
}

JNIEXPORT jint JNICALL FN(decodeFrame)(JNIEnv *env, jobject thiz, jlong p, jbyteArray data, jlong offset, jlong size)
{
	jint n;
	jbyte *buf;

	if (!p || offset < 0 || size < 0 || offset + size > (*env)->GetArrayLength(env, data))
		return -1;
	buf = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
	n = decode_bytes(C(p), (const uint8_t *) buf + offset, size);
	(*env)->ReleasePrimitiveArrayCritical(env, data, buf, JNI_ABORT);
	return n;
}

JNIEXPORT jint JNICALL FN(decodeFrameDirect)(JNIEnv *env, jobject thiz, jlong p, jobject bb, jlong offset, jlong size)
{
	const uint8_t *buf = (*env)->GetDirectBufferAddress(env, bb);

	if (!p || !buf || offset < 0 || size < 0 || offset + size > (*env)->GetDirectBufferCapacity(env, bb))
		return -1;
	return decode_bytes(C(p), buf + offset, size);
}

JNIEXPORT jboolean JNICALL FN(isFrameReady)(JNIEnv *env, jobject thiz, jlong p)
{
	return p && C(p)->frame_ready;
}

JNIEXPORT jint JNICALL FN(getDecodedFrameWidth)(JNIEnv *env, jobject thiz, jlong p)
{
	return p ? C(p)->vframe->width : 0;
}

JNIEXPORT jint JNICALL FN(getDecodedFrameHeight)(JNIEnv *env, jobject thiz, jlong p)
{
	return p ? C(p)->vframe->height : 0;
}

JNIEXPORT jint JNICALL FN(getDecodedFrameRGBDirect)(JNIEnv *env, jobject thiz, jlong p, jobject bb)
{
	return p ? convert_frame_direct(env, C(p), bb) : -1;
}

JNIEXPORT jint JNICALL FN(getDecodedFrameRGB)(JNIEnv *env, jobject thiz, jlong p, jbyteArray arr, jint len)
{
	return p ? convert_frame_array(env, C(p), arr, len) : -1;
}

static void close_streams(struct ctx *c)
{
	avcodec_free_context(&c->vdec);
	avcodec_free_context(&c->adec);
	avformat_close_input(&c->fmt);
	swr_free(&c->swr);
	c->frame_ready = 0;
	c->alen = 0;
	c->vstream = c->astream = -1;
}

static void ctx_free(struct ctx *c)
{
	close_streams(c);
	sws_freeContext(c->sws);
	av_parser_close(c->parser);
	av_frame_free(&c->vframe);
	av_frame_free(&c->tmp);
	av_frame_free(&c->aframe);
	av_packet_free(&c->pkt);
	free(c->abuf);
	free(c->path);
	free(c);
}

JNIEXPORT void JNICALL FN(deallocVideoDecoder)(JNIEnv *env, jobject thiz, jlong p)
{
	if (p)
		ctx_free(C(p));
}

/* ---- container: an RTSP/HTTP stream or file, its audio as 8 kHz PCM16 and its last picture ---- */

static int interrupt_cb(void *opaque)
{
	struct ctx *c = opaque;
	return av_gettime_relative() > c->deadline;
}

/*
 * The drivers ask for the RTSP transport with options after the URL's last '?' ("tcp", "http" for the
 * HTTP tunnel, "udp", "multicast"; '&'-separated), as ffmpeg's RTSP reader once took them. Today's
 * ffmpeg would send them to the camera, so they are taken off the URL and given as rtsp_transport.
 */
static void take_rtsp_url_options(char *path, AVDictionary **opts)
{
	char *q = strrchr(path, '?'), *out, *opt, *next;
	char transport[64] = "";

	if (strncmp(path, "rtsp://", 7) || !q)
		return;
	for (out = q, opt = q + 1; opt; opt = next)
	{
		if ((next = strchr(opt, '&')))
			*next++ = 0;
		if (!strcmp(opt, "tcp") || !strcmp(opt, "http") || !strcmp(opt, "udp") || !strcmp(opt, "multicast"))
		{
			if (*transport)
				av_strlcat(transport, "+", sizeof(transport));
			av_strlcat(transport, strcmp(opt, "multicast") ? opt : "udp_multicast", sizeof(transport));
		}
		else
		{
			size_t len = strlen(opt);
			*out = out == q ? '?' : '&';
			memmove(++out, opt, len);
			out += len;
		}
	}
	*out = 0;
	if (*transport)
		av_dict_set(opts, "rtsp_transport", transport, 0);
}

/* Called as (url, 0, 0, video stream choice: -1 best or PREFER_NO_STREAM, audio stream choice); the
   best audio stream is always taken. */
JNIEXPORT jlong JNICALL FN(initContainerPath)(JNIEnv *env, jobject thiz, jstring path, jint unused,
	jint videoThreads, jint videoStream, jint audioStream)
{
	struct ctx *c = ctx_alloc();
	const char *s;

	if (!c)
		return 0;
	s = (*env)->GetStringUTFChars(env, path, NULL);
	c->path = strdup(s);
	(*env)->ReleaseStringUTFChars(env, path, s);
	c->video_wanted = videoStream != PREFER_NO_STREAM;
	c->video_threads = videoThreads;
	return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL FN(setContainerDestVideoColorSpace)(JNIEnv *env, jobject thiz, jlong p, jint cs)
{
	if (p)
		C(p)->dst_fmt = dest_format(cs);
}

/* Opens the stream; returns < 0 on failure, else bit 1 when video and bit 2 when audio is decoded. */
JNIEXPORT jint JNICALL FN(connectContainer)(JNIEnv *env, jobject thiz, jlong p)
{
	struct ctx *c = C(p);
	AVDictionary *opts = NULL;
	int ret, result = 0, i;

	if (!p || !c->path)
		return -1;
	avformat_network_init();
	if (!(c->fmt = avformat_alloc_context()))
		return -1;
	c->fmt->interrupt_callback.callback = interrupt_cb;
	c->fmt->interrupt_callback.opaque = c;
	c->deadline = av_gettime_relative() + IO_TIMEOUT_US;
	take_rtsp_url_options(c->path, &opts);
	ret = avformat_open_input(&c->fmt, c->path, NULL, &opts);
	av_dict_free(&opts);
	if (ret < 0)
		return ret;
	c->deadline = av_gettime_relative() + IO_TIMEOUT_US;
	if ((ret = avformat_find_stream_info(c->fmt, NULL)) < 0)
	{
		close_streams(c);
		return ret;
	}
	c->astream = av_find_best_stream(c->fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
	if (c->astream >= 0 && (c->adec = open_decoder(c->fmt->streams[c->astream]->codecpar->codec_id,
			c->fmt->streams[c->astream]->codecpar, 1, &ret)))
		result |= 2;
	else
		c->astream = -1;
	if (c->video_wanted)
	{
		c->vstream = av_find_best_stream(c->fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
		if (c->vstream >= 0 && (c->vdec = open_decoder(c->fmt->streams[c->vstream]->codecpar->codec_id,
				c->fmt->streams[c->vstream]->codecpar, c->video_threads, &ret)))
			result |= 1;
		else
			c->vstream = -1;
	}
	for (i = 0; i < (int) c->fmt->nb_streams; i++)
		if (i != c->astream && i != c->vstream)
			c->fmt->streams[i]->discard = AVDISCARD_ALL;
	return result;
}

JNIEXPORT void JNICALL FN(disconnectContainer)(JNIEnv *env, jobject thiz, jlong p)
{
	if (p)
		close_streams(C(p));
}

JNIEXPORT void JNICALL FN(deallocContainer)(JNIEnv *env, jobject thiz, jlong p)
{
	if (p)
		ctx_free(C(p));
}

/* Resamples a decoded audio frame to 8 kHz mono PCM16 and appends it to the waiting audio. */
static void append_audio(struct ctx *c, AVFrame *f)
{
	AVChannelLayout in = { 0 }, mono = AV_CHANNEL_LAYOUT_MONO;
	uint8_t *out;
	int n, max;

	if (!c->swr)
	{
		if (f->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC)
			av_channel_layout_default(&in, f->ch_layout.nb_channels);
		else
			av_channel_layout_copy(&in, &f->ch_layout);
		if (swr_alloc_set_opts2(&c->swr, &mono, AV_SAMPLE_FMT_S16, AUDIO_RATE, &in, f->format, f->sample_rate, 0, NULL) < 0
				|| swr_init(c->swr) < 0)
			swr_free(&c->swr);
		av_channel_layout_uninit(&in);
		if (!c->swr)
			return;
	}
	max = swr_get_out_samples(c->swr, f->nb_samples);
	if (max <= 0)
		return;
	if (c->alen + max * 2 > c->acap)
	{
		uint8_t *b = realloc(c->abuf, c->alen + max * 2);
		if (!b)
			return;
		c->abuf = b;
		c->acap = c->alen + max * 2;
	}
	out = c->abuf + c->alen;
	n = swr_convert(c->swr, &out, max, (const uint8_t **) f->extended_data, f->nb_samples);
	if (n > 0)
		c->alen += n * 2;
	if (c->alen > AUDIO_MAX_BYTES)
	{
		memmove(c->abuf, c->abuf + c->alen - AUDIO_MAX_BYTES, AUDIO_MAX_BYTES);
		c->alen = AUDIO_MAX_BYTES;
	}
}

/* Reads and decodes one packet; returns its size, or < 0 when the stream ended or failed. */
JNIEXPORT jint JNICALL FN(readNextPacket)(JNIEnv *env, jobject thiz, jlong p)
{
	struct ctx *c = C(p);
	int ret, size;

	if (!p || !c->fmt)
		return -1;
	c->deadline = av_gettime_relative() + IO_TIMEOUT_US;
	if ((ret = av_read_frame(c->fmt, c->pkt)) < 0)
		return ret;
	size = c->pkt->size;
	if (c->pkt->stream_index == c->astream)
	{
		if (!c->aframe)
			c->aframe = av_frame_alloc();
		if (avcodec_send_packet(c->adec, c->pkt) == 0)
			while (avcodec_receive_frame(c->adec, c->aframe) == 0)
				append_audio(c, c->aframe);
	}
	else if (c->pkt->stream_index == c->vstream)
	{
		if (c->skip_until_key && (c->pkt->flags & AV_PKT_FLAG_KEY))
			c->skip_until_key = 0;
		if (!c->skip_until_key)
			decode_video(c, c->pkt);
	}
	av_packet_unref(c->pkt);
	return size;
}

/* Video packets before the stream's first key frame are dropped, so no smeared first pictures show. */
JNIEXPORT void JNICALL FN(setIgnoreInitialNonKeyFrames)(JNIEnv *env, jobject thiz, jlong p)
{
	if (p)
		C(p)->skip_until_key = 1;
}

JNIEXPORT jint JNICALL FN(isAudioReady)(JNIEnv *env, jobject thiz, jlong p)
{
	return p ? C(p)->alen : 0;
}

JNIEXPORT void JNICALL FN(clearDecodedAudio)(JNIEnv *env, jobject thiz, jlong p)
{
	if (p)
		C(p)->alen = 0;
}

/* Moves up to cap bytes of waiting audio to dst; returns the bytes moved. */
static int take_audio(struct ctx *c, uint8_t *dst, int cap)
{
	int n = c->alen < cap ? c->alen : cap & ~1;
	memcpy(dst, c->abuf, n);
	memmove(c->abuf, c->abuf + n, c->alen - n);
	c->alen -= n;
	return n;
}

JNIEXPORT jint JNICALL FN(getDecodedAudioDirect)(JNIEnv *env, jobject thiz, jlong p, jobject bb)
{
	uint8_t *dst = (*env)->GetDirectBufferAddress(env, bb);
	return p && dst ? take_audio(C(p), dst, (int) (*env)->GetDirectBufferCapacity(env, bb)) : -1;
}

JNIEXPORT jint JNICALL FN(getDecodedAudio)(JNIEnv *env, jobject thiz, jlong p, jbyteArray arr, jint len)
{
	int n = (*env)->GetArrayLength(env, arr);
	jbyte *dst;

	if (!p)
		return -1;
	dst = (*env)->GetPrimitiveArrayCritical(env, arr, NULL);
	n = take_audio(C(p), (uint8_t *) dst, len < n ? len : n);
	(*env)->ReleasePrimitiveArrayCritical(env, arr, dst, 0);
	return n;
}

JNIEXPORT jboolean JNICALL FN(isVideoReady)(JNIEnv *env, jobject thiz, jlong p)
{
	return p && C(p)->frame_ready;
}

JNIEXPORT jint JNICALL FN(getDecodedVideoWidth)(JNIEnv *env, jobject thiz, jlong p)
{
	return p ? C(p)->vframe->width : 0;
}

JNIEXPORT jint JNICALL FN(getDecodedVideoHeight)(JNIEnv *env, jobject thiz, jlong p)
{
	return p ? C(p)->vframe->height : 0;
}

/* Hands out the last picture once: the next is ready only after another one is decoded. */
JNIEXPORT jint JNICALL FN(getDecodedVideoRGBDirect)(JNIEnv *env, jobject thiz, jlong p, jobject bb)
{
	int n;

	if (!p)
		return -1;
	n = convert_frame_direct(env, C(p), bb);
	C(p)->frame_ready = 0;
	return n;
}

/* ---- com.obmetra.h264.NativeLib ---- */

static void put_le(uint8_t *b, uint32_t v, int n)
{
	while (n--)
	{
		*b++ = v & 0xff;
		v >>= 8;
	}
}

/* Writes a 24-bit bottom-up BMP of the last picture; 0 on success. */
static int write_bmp(struct ctx *c, const char *path)
{
	int w = c->vframe->width, h = c->vframe->height, row = (w * 3 + 3) & ~3, y, ret = -1;
	uint8_t hdr[54] = { 'B', 'M' }, *pix;
	FILE *f;

	c->dst_fmt = AV_PIX_FMT_BGR24;
	if (!(pix = malloc((size_t) w * 3 * h)))
		return -1;
	if (convert_frame(c, pix, w * 3 * h) > 0 && (f = fopen(path, "wb")))
	{
		static const uint8_t pad[3];
		put_le(hdr + 2, 54 + row * h, 4);
		put_le(hdr + 10, 54, 4);
		put_le(hdr + 14, 40, 4);
		put_le(hdr + 18, w, 4);
		put_le(hdr + 22, h, 4);
		put_le(hdr + 26, 1, 2);
		put_le(hdr + 28, 24, 2);
		put_le(hdr + 34, row * h, 4);
		ret = fwrite(hdr, 54, 1, f) == 1 ? 0 : -1;
		for (y = h - 1; y >= 0 && ret == 0; y--)
			if (fwrite(pix + (size_t) y * w * 3, w * 3, 1, f) != 1 || fwrite(pad, row - w * 3, 1, f) > 1)
				ret = -1;
		if (fclose(f) != 0)
			ret = -1;
	}
	free(pix);
	return ret;
}

/* Decodes picture number framePos (0 = the first; the last if there are fewer) of an Annex B H.264
   file to a BMP; 0 on success, < 0 on failure. */
JNIEXPORT jint JNICALL Java_com_obmetra_h264_NativeLib_extractRawH264StillToBmp(JNIEnv *env, jobject thiz,
	jstring rawFile, jstring bmpFile, jint framePos)
{
	const char *raw = (*env)->GetStringUTFChars(env, rawFile, NULL);
	const char *bmp = (*env)->GetStringUTFChars(env, bmpFile, NULL);
	struct ctx *c = ctx_alloc();
	FILE *f = fopen(raw, "rb");
	uint8_t *buf = NULL;
	long size = -1, pos = 0;
	int ret = -1, n, picture = -1;

	if (f && fseek(f, 0, SEEK_END) == 0 && (size = ftell(f)) > 0 && fseek(f, 0, SEEK_SET) == 0 && c
			&& (buf = malloc(size)) && fread(buf, size, 1, f) == 1
			&& (c->vdec = open_decoder(AV_CODEC_ID_H264, NULL, 1, &c->init_result))
			&& (c->parser = av_parser_init(AV_CODEC_ID_H264)))
	{
		while (pos < size && picture < framePos && (n = decode_bytes(c, buf + pos, size - pos)) > 0)
		{
			pos += n;
			if (c->frame_ready)
				picture++;
		}
		if (picture < 0)
			decode_video(c, NULL);
		c->frame_ready = picture >= 0 || c->frame_ready;
		ret = c->frame_ready ? write_bmp(c, bmp) : -2;
	}
	if (f)
		fclose(f);
	free(buf);
	if (c)
		ctx_free(c);
	(*env)->ReleaseStringUTFChars(env, rawFile, raw);
	(*env)->ReleaseStringUTFChars(env, bmpFile, bmp);
	return ret;
}
