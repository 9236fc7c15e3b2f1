#!/bin/bash
# Build step: puts the AARs' classes into target/classes, links the app's and the libraries'
# resources with Debian's aapt and compiles the libraries' R classes (the app keeps its own R.java).
set -e
cd "$(dirname "$0")/../.."
t=target
rm -rf $t/aar-x $t/gen
mkdir -p $t/classes $t/aar-x $t/gen $t/test-classes/com/android/tools
pkgs=(); res=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    # Debian's aapt (framework resources of API 29) reads neither <id name=".."/> nor android:lStar.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --non-constant-id --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/gen -F $t/app.apk
rm -rf $t/gen/site
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=site.brimeza.app\n' \
  "$PWD/$t/app.apk" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
