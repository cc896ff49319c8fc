#!/usr/bin/env bash
# Runs in generate-sources (pom.xml): unpacks the AARs, links the resources with Debian's aapt and
# compiles the .aidl files.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# Unpack each AAR once: classes onto the class path, resources and manifest beside them.
mkdir -p "$T/aar" "$T/classes" "$T/test-classes"
for f in "$T"/aar-files/*.aar; do
  name=$(basename "$f" .aar)
  dir="$T/aar/$name"
  [ -f "$dir/.done" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$f" 'classes.jar' 'AndroidManifest.xml' 'res/*' -d "$dir" 2>/dev/null || true
  dest="$T/classes"
  case "$name" in monitor-*|espresso-*) dest="$T/test-classes";; esac
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/MANIFEST.MF'; fi
  if [ -d "$dir/res" ]; then
    # aapt1 reads neither bare <id> items, attrs re-declared with a format under android:, nor
    # forward @id references in layouts.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  fi
  touch "$dir/.done"
done

# AIDL.
rm -rf "$T/generated-sources/aidl"; mkdir -p "$T/generated-sources/aidl"
if [ -d src/main/aidl ]; then
  find src/main/aidl -name '*.aidl' | while read -r a; do
    if grep -q '^\s*parcelable' "$a"; then continue; fi
    aidl -Isrc/main/aidl -o"$T/generated-sources/aidl" "$a"
  done
fi

# Resources: one id table for the app's R (two packages) and every library's R.
res_args=(); pkgs=()
for dir in "$T"/aar/*/; do
  case "$dir" in *monitor-*|*espresso-*) continue;; esac
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" 2>/dev/null | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}"):com.bestssr.client
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --custom-package io.nekohasekai.sagernet \
  --extra-packages "$extra" -F "$T/resources.ap_"
