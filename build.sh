# Unpacks the copied AARs and jars into target/classes, makes every R class and target/res.apk with
# Debian's aapt (app and AAR resources, app assets), and compiles the R classes.
set -e
cd target
rm -rf aar gen && mkdir -p aar gen classes
res=() pk=()
for f in libs/*; do
  if [[ $f == *.jar ]]; then unzip -qo $f -d classes; continue; fi
  d=aar/$(basename $f)
  unzip -qo $f -d $d
  unzip -qo $d/classes.jar -d classes
  pk+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -exec sed -i -E 's#<id name=#<item type="id" name=#; s#</id>#</item>#; /android:lStar/d' {} +
    res+=(-S $d/res)
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J gen -F res.apk \
  --custom-package unnamed --extra-packages $(IFS=:; echo "${pk[*]}")
javac -nowarn -d classes $(find gen -name R.java)
