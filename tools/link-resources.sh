#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes into target/classes) and links their
# resources with src/main/res through Debian's aapt2 into target/resources.ap_, with the R classes in
# target/generated-sources/r. com.mitero.midgt.R is hand-written: tools/stable-ids.txt keeps its ids.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
# Nothing to do when the linked resources are newer than everything they are made from.
if [ -f "$t/resources.ap_" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml tools \
    "$t/aars" -newer "$t/resources.ap_" -print -quit)" ]; then
  exit 0
fi
rm -rf "$t/aapt/flat" "$t/generated-sources/r"
mkdir -p "$t/aapt/aars" "$t/aapt/flat" "$t/classes" "$t/generated-sources/r" "$t/tmp" "$t/test-classes/com/android/tools"

overlays=()
packages=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aapt/aars/$name"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$t/classes"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$t/aapt/flat/$name.zip"
    overlays+=(-R "$t/aapt/flat/$name.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt2 compile --dir src/main/res -o "$t/aapt/flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${overlays[@]}" -R "$t/aapt/flat/app.zip" -A src/main/assets \
  --stable-ids tools/stable-ids.txt --custom-package es.dniedroidfnmt --extra-packages "$extra" \
  -o "$t/resources.ap_" --java "$t/generated-sources/r"

echo "android_resource_apk=$PWD/$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
