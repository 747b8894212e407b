#!/usr/bin/env bash
# Called by pom.xml: "main PLUGIN_CP COMPILE_CP" links the resources with Debian's aapt, makes R and
# compiles src/main/java and stubs/ with kotlin-android-extensions; "test PLUGIN_CP TEST_CP" compiles the tests.
set -e
cd "$(dirname "$0")"
t=$PWD/target
pkg=zouqrysw.com.pahlnet
kotlinc() { # OUT_DIR CLASSPATH ARGS...: the -d folder is kept off the class path
    local out=$1 cp
    cp=$(tr ':' '\n' <<<"$2" | grep -vx "$out" | paste -sd:)
    shift 2
    java -cp "$plugins" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 1.8 \
        -Xskip-metadata-version-check -d "$out" -classpath "$t/aar-classes:$cp" "$@"
}
plugins=$2
if [ "$1" = test ]; then
    kotlinc "$t/test-classes" "$3" src/test/java
    exit
fi

# Each AAR's classes go to target/aar-classes, its resources (made readable for aapt v1) to aapt.
rm -rf "$t/aar" "$t/aar-classes" "$t/gen"
mkdir -p "$t/aar" "$t/aar-classes/com/android/tools" "$t/gen"
res=() extra=()
n=0
for aar in $(tr ':' ' ' <"$t/aars.txt"); do
    d=$t/aar/$((n += 1))
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/aar-classes"
    done
    if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
            -e 's/<attr format="[^"]*" \(name="android:\)/<attr \1/g' -e 's/"@id\//"@+id\//g' {} +
        res+=(-S "$d/res")
        extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" \
    --custom-package $pkg --extra-packages "$(IFS=:; echo "${extra[*]}")" -F "$t/app.apk"
javac -nowarn -encoding UTF-8 -d "$t/aar-classes" $(find "$t/gen" -name R.java)
echo "android_resource_apk=$t/app.apk" >"$t/aar-classes/com/android/tools/test_config.properties"

ext=$(tr ':' '\n' <<<"$plugins" | grep kotlin-android-extensions)
kotlinc "$t/classes" "$3" -Xplugin="$ext" -P "plugin:org.jetbrains.kotlin.android:package=$pkg" \
    -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" src/main/java stubs
