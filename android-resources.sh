#!/bin/sh
# Build step run by Maven in generate-sources: unpacks the AARs that copy-dependencies left in
# target/aar (their classes into target/classes), runs aapt for R and the resource package, and
# writes the file from which Robolectric finds them.
set -e
cd "$(dirname "$0")"
rm -rf target/aars target/r
mkdir -p target/aars target/r target/classes target/test-classes/com/android/tools
res="-S src/main/res"
assets=""
packages=""
for aar in target/aar/*.aar; do
    dir=target/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    [ -d "$dir/assets" ] && assets="$assets -A $dir/assets"
    [ -s "$dir/R.txt" ] && packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk $res $assets \
    --extra-packages "${packages#:}" -J target/r -F target/app.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/app.ap_
android_custom_package=jp.albevel.albevel
END
