#!/usr/bin/env bash
# Part of the Maven build (process-classes): compiles the stand-ins of the iOS native libraries
# (stubs/native/*.c) with the machine's gcc into target/native/lib<name>.so, which the tests find
# on java.library.path. Argument: the JDK's home, for jni.h. Run from the project's root.
set -euo pipefail
jdk=${1:-${JAVA_HOME:-}}
[ -f "$jdk/include/jni.h" ] || { echo "native.sh: no include/jni.h under '$jdk'" >&2; exit 1; }
mkdir -p target/native
for c in stubs/native/*.c; do
  gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "target/native/lib$(basename "$c" .c).so" "$c"
done
