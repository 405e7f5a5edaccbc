#!/bin/sh
# Android build step, run by Maven in generate-sources (pom.xml): unpacks the AARs that Maven copied to
# target/aar, jetifies those built on the old support library, puts their classes on the classpath
# (target/classes), and runs Debian's aapt to make R for the app and every library package
# (target/generated-sources/r) and the resource table that Robolectric loads (target/resources.ap_).
set -e
cd "$(dirname "$0")"
T=target
X=$T/aar-x
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if [ ! -f $X/.done ] || [ -n "$(find $T/aar -name '*.aar' -newer $X/.done)" ]; then
    rm -rf $X $T/aar-jetified
    mkdir -p $X $T/aar-jetified $T/classes
    pairs=""
    for aar in $T/aar/*.aar; do
        case "$(basename "$aar")" in
            androidx.*|com.google.android.material.*|com.facebook.*|org.robolectric.*) ;;
            *) pairs="$pairs $aar $T/aar-jetified/$(basename "$aar")" ;;
        esac
    done
    if [ -n "$pairs" ]; then
        mvn -q -f jetify/pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/$T/jetify.cp"
        java -cp "$(cat $T/jetify.cp)" jetify/Jetify.java $pairs
    fi
    for aar in $T/aar/*.aar; do
        name=$(basename "$aar" .aar)
        if [ -f $T/aar-jetified/$name.aar ]; then aar=$T/aar-jetified/$name.aar; fi
        unzip -q -o "$aar" -d $X/$name
        for jar in $X/$name/classes.jar $X/$name/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d $T/classes; fi
        done
        if [ -d $X/$name/res ]; then
            find $X/$name/res -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
                -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
            find $X/$name/res -path '*/layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
        fi
    done
    touch $X/.done
fi

res=""
packages=""
for dir in $X/*/; do
    if [ -d "${dir}res" ]; then res="$res -S ${dir}res"; fi
    if [ -d "${dir}assets" ]; then res="$res -A ${dir}assets"; fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${dir}AndroidManifest.xml" | head -1)"
done
if [ -d src/main/res ]; then res="-S src/main/res$res"; fi
if [ -d src/main/assets ]; then res="$res -A src/main/assets"; fi
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
    -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "${packages#:}" -F $T/resources.ap_
