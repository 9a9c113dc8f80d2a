#!/usr/bin/env bash
# Build step (Maven's initialize phase): unpacks the AARs that the dependency plugin copied to
# target/aars (classes into target/classes, resources for aapt), then lets Debian's aapt make R
# for the app and every library package, and the resource APK that Robolectric reads.
set -euo pipefail
t=target
# The previous output goes first: Hilt skips a root whose sentinel it finds on the class path.
rm -rf "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/generated-sources/kapt" "$t/kaptStubs"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for a in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$t/classes"; fi
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  # quickie's and AppCompat's resources serve only quickie's camera screen (the host's): left out.
  if [ -d "$d/res" ] && [[ $d != *quickie* && $d != *appcompat* ]]; then
    # Debian's aapt and its API 29 framework-res: <id> tags become <item type="id">, and
    # attributes that the framework lacks are dropped from library resources.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --non-constant-id --auto-add-overlay -J "$t/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/app.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.usbtest
PROPS
