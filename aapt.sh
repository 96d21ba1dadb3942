#!/bin/sh
# Called by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies put the AARs in target/aar/.
# Debian's aapt makes R for the app and the AndroidX packages, and the resource package that Robolectric loads.
set -e
cd target
# skip when nothing changed since the last successful run
[ -f aapt.done ] && [ -z "$(find ../pom.xml ../aapt.sh ../src/main/AndroidManifest.xml ../src/main/res -newer aapt.done)" ] && exit 0
mkdir -p classes r
res= pkgs=
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes   # AAR code lands in target/classes = on both classpaths
  if [ -d $d/res ]; then
    # aapt v1 does not know the <id name=".."/> shorthand used by lifecycle/savedstate
    find $d/res -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -J r -F app.ap_ \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:}
javac -nowarn -d classes $(find r -name R.java)
touch aapt.done
