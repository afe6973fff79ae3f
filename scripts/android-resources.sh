#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that dependency:copy-dependencies put in
# target/aar (classes into target/classes, test AARs into target/test-classes), links the app's
# and the AARs' resources with aapt into target/resources.ap_, writes the R classes of the AAR
# packages to target/generated-sources/r and points Robolectric at the apk and the manifest.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # unpack AAR_DIR CLASSES_DIR PACKAGES_FILE: prints " -S res" for each AAR with resources
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        local dir=$target/aar-unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 does not know AAPT2's <id name="x"/> form.
            { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
            echo -n " -S $dir/res"
            sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> "$3"
        fi
    done
}

rm -f "$target/aar-packages"
res=$(unpack "$target/aar" "$target/classes" "$target/aar-packages")
unpack "$target/aar-test" "$target/test-classes" /dev/null > /dev/null
packages=$(sort -u "$target/aar-packages" | paste -sd: -)

rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -A src/main/assets -I "$framework" --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

# The R classes committed under src/main/java are built from there: each id the app's own hold for a
# resource of this build must be the one aapt gave it (the app's R holds every resource).
ids() { awk '/ class /{for(i=1;i<NF;i++) if($i=="class") t=$(i+1)} /int [A-Za-z0-9_]+ *=/{
    l=$0; sub(/.*int /,"",l); sub(/;.*/,"",l); gsub(/ /,"",l); print t "." l}' "$1"; }
generated=$(ids "$target/generated-sources/r/com/evdero/krunker/R.java")
for committed in $(cd src/main/java && find . -name R.java); do
    case $committed in ./com/evdero/*) ;; *) rm -f "$target/generated-sources/r/$committed"; continue ;; esac
    for entry in $(ids "src/main/java/$committed"); do
        # With 16 resource types aapt v1 cannot give xml the type id 0x12; only the manifest
        # names network_security_config.
        case $entry in xml.*) continue ;; esac
        given=$(grep -m1 "^${entry%=*}=" <<< "$generated" || true)
        if [ -n "$given" ] && [ "$(printf %d "${given#*=}")" != "${entry#*=}" ]; then
            echo "R id drift: $committed ${entry%=*} is ${entry#*=} there, ${given#*=} in the apk" >&2
            exit 1
        fi
    done
    rm -f "$target/generated-sources/r/$committed"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.evdero.krunker
EOF
