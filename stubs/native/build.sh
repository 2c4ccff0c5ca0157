#!/usr/bin/env bash
# Stand-in for the native game engine (not rebuilt): builds the libraries that the launcher
# loads into the folder given first, against the JNI headers of the Java home given second.
set -e
out=$1
jh=$2
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
cc="gcc -shared -fPIC -O2 -I$jh/include -I$jh/include/linux"
$cc "$here/updater.c" -o "$out/libautoupdater.so"
$cc "$here/engine.c" -o "$out/libmqdb.so"
for lib in gnustl_shared compress curl openal script iconv ogg vorbis vorbisfile speex; do
    $cc "$here/module.c" -o "$out/lib$lib.so"
done
