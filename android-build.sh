#!/usr/bin/env bash
# Run by Maven before compiling, in place of the Android Gradle plugin: unpacks the AARs that Maven
# copied to target/libs (their classes into target/classes, their res/ for aapt), then has Debian's
# aapt compile src/main/res with the libraries' res/ into the resource apk that Robolectric reads,
# and write the R classes that the libraries' code reads.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/assets" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S $cap/res)
for jar in "$t"/libs/*.jar; do unzip -qo "$jar" -d "$t/classes"; done
for aar in "$t"/libs/*.aar "$t"/test-libs/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  out=$t/classes
  [[ $aar == */test-libs/* ]] && out=$t/test-classes
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
# aapt 1 refuses the short <id name="x"/> form, and android:lStar (API 31) is past its framework:
# the app attribute android_lStar keeps the field R.styleable.ColorStateListItem_android_lStar.
sed -i -E 's|<id name="([^"]+)"/>|<item type="id" name="\1"/>|' "$t"/aar/*/res/values/values.xml
sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$t"/aar/core-*/res/values/values.xml
cp -r src/main/assets/. $cap/assets/. "$t/assets"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/resources.apk" -J "$t/generated-sources/r" \
  --extra-packages com.getcapacitor.android:androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:com.google.android.gms.base:com.google.android.gms.common
# The app's R is checked in, with the same ids (res/values/public.xml pins them).
rm "$t/generated-sources/r/com/jalvatra/app/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.jalvatra.app
CONFIG
