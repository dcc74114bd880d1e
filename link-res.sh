#!/usr/bin/env bash
# Build step run by Maven: puts each unpacked AAR's classes on the class path (target/classes) and
# links the app's res/ with the libraries' through Debian's aapt, writing R.java for every package
# and the resources APK and config that Robolectric reads.
set -euo pipefail
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=com.veltedor.cameraui
for a in $t/aar/*.aar; do
  d=${a%.aar}/
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  if [ -d "$d"res ]; then
    # aapt v1 reads library res only after these three rewrites (see ../shared/ANDROID.md)
    find "$d"res -path '*/values*/*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; /<declare-styleable/,/<\/declare-styleable>/ s/(<attr) format="[^"]*" (name="android:)/\1 \2/g' {} +
    find "$d"res -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d"res)
  fi
  pkg=$(grep -o 'package="[^"]*"' "$d"AndroidManifest.xml | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=":$pkg"
done
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay --extra-packages "$pkgs" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.veltedor.photo2docx
P
