#!/bin/bash
# AAR support for a Maven build, run by pom.xml (antrun, generate-sources): aar.sh MVN
# aars.txt lines: "[t ]group:version[:jar] artifact..." (t = test only; jar = plain jars, merged as well).
# 1. a nested Maven run copies them (no transitive resolution: the list is the full closure);
# 2. classes.jar + libs/*.jar of each AAR (and listed jars) are unzipped into target/(test-)classes;
# 3. aapt (v1) links src/main/res + the AARs' res against Debian's framework-res.apk (API 29) into
#    target/app.ap_ and writes R.java for the app's and every AAR's package (non-app ones compiled here);
# 4. test_config.properties tells Robolectric where the manifest and resource apk are.
set -e
M=$1 T=target A=target/aar F=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools
if [ ! -f $A/done ] || [ aars.txt -nt $A/done ]; then   # the list is copied and unpacked once
rm -rf $A; mkdir -p $A
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><packaging>pom</packaging><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><artifactItems>'
  while read -r l; do
    s=m; [ "${l%% *}" = t ] && { s=t; l=${l#t }; }
    set -- $l; IFS=: read -r g v t <<< "$1"; shift
    for a; do echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type><outputDirectory>$PWD/$A/$s</outputDirectory></artifactItem>"; done
  done < aars.txt
  echo '</artifactItems></configuration></plugin></plugins></build></project>'; } > $A/pom.xml
"$M" -q -B -f $A/pom.xml dependency:copy
for s in m t; do o=$T/classes; [ $s = t ] && o=$T/test-classes
  for f in $A/$s/*.aar; do unzip -qqo $f classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d ${f%.aar} 2>/dev/null || [ $? = 11 ]; done
  for j in $A/$s/*.jar $A/$s/*/classes.jar $A/$s/*/libs/*.jar; do [ ! -f "$j" ] || unzip -qqo "$j" -d $o || [ $? = 1 ]; done
  rm -f $o/module-info.class   # else surefire puts target/classes on the module path
done
# aapt v1 lacks <id name=".."/> and Debian's framework-res (API 29) lacks android:lStar (API 31)
sed -i -e 's/<id name=/<item type="id" name=/g' -e '/"android:lStar"/d' $A/*/*/res/values*/*.xml
touch $A/done
fi
rm -rf $T/r; mkdir -p $T/r
P=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $A/*/*/AndroidManifest.xml | sort -u | paste -sd:)
S=; for r in $A/*/*/res; do S="$S -S $r"; done
# framework-res (API 29) lacks the API 30 foreground service types: aapt links a copy without them
sed 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -S src/main/res $S -I $F $([ -d src/main/assets ] && echo -A src/main/assets) \
  --extra-packages $P -J $T/r -F $T/app.ap_
rm $T/r/$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/AndroidManifest.xml | tr . /)/R.java  # hand-written
javac -nowarn -d $T/classes $(find $T/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $PWD/src/main/AndroidManifest.xml $PWD/$T/app.ap_ \
  > $T/test-classes/com/android/tools/test_config.properties
# the dfjni stand-in (stubs/dfjni): DeepFilter's pass-through native library, on surefire's java.library.path
J=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p $T/native
gcc -shared -fPIC -O2 -I"$J/include" -I"$J/include/linux" -o $T/native/libdfjni.so stubs/dfjni/dfjni.c
