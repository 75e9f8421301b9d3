#!/bin/sh
# Builds the app's JNI libraries for this machine: build.sh OUT_DIR JAVA_HOME (run by the Maven build).
# libffmpeg.so + libndk_ffmpeg.so (com.obmetra.libffmpeg.NativeLib, com.obmetra.h264.NativeLib) on
# Debian's libav* and libndk_audio.so (com.obmetra.audio.NativeLib) on libspandsp; flags from pkg-config.
set -e
cd "$(dirname "$0")"
OUT=$1
JNI="-I$2/include -I$2/include/linux"
AV="libavcodec libavformat libswscale libswresample libavutil"
CC=${CC:-gcc}
mkdir -p "$OUT"
$CC -shared -fPIC -O2 -Wall ffmpeg.c -o "$OUT/libffmpeg.so" -Wl,--no-as-needed $(pkg-config --libs $AV)
$CC -shared -fPIC -O2 -Wall $JNI $(pkg-config --cflags $AV) ndk_ffmpeg.c -o "$OUT/libndk_ffmpeg.so" $(pkg-config --libs $AV)
$CC -shared -fPIC -O2 -Wall $JNI $(pkg-config --cflags spandsp) ndk_audio.c -o "$OUT/libndk_audio.so" $(pkg-config --libs spandsp)
