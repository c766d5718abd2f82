#!/usr/bin/env bash
# Puts the Android libraries of android-libs.txt (fetched without transitive resolution, as Maven
# puts no AAR on a class path) and their R classes (made by aapt) into target/android-libs.jar,
# then runs Maven with the given arguments (default: test).
set -euo pipefail
cd "$(dirname "$0")"
T=target/android M2=$HOME/.m2/repository res=() pkgs=()
rm -rf $T && mkdir -p $T/classes $T/aar $T/gen
while IFS=: read -r g a v t; do
  f=$M2/${g//.//}/$a/$v/$a-$v.$t
  [ -f "$f" ] || mvn -B -q dependency:get -Dartifact="$g:$a:$v:$t" -Dtransitive=false
  if [ "$t" = jar ]; then unzip -qo "$f" -d $T/classes; continue; fi
  d=$T/aar/$a && unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done < android-libs.txt
sed -i -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\/>/d' $T/aar/*/res/values*/*.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/gen -F target/resources.ap_
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
rm -f $T/classes/META-INF/MANIFEST.MF && jar cf target/android-libs.jar -C $T/classes .
mvn -B "${@:-test}"
