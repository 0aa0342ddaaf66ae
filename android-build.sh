#!/usr/bin/env bash
# Does the Android build steps Maven has no plugin for: unpacks the AARs onto the class path,
# links the resources with Debian's aapt (R.java and target/resources.apk), builds the native
# library `encrypt` and the node API stand-in for this machine, and points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/native $T/generated-sources/aapt

if [ ! -f $T/aar-x/.done ]; then
  rm -rf $T/aar-x
  for aar in $T/aars/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    case "$d" in */monitor-*|*/espresso-idling-resource-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*.kotlin_module'
    done
    if [ -d "$d/res" ]; then
      # aapt 1 rewrites: <id name> in values, no format= on android: attrs in styleables,
      # and no forward references to ids outside values.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
  done
  touch $T/aar-x/.done
fi

res=(-S src/main/res)
for d in $T/aar-x/*/res; do [ -d "$d" ] && res+=(-S "$d"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.browser:androidx.cardview:androidx.constraintlayout.widget:androidx.coordinatorlayout:androidx.core:androidx.drawerlayout:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.navigation:androidx.navigation.common:androidx.navigation.fragment:androidx.navigation.ui:androidx.preference:androidx.recyclerview:androidx.savedstate:androidx.transition:androidx.viewpager2:com.airbnb.lottie:com.bumptech.glide:com.google.android.gms.common:com.google.android.material:me.zhanghai.android.fastscroll \
  -J $T/generated-sources/aapt -F $T/resources.apk

JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
gcc -O2 -shared -fPIC -I"$JH/include" -I"$JH/include/linux" src/main/jni/*.c -o $T/native/libencrypt.so
gcc -O2 -Isrc/main/jni stubs/nodeserver/nodeserver.c src/main/jni/aes.c -o $T/native/nodeserver

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.galvevo.news.vpn
PROPS
