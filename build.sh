#!/bin/sh
# Builds the app and runs its tests: ./build.sh [mvn test options]
set -e
command -v aapt >/dev/null || { apt-get update && apt-get install -y aapt unzip; }
npm ci
T=target; C=node_modules/@capacitor/android/capacitor/src/main; R="-S $C/res"; P=com.getcapacitor.android
mkdir -p $T/gen $T/assets
for a in androidx.activity:activity:1.11.0 androidx.appcompat:appcompat:1.7.1 androidx.appcompat:appcompat-resources:1.7.1 \
 androidx.coordinatorlayout:coordinatorlayout:1.3.0 androidx.core:core:1.17.0 androidx.fragment:fragment:1.8.9 \
 androidx.lifecycle:lifecycle-runtime:2.6.2 androidx.lifecycle:lifecycle-viewmodel:2.6.1 \
 androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.1 androidx.savedstate:savedstate:1.2.1 androidx.webkit:webkit:1.14.0 \
 androidx.drawerlayout:drawerlayout:1.0.0 androidx.arch.core:core-runtime:2.2.0 androidx.vectordrawable:vectordrawable:1.1.0 \
 com.google.android.gms:play-services-basement:18.9.0 com.google.android.gms:play-services-tasks:18.2.0 \
 com.google.android.play:age-signals:0.0.6 com.google.android.play:integrity:1.6.0 org.apache.cordova:framework:14.0.1 \
 androidx.test:monitor:1.8.0 androidx.annotation:annotation-jvm:1.8.1:jar androidx.arch.core:core-common:2.2.0:jar \
 androidx.collection:collection-jvm:1.4.2:jar androidx.lifecycle:lifecycle-common:2.6.2:jar \
 org.jetbrains.kotlin:kotlin-stdlib:2.0.21:jar org.robolectric:android-all:14-robolectric-10818077:jar
do
  case $a in *:jar) ;; *) a=$a:aar ;; esac
  mvn -q dependency:copy -Dartifact=$a -DoutputDirectory=$T/aar
done
for f in $T/aar/*.aar; do
  d=${f%.aar}; unzip -qo $f -d $d; unzip -qo $d/classes.jar -d $T/classes
  P=$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  [ ! -d $d/res ] || R="$R -S $d/res"
done
sed -i 's/<id /<item type="id" /' $(find $T/aar -name values.xml)
mv $T/aar/android-all-*.jar $T
for f in $T/aar/*.jar; do unzip -qo $f -d $T/classes; done
cp $C/assets/* src/test/assets/* $T/assets
aapt package -f -m -M src/main/AndroidManifest.xml -I $T/android-all-*.jar $R -A $T/assets --auto-add-overlay -F $T/app.ap_ \
 -J $T/gen --custom-package com.getcapacitor.android --extra-packages $P
mvn test "$@"
