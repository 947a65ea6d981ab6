#!/bin/sh
# Builds the stand-ins for the native libraries of the embedded-code hosts (see the header of each
# C file) into the given folder: libdpdlnative.so (over libtcc) and libdpdlqjs.so (over Duktape).
# Usage: build.sh <output folder> [<JDK home>]. Needs gcc and the packages libtcc-dev, tcc and
# duktape-dev; a library whose packages are missing is skipped with a note, not an error.
set -e
out=$1
jdk=${2:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
src=$(dirname "$0")
mkdir -p "$out"
jni="-I$jdk/include -I$jdk/include/linux"
if [ -f /usr/include/libtcc.h ]; then
  gcc -shared -fPIC -O2 $jni "$src/dpdlnative.c" "$src/tccstdio.c" -o "$out/libdpdlnative.so" \
      -Wl,--exclude-libs,ALL -ltcc -ldl
else
  echo "build.sh: libtcc-dev missing, libdpdlnative.so not built"
fi
if [ -f /usr/include/duktape.h ]; then
  gcc -shared -fPIC -O2 $jni "$src/dpdlqjs.c" -o "$out/libdpdlqjs.so" -lduktape
else
  echo "build.sh: duktape-dev missing, libdpdlqjs.so not built"
fi
