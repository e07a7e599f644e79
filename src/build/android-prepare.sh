#!/usr/bin/env bash
# Unpacks the AAR and apklib dependencies and runs Debian's aapt to make R and the resource apk.
# Arguments: project dir, build dir, framework-res.apk, app package.
set -euo pipefail
base=$1; target=$2; framework=$3; pkg=$4

unjar() { # unzip a jar into a class dir, leaving META-INF out; exit 11 means nothing to exclude
  unzip -qo "$1" -x 'META-INF/*' -d "$2" >/dev/null 2>&1 || [ $? -eq 11 ]
}

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/generated-sources/apklib"
res=(-S "$base/src/main/res"); packages=()
for aar in "$target"/aar/main/*.aar; do
  dir=${aar%.aar}; rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unjar "$dir/classes.jar" "$target/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unjar "$jar" "$target/classes"; done
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for apklib in "$target"/aar/main/*.apklib; do
  dir=${apklib%.apklib}; rm -rf "$dir"; unzip -qo "$apklib" -x 'libs/*' -d "$dir"
  cp -r "$dir/src/." "$target/generated-sources/apklib/"
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
# android-all shows the framework's protected LinearLayout method that the library narrows.
find "$target/generated-sources/apklib" -name IcsLinearLayout.java -exec \
  sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' {} +
for aar in "$target"/aar/test/*.aar; do
  dir=${aar%.aar}; rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unjar "$dir/classes.jar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --custom-package "$pkg" \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
# The project keeps its own hand-written Manifest.java with the permission names.
rm -f "$target/generated-sources/r/${pkg//.//}/Manifest.java"
