#!/usr/bin/env bash
# Runs Debian's aapt over the app's res/ and the res/ of each unpacked AAR. Writes the R classes
# (the code's com.squareup.sdk.reader.api.R, and the R of each AAR that has resources) and the
# resource APK that Robolectric loads, named in com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
aars=../aars/target/aar
res=(-S ../src/main/res)
pkgs=()
for d in "$aars"/*; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay \
  -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" \
  -J target/generated-sources/r \
  --custom-package com.squareup.sdk.reader.api \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.squareup.sdk.reader.api
PROPS
