#!/usr/bin/env bash
# Run by Maven at initialize (from the project root, JDK home as $1): unpacks the AARs that
# dependency:copy-dependencies put in target/aars, makes R and target/resources.ap_ with aapt,
# and compiles the native SIP stand-in into target/native/liborigonsip.so.
set -euo pipefail
JDK=$1
T=target
U=$T/aar
rm -rf "$U" "$T/generated-sources/r"
mkdir -p "$U/ids/values" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/native"

unpack() { # $1: folder of AARs, $2: class output folder
    for a in "$1"/*.aar; do
        [ -e "$a" ] || continue
        d=$U/$(basename "$a" .aar)
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$j" ] && unzip -qo "$j" -d "$2"
        done
        echo "$d" >> "$U/$(basename "$2").list"
    done
}
unpack $T/aars/main $T/classes
unpack $T/aars/test $T/test-classes

res=() pkgs=()
while read -r d; do
    if [ -d "$d/res" ]; then
        # aapt 1 dialect: <id name=".."/> and re-declared android: attrs with a format
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
            -e 's/<attr format="[^"]*" \(name="android:\)/<attr \1/g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done < "$U/classes.list"

{
    echo '<resources>'
    cat "$U"/*/R.txt 2>/dev/null | awk '$1 == "int" && $2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' | sort -u
    echo '</resources>'
} > "$U/ids/values/ids.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -S "$U/ids" \
    -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
find $T/generated-sources/r -name R.java -print0 | xargs -0 "$JDK/bin/javac" -nowarn -d $T/classes

gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" \
    stubs/origonsip/origonsip.c -o $T/native/liborigonsip.so -lpthread
