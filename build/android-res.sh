#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files, puts their classes on the class path
# and links their resources with the app's into target/app.ap_ and R classes (aapt2).
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aars $T/flat && mkdir -p $T/aars $T/flat $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
pkgs=() ; zips=()
for aar in $T/aar-files/*.aar; do
  n=$(basename "$aar" .aar)
  unzip -qo "$aar" -d $T/aars/$n
  [ -f $T/aars/$n/classes.jar ] && unzip -qqo $T/aars/$n/classes.jar -d $T/classes -x 'META-INF/*'
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aars/$n/AndroidManifest.xml | head -1)")
  if [ -d $T/aars/$n/res ] && [ -n "$(ls -A $T/aars/$n/res)" ]; then
    aapt2 compile --dir $T/aars/$n/res -o $T/flat/$n.zip
    zips+=(-R $T/flat/$n.zip)
  fi
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -o $T/app.ap_ -I $FW --manifest src/main/AndroidManifest.xml \
  --java $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  "${zips[@]}" -R $T/flat/app.zip --auto-add-overlay --warn-manifest-validation -A src/main/assets
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=hu.quavozo.ontrack.ontrackmobile
P
