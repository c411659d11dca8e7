#!/usr/bin/env bash
# Does for the Maven build what Android's build tools would: fetches Cordova's Android framework
# sources, puts the AARs' classes on the class path, links the resources with Debian's aapt (the
# resource APK, and R for the AARs' packages), tells Robolectric where they are, and builds the
# stand-in of the native OCR library from stubs/.
# Arguments: the build directory, the JDK's home and the cordova-android version.
set -euo pipefail
target=$1
java_home=$2
cordova_version=$3
project=$(cd "$(dirname "$0")/.." && pwd)

if [ ! -d "$target/cordova/package/framework/src" ]; then
    mkdir -p "$target/cordova"
    (cd "$target/cordova" && tar xzf "$(npm pack --silent "cordova-android@$cordova_version")")
fi

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar/res" "$target/aar/unpacked" "$target/native"
rm -rf "$target/generated-sources/r" "$target/aar/res"/*
mkdir -p "$target/generated-sources/r"
resources=()
packages=()
for file in "$target"/aar/main/*.aar; do
    name=$(basename "$file" .aar)
    aar="$target/aar/unpacked/$name"
    unzip -qo "$file" -d "$aar"
    unzip -qo "$aar/classes.jar" -d "$target/classes"
    if [ -d "$aar/res" ]; then
        # aapt 1 reads ids declared as <item type="id"/>, not as <id/>.
        cp -r "$aar/res" "$target/aar/res/$name"
        find "$target/aar/res/$name" -path '*/values*' -name '*.xml' \
            -exec sed -i 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
        resources+=(-S "$target/aar/res/$name")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
for file in "$target"/aar/test/*.aar; do
    unzip -qo "$file" classes.jar -d "$target/aar/unpacked/$(basename "$file" .aar)"
    unzip -qo "$target/aar/unpacked/$(basename "$file" .aar)/classes.jar" -d "$target/test-classes"
done

aapt package -f -m --auto-add-overlay \
    -M "$project/src/main/AndroidManifest.xml" \
    -S "$project/src/main/res" "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
# The app's own R is the committed one.
rm "$target/generated-sources/r/altatia/comercializadoraregulada/es/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$project/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=altatia.comercializadoraregulada.es
PROPERTIES

gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libgnfocrwrapper.so" "$project/stubs/gnfocrwrapper.c"
