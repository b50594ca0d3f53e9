#!/usr/bin/env bash
# Étape de construction (appelée par Maven, phase generate-sources) : déballe les AAR que Maven
# a copiés dans target/aar. Leurs classes vont dans target/classes (le class path de compilation
# et de test) ; leurs ressources et celles de l'app passent par aapt, qui fait R et la table de
# ressources que Robolectric trouve par com/android/tools/test_config.properties.
# Argument : l'adresse du portail, écrite dans R.string.app_url.
set -euo pipefail
url=$1
t=target
rm -rf $t/aar-x $t/res $t/r
mkdir -p $t/aar-x $t/r $t/classes/com/android/tools
cp -r src/main/res $t/res
sed -i "s#\(<string name=\"app_url\">\)[^<]*#\1$url#" $t/res/values/strings.xml
res=(-S $t/res)
paquets=()
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    if [ -d "$d/res" ]; then
        # aapt (v1) ne lit pas la forme courte <id name="x"/>.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name=#<item type="id" name=#g' {} +
        res+=(-S "$d/res")
        paquets+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${paquets[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -J $t/r --extra-packages "$extra" -F $t/ressources.ap_
javac -nowarn -d $t/classes $(find $t/r -name '*.java')
cat > $t/classes/com/android/tools/test_config.properties <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/ressources.ap_
android_custom_package=com.callera.app
FIN
