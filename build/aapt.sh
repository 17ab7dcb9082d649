#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven resolved and links the app's resources with Debian's aapt.
# Called by maven-antrun-plugin: aapt.sh main|test <aar>...
set -euo pipefail
mode=$1; shift
top=$(cd "$(dirname "$0")/.." && pwd)
t=$top/target
if [ "$mode" = test ]; then
  for a in "$@"; do
    d=$t/aar/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    unzip -q -o "$d/classes.jar" -d "$t/test-classes" -x 'META-INF/*'
  done
  mkdir -p "$t/test-classes/com/android/tools"
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n' \
    "$top/src/main/AndroidManifest.xml" "$t/resources.ap_" "$top/src/main/assets" \
    > "$t/test-classes/com/android/tools/test_config.properties"
  exit 0
fi
mkdir -p "$t/classes" "$t/r"
res=(); pkgs=()
for a in "$@"; do
  d=$t/aar/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$t/classes" -x 'META-INF/*'; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 knows neither <id name=…/> nor API 31's android:lStar.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -A "$top/src/main/assets" \
  -S "$top/src/main/res" "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/r" --extra-packages "$extra" -F "$t/resources.ap_"
# The app keeps its own R.java.
rm -f "$t/r/com/torvenix/app/R.java"
