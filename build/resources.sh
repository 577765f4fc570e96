#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes in target/classes, and has
# Debian's aapt compile the app's and the AARs' resources into target/resources.ap_ and the library
# R classes. Run by Maven in generate-sources, from the project's root.
set -euo pipefail
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res)
packages=()
for aar in $t/aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes -x 'META-INF/*'
    fi
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
if [ -z "$(find src/main/res src/main/AndroidManifest.xml $t/aars -newer $t/resources.ap_ 2>/dev/null | head -1)" ] \
        && [ -f $t/resources.ap_ ]; then
    exit 0
fi
mkdir -p $t/generated-sources/aapt
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $t/generated-sources/aapt -F $t/resources.ap_
# The committed R.java is the app's R.
rm -f $t/generated-sources/aapt/com/lorlatix/steeringwheel/R.java
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
