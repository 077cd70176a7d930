#!/bin/bash
# Does the Android build tools' part for Maven: unpacks the AARs that the build copied to target/aar,
# puts their classes beside the app's (compile scope) or the tests' (provided: Robolectric's own), makes R for the app
# and each AAR with resources, packs resources and assets into target/app.ap_, and tells Robolectric.
set -e
cd "$(dirname "$0")"
t=target
res=(-S src/main/res)
pkgs=()
shopt -s nullglob
for scope in compile provided; do
    out=$t/classes
    [ $scope = provided ] && out=$t/test-classes
    mkdir -p $out
    for aar in $t/aar/$scope/*.aar; do
        d=${aar%.aar}
        rm -rf $d
        unzip -qo $aar -d $d
        unzip -qo $d/classes.jar -d $out
        if [ -s $d/R.txt ]; then
            [ -d $d/res ] && res+=(-S $d/res)
            pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
        fi
    done
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/app.ap_ \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=chen.jinhua.ThreeMouseBaby\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.ap_" > $t/test-classes/com/android/tools/test_config.properties
