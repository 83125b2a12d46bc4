#!/usr/bin/env bash
# Compiles Kotlin (with the synthetic-view plugin) against class path $1 into folder $2.
# kotlinc 1.3.72 loses the nested classes of a class path folder that is also its -d folder (the
# AAR classes are unpacked into target/classes), so it writes to a folder of its own first.
set -euo pipefail
cd "$(dirname "$0")/.."
cp=$1 out=$2
shift 2
rm -rf "$out-kotlin"
java -cp "target/kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
  -Xplugin=target/kotlinc/kotlin-android-extensions-1.3.72.jar \
  -P plugin:org.jetbrains.kotlin.android:package=com.jalrevia.lu \
  -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" \
  -Xfriend-paths="$PWD/target/classes" -jvm-target 1.8 -no-stdlib -no-reflect -nowarn -cp "$cp" -d "$out-kotlin" "$@"
mkdir -p "$out"
cp -r "$out-kotlin/." "$out/"
