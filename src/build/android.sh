#!/usr/bin/env bash
# Called by Maven with Capacitor's folder and the resolved AARs: unpacks each
# AAR, puts its classes on the class path and links every resource with
# Debian's aapt v1 into target/resources.ap_ (Robolectric's) and the R classes
# of Capacitor and the AARs (the app's R is the committed one).
set -e
cap=$1; shift
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar/lstar/res/values target/generated-sources/r target/classes
res=() pkgs=()
for aar in "$@"; do
  d=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  [ -d "$d/res" ] || continue
  # aapt v1 reads ids only as items.
  find "$d/res" -path '*/values*' -name '*.xml' \
    -exec sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done

# androidx.core needs android:lStar (API 31), which Debian's API-29 framework
# lacks: a tiny "android" package declares it under its real id.
echo '<manifest package="android"/>' > target/aar/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > target/aar/lstar/res/values/lstar.xml
aapt p -f -x -M target/aar/lstar/AndroidManifest.xml -S target/aar/lstar/res -F target/aar/lstar.apk

aapt p -f -m --auto-add-overlay --non-constant-id \
  -I /usr/share/android-framework-res/framework-res.apk -I target/aar/lstar.apk \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" \
  -A src/main/assets -A "$cap/assets" -J target/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F target/resources.ap_
