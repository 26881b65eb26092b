#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources:
# unpacks the AARs that maven-dependency-plugin copied to target/aars, makes R and the
# resource package (Debian's aapt), compiles the Java files (BuildConfig, R) into
# target/classes before Kotlin, and writes the config that Robolectric reads.
set -euo pipefail

target=$1
top=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/android
mkdir -p "$work" "$target/classes" "$target/test-classes"

# The class files of each AAR (classes.jar and libs/*.jar) go onto the class path.
unpack_classes() { # aar, output dir
    local tmp
    tmp=$(mktemp -d)
    unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2" || true; fi
    done
    rm -rf "$tmp"
}

stamp=$work/unpacked.stamp
if [ ! -f "$stamp" ] || [ -n "$(find "$target/aars" -newer "$stamp" -name '*.aar')" ]; then
    rm -rf "$work/res"
    packages=()
    for aar in "$target"/aars/main/*.aar; do
        name=$(basename "$aar" .aar)
        unpack_classes "$aar" "$target/classes"
        if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
            mkdir -p "$work/res/$name"
            unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$work/res/$name"
            # aapt 1 rejects aapt2's shorthand <id name="x"/>, and folders for API 30 and up.
            find "$work/res/$name/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            find "$work/res/$name/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/res/$name/AndroidManifest.xml" | head -n 1)")
        fi
    done
    for aar in "$target"/aars/test/*.aar; do
        unpack_classes "$aar" "$target/test-classes"
    done
    (IFS=:; echo "${packages[*]}") > "$work/packages"
    touch "$stamp"
fi

# androidx.core reads android:lStar (API 31) and the manifest names android:localeConfig (API 33),
# which the API-29 framework lacks: a small "android" package gives them their real ids.
lstar=$work/lstar.apk
if [ ! -f "$lstar" ]; then
    mkdir -p "$work/lstar/res/values"
    echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
        > "$work/lstar/AndroidManifest.xml"
    cat > "$work/lstar/res/values/public.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <attr name="localeConfig" format="reference"/>
    <public type="attr" name="localeConfig" id="0x0101065b"/>
</resources>
EOF
    aapt package -f -x -M "$work/lstar/AndroidManifest.xml" -I "$framework" -S "$work/lstar/res" -F "$lstar"
fi

# R for the app and every library package, and the resource package Robolectric reads.
main=$top/src/main
rdir=$target/generated-sources/r
library_res=()
for dir in "$work"/res/*/res; do library_res+=(-S "$dir"); done
assets=()
[ -d "$main/assets" ] && assets=(-A "$main/assets")
rm -rf "$rdir"
mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -I "$framework" -I "$lstar" \
    -S "$main/res" "${library_res[@]}" "${assets[@]}" --extra-packages "$(cat "$work/packages")" \
    -J "$rdir" -F "$target/resources.ap_" 2>&1 | grep -v 'ResourceType\|Package not found for resource' || true
[ -f "$rdir/com/draritro/birdy/R.java" ] || { echo "aapt failed" >&2; exit 1; }

find "$rdir" "$main/java" -name '*.java' > "$work/java-sources"
javac -nowarn -encoding UTF-8 -source 17 -target 17 -d "$target/classes" @"$work/java-sources"

# The tests' manifest adds what androidx's ui-test-manifest would merge in: the plain activity
# that Compose tests host their content in.
mkdir -p "$work/test"
sed 's|</application>|<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>|' \
    "$main/AndroidManifest.xml" > "$work/test/AndroidManifest.xml"
aapt package -f --auto-add-overlay -M "$work/test/AndroidManifest.xml" -I "$framework" -I "$lstar" \
    -S "$main/res" "${library_res[@]}" "${assets[@]}" --extra-packages "$(cat "$work/packages")" \
    -F "$target/test-resources.ap_" 2>&1 | grep -v 'ResourceType\|Package not found for resource' || true
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$work/test/AndroidManifest.xml
android_resource_apk=$target/test-resources.ap_
android_custom_package=com.draritro.birdy
EOF
