#!/usr/bin/env bash
# Android side of the Maven build (run by exec-maven-plugin at generate-sources):
#  1. puts each AAR's classes.jar into target/classes, so that they are on every class path;
#  2. merges src/main/res with the AARs' res and has Debian's aapt write one R class per
#     package (the app's own R packages and each AAR's) and the resource APK;
#  3. writes com/android/tools/test_config.properties, by which Robolectric finds that APK.
set -euo pipefail
base=$1 target=$2 framework=$3
aars=$target/aar work=$target/android gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work/res" "$work/assets" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

# The app's own R packages, imported by the first commit's files.
packages=(com.dorvarex.girgir.home com.dorvarex.girgir.im com.dorvarex.girgir.framework
  com.dorvarex.girgir.commonresource com.dorvarex.girgir.dynamic com.dorvarex.girgir.faceidentify com.dorvarex.girgir.login
  com.dorvarex.girgir.personal com.dorvarex.girgir.revenue com.dorvarex.girgir.ktv
  com.duowan.voice.videochat com.duowan.voice.shortvideo com.norvino.voicegroup cc.quicklogin.sdk)

res_dirs=(-S "$base/src/main/res")
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/aar/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'assets/*' 'libs/*' 2>/dev/null || true
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$target/classes" -x "META-INF/MANIFEST.MF" "META-INF/*.version" 2>/dev/null || true
  done
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$work/assets/"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ]; then
    # Debian's aapt (API 29) reads <id name="x"/> only as <item type="id" name="x"/>, and does not
    # know android:lStar (API 31): it becomes an own attribute of that name, so that the field
    # ColorStateListItem_android_lStar that core's code reads is still there.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    res_dirs+=(-S "$dir/res")
  fi
done
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$work/assets/"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_dirs[@]}" -A "$work/assets" \
  -I "$framework" -J "$gen" --extra-packages "$extra" -F "$work/resources.ap_"

app_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$work/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$work/assets
android_custom_package=$app_package
EOF
