#!/usr/bin/env bash
# Unzips the copied AARs onto the class paths, links the app's and the AARs' resources with aapt
# and points Robolectric at the result. Run by Maven in generate-sources, from the project root.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() packages=()
# Classes and resources are unpacked and linked again only when something they come from changed.
fresh() { [ -f "$1" ] && [ -z "$(find pom.xml src/main/AndroidManifest.xml src/main/res -newer "$1" | head -1)" ]; }
unpacked=$T/aar/unpacked.stamp
fresh "$unpacked" && skip=1 || skip=0
for set in main test; do
  out=$T/classes; [ "$set" = test ] && out=$T/test-classes
  for aar in "$T/aar/$set"/*.aar; do
    dir=$T/aar/unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      # aapt is older than the AARs: it knows no <id name=> and no android:lStar.
      for values in "$dir"/res/values*/values*.xml; do
        [ -f "$values" ] && sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' "$values"
      done
    fi
    [ "$skip" = 0 ] && [ -f "$dir/classes.jar" ] && { unzip -qqo "$dir/classes.jar" -x 'META-INF/MANIFEST.MF' -d "$out" || [ $? -eq 11 ]; }
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  done
done
touch "$unpacked"
fresh "$T/resources.ap_" && [ -f "$T/test-classes/com/android/tools/test_config.properties" ] && exit 0
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
# The committed R.java keeps the app's ids (pinned in res/values/public.xml).
rm -f "$T/generated-sources/r/com/mivatec/android/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.mivatec.android
PROPS
