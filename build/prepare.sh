#!/bin/bash
# Fetches the AARs and jars of build/aars.txt (group:name,name:version[:type]; Maven resolves no AAR itself),
# unpacks their classes into target/classes (ui-test, androidx.test: target/test-classes), makes R with aapt.
set -e
cd "$(dirname "$0")/.."
t=$PWD/target; a=$t/aar
if [ ! -f $a/done ]; then
  mkdir -p $a/x
  deps=$(awk -F: '{n = split($2, names, ","); for (i = 1; i <= n; i++) printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>", $1, names[i], $3, $4 ? $4 : "aar"}' build/aars.txt)
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>$deps</dependencies></project>" > $a/pom.xml
  mvn -B -q -f $a/pom.xml -Dmaven.repo.local="$1" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
    -Dmdep.prependGroupId=true -DoutputDirectory=$a/files
  for f in $a/files/*.jar; do unzip -qo $f -d $t/classes; done
  for f in $a/files/*.aar; do
    d=$a/x/$(basename $f .aar); unzip -qo $f -d $d
    case $d in */androidx.test*|*/androidx.compose.ui.ui-test*) o=$t/test-classes;; *) o=$t/classes;; esac
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $o; done
    [ -d $d/res/values ] && sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' $d/res/values*/*.xml
  done; touch $a/done
fi
S=; P=
for d in $a/x/*; do
  [ -d $d/res ] && S="$S -S $d/res" && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
rm -rf $t/r && mkdir -p $t/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r --extra-packages ${P#:} -F $t/app.ap_
javac -nowarn -d $t/classes $(find $t/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $PWD/src/main/AndroidManifest.xml $t/app.ap_ \
  > $t/test-classes/com/android/tools/test_config.properties
