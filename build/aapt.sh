#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, res for aapt) and runs Debian's aapt v1
# to make R.java for the app and every library package, plus target/resources.ap_ for Robolectric.
# Called by Maven in generate-sources; $1 is the framework-res.apk to link against.
set -euo pipefail
framework=$1
t=target
stamp=$t/aapt.stamp
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml $t/aars -newer "$stamp" -print -quit)" ]; then
    exit 0
fi
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res_args=()
packages=()
for kind in main test; do
    for aar in $t/aars/$kind/*.aar; do
        [ -e "$aar" ] || continue
        [ $kind = test ] && [ -e $t/aars/main/$(basename "$aar") ] && continue
        dir=$t/aars/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        out=$t/classes
        [ $kind = test ] && out=$t/test-classes
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
        done
        if [ $kind = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt v1 rejects three aapt2-era forms: rewrite them in the unpacked copy.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
                -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
            find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
rm -rf $t/generated-sources/r && mkdir -p $t/generated-sources/r
extra=com.privetia
for p in "${packages[@]}"; do extra="$extra:$p"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
touch "$stamp"
