#!/bin/sh
# Stand-in for pjsip: builds libpjsip.so (the native side of org.pjsip.PjsipBridgeJNI) with gcc.
# Usage: stubs/native/build.sh <output folder>
set -e
out="${1:?usage: build.sh <output folder>}"
src="$(cd "$(dirname "$0")" && pwd)/pjsip_standin.c"

jdk="${JAVA_HOME:-}"
if [ -z "$jdk" ] || [ ! -f "$jdk/include/jni.h" ]; then
    javac_path="$(command -v javac || true)"
    if [ -n "$javac_path" ]; then
        jdk="$(dirname "$(dirname "$(readlink -f "$javac_path")")")"
    fi
fi
if [ -z "$jdk" ] || [ ! -f "$jdk/include/jni.h" ]; then
    jdk=/usr/lib/jvm/default-java
fi
if [ ! -f "$jdk/include/jni.h" ]; then
    echo "build.sh: jni.h not found (set JAVA_HOME)" >&2
    exit 1
fi

mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -Wextra -Wno-unused-parameter \
    -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/libpjsip.so" "$src" -lpthread
