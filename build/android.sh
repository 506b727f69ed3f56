#!/usr/bin/env bash
# Run by Maven (pom.xml, phase initialize) after it copied the AARs to target/aars. Does what the
# Android Gradle plugin does for this build: puts every AAR's classes on the class path
# (target/classes), and links the app's resources, with those of the libraries whose code reads
# them at run time, into the resource package that Robolectric loads, and their R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/aar" "$t/res" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

for aar in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$aar" .aar)"
  [ -d "$d" ] && continue
  unzip -q -o "$aar" -d "$d"
  rm -rf "$d/jni" "$d/prefab"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
  done
done

res=(-S src/main/res)
packages=
for lib in glance-appwidget:androidx.glance.appwidget glance:androidx.glance work-runtime:androidx.work; do
  name=${lib%%:*}
  rm -rf "${t:?}/res/$name"
  cp -r "$t/aar/$name/res" "$t/res/$name"
  # These folders need API 31 resources, which Debian's framework (API 29) lacks.
  rm -rf "$t/res/$name"/{values-v31,values-night-v31,drawable-v31}
  # aapt takes ids as <item type="id">, not as the <id> tag of newer AARs.
  sed -i 's|<id name=|<item type="id" name=|g' "$t/res/$name/values/values.xml"
  res+=(-S "$t/res/$name")
  packages+=${packages:+:}${lib#*:}
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The app's own R stays the one in src/main/java, whose ids public.xml keeps.
rm "$t/generated-sources/r/com/bralevio/app/R.java"

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > "$t/test-classes/com/android/tools/test_config.properties"
