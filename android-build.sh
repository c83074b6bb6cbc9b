#!/usr/bin/env bash
# What Gradle's Android plugin does for an app, for the Maven build: puts the AARs' classes on the
# class path, makes the R classes and the resource table with Debian's aapt, and tells Robolectric
# where they are (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar-x" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for aar in "$T"/aar/*.aar; do
  dir=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  # androidx.test's monitor is for the tests alone.
  dest=$T/classes
  [[ $(basename "$aar") == monitor-* ]] && dest=$T/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know the <id name="x"/> form.
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g'
    res+=(-S "$dir/res")
  fi
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
# Debian's framework-res.apk is API 29. A first include made here adds, under their platform ids,
# androidx.core's android:lStar (API 31) and the camera and microphone types of
# android:foregroundServiceType (API 30). The splash screen's API 31 styles, which this app does not
# use, are left out.
rm -rf "$T/aar-x"/core-splashscreen-*/res/values-v31
mkdir -p "$T/framework-ext/res/values"
echo '<manifest package="android"/>' > "$T/framework-ext/AndroidManifest.xml"
cat > "$T/framework-ext/res/values/public.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
  <attr name="foregroundServiceType"><flag name="dataSync" value="0x01"/><flag name="mediaPlayback" value="0x02"/>
    <flag name="phoneCall" value="0x04"/><flag name="location" value="0x08"/><flag name="connectedDevice" value="0x10"/>
    <flag name="mediaProjection" value="0x20"/><flag name="camera" value="0x40"/><flag name="microphone" value="0x80"/></attr>
  <public type="attr" name="foregroundServiceType" id="0x01010599"/>
</resources>
XML
aapt package -f -x -M "$T/framework-ext/AndroidManifest.xml" -S "$T/framework-ext/res" -F "$T/framework-ext.apk"
aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml "${res[@]}" -A "$T/assets" \
  --auto-add-overlay --extra-packages "$packages" \
  -I "$T/framework-ext.apk" -I /usr/share/android-framework-res/framework-res.apk -F "$T/app.ap_" \
  2>&1 | { grep -v 'ResourceType W' || true; }
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=ru.selrilor.cinema
PROPS
