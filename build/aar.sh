#!/usr/bin/env bash
# Build step run by the pom (generate-sources): unpacks each AAR that maven-dependency-plugin fetched
# into target/aar, puts their classes into target/classes (Kotlin compiles into target/kotlin-classes:
# it does not see the nested classes of its own output folder), and packages the app's resources together
# with the AARs' with Debian's aapt: R for the app and every AAR package, and target/app.ap_ for Robolectric.
set -euo pipefail
target=$1
# further arguments: packages of the project itself that get an R of their own (its core library)
shift
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar-x"
res_args=() packages=("$@")
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar-x/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
    done
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
done
# AARs the tests alone use (target/test-aar): their classes.jar beside them, for surefire's class path
for aar in "$target"/test-aar/*.aar; do
  [ -f "${aar%.aar}.jar" ] || unzip -q -p "$aar" classes.jar > "${aar%.aar}.jar"
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  "${assets[@]}" --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/app.ap_"
