#!/usr/bin/env bash
# Run by pom.xml at generate-sources: unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the main and test class paths, and links the app's resources
# with theirs through Debian's aapt into target/app.ap_ (which Robolectric loads) and the library
# R classes that they read at run time.
set -e
cd target/aar; mkdir -p x/main x/test
for f in */*.aar; do d=x/${f%.aar}; [ -d $d ] || unzip -qo $f -d $d; done
if [ ! -f x/done ]; then
  for d in x/main/* x/test/*; do
    out=../classes; [[ $d == x/test/* ]] && out=../test-classes
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  done
  # aapt1 rejects the <id name="x"/> shorthand and API 31's android:lStar.
  sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' \
    x/main/*/res/values*/*.xml
  touch x/done
fi
res=; pkgs=
for d in x/main/*; do
  [ -d $d/res ] && res="$res -S $d/res"
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
done
gen=../generated-sources/r; mkdir -p $gen
aapt package -f -m --auto-add-overlay --non-constant-id --min-sdk-version 23 --target-sdk-version 35 \
  -M ../../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S ../../src/main/res $res -J $gen --extra-packages ${pkgs#:} -F ../app.ap_
# The checked-in R.java keeps the app's own ids.
rm $gen/com/cytador/bilishell/R.java
