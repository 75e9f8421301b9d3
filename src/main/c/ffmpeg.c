/*
 * libffmpeg: the FFmpeg library that com.obmetra.libffmpeg.NativeLib loads before its glue
 * (libndk_ffmpeg). On this host it holds no code of its own: build.sh links it against Debian's
 * libavcodec, libavformat, libswscale, libswresample and libavutil, so loading it loads them.
 */
