#!/bin/bash
# Run by Maven in generate-sources, after maven-dependency-plugin wrote target/aars.txt and target/test-aars.txt.
# Puts the AARs' classes.jar contents on the class path (target/classes, target/test-classes), rewrites copies of
# their res/ for aapt v1, builds target/resources.ap_, compiles the AAR packages' R classes, and writes
# Robolectric's test_config.properties.
set -euo pipefail
T=target; FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "needs: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf $T/aar $T/r; mkdir -p $T/aar $T/r $T/classes $T/test-classes/com/android/tools
S=(-S src/main/res); P=(); n=0
unpack() {  # $1 = .aar, $2 = class dir; leaves the unpacked AAR in $d
  d=$T/aar/$((n++)); unzip -q "$1" -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done; true
}
for aar in $(tr : ' ' < $T/test-aars.txt); do unpack "$aar" $T/test-classes; done
for aar in $(tr : ' ' < $T/aars.txt); do
  unpack "$aar" $T/classes
  [ -s $d/R.txt ] && P+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
  [ -d $d/res ] || continue
  S+=(-S $d/res)
  rm -rf $d/res/*-v[3-9][0-9]  # API 30+ folders use framework res newer than API 29 (only material has them)
  find $d/res -name '*.xml' -exec perl -0pi -e '
    s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
    s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g;
    s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
    s/"\@id\//"\@+id\//g if $ARGV =~ m{/layout[^/]*/}' {} +
  grep -rqs '<macro ' $d/res/values || continue  # inline <macro> values, drop their definitions:
  find $d/res -name '*.xml' -exec perl -e 'my %m; local $/;
    for (@ARGV) { open F, $_; my $s = <F>; $m{$1} = $2 while $s =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g }
    for (@ARGV) { open F, $_; my $s = <F>; $s =~ s/\s*<macro name="[^"]+">[^<]*<\/macro>//g;
      $s =~ s/\@macro\/([\w.]+)/$m{$1}/g; open F, ">", $_; print F $s }' {} +
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" -I $FW \
  -J $T/r -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${P[*]}")"
rm $T/r/net/renvezo/installoptimization/R.java  # the app's own R.java is checked in (src/main/java)
javac -nowarn --release 17 -d $T/classes $(find $T/r -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
EOF
