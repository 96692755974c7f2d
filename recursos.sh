#!/bin/bash
# Run by the pom before compiling: unpacks the androidx libraries that it copies into
# target/androidx (their classes go to target/classes, where kotlinc and the tests see them) and
# builds the resources with Debian's aapt: the R classes and target/recursos.ap_ for Robolectric.
set -e
cd "$(dirname "$0")"
A=target/androidx C=target/classes
mkdir -p $C target/r
res=() pkgs=()
for f in $A/*.jar; do unzip -qo "$f" -d $C; done
for f in $A/*.aar; do
  d=${f%.aar}; rm -rf $d; unzip -qo "$f" -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $C; done
  if [ -d $d/res ]; then
    # This aapt knows neither the API 31 attribute lStar nor the <id name="x"/> form.
    find $d/res -path '*/values*/*.xml' -exec sed -i -e '/name="android:lStar"/d' \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S $d/res)
  fi
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J target/r -F target/recursos.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d $C $(find target/r -name '*.java')
