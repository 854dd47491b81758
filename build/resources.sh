#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# merges the libraries' manifest components into the app's manifest, links it with the app's and
# the libraries' resources by Debian's aapt, and tells Robolectric where the result is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aars/x" "$T/aar-classes" "$T/generated-sources/r"
mkdir -p "$T/aars/x" "$T/aar-classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res=(-S src/main/res) assets=() packages=() components=""
for aar in "$T"/aars/*.aar; do
    d=$T/aars/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/aar-classes"; fi
    done
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    if [ -d "$d/assets" ]; then assets+=(-A "$d/assets"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    # What Android's manifest merger would add: the children of the library's <application>.
    components+=$(perl -0777 -ne 'print $1 if /<application\b[^>]*(?<!\/)>(.*?)<\/application>/s' "$d/AndroidManifest.xml")
done

# Components that several libraries declare (Firebase's ComponentDiscoveryService) become one,
# holding the meta-data of all, as the merger makes them.
COMPONENTS=${components//\$\{applicationId\}/com.jalnodex.app} perl -0777 -pe '
    my (%inner, @order, %tag);
    while ($ENV{COMPONENTS} =~ /(<(\w[\w-]*)\b[^>]*?)(?:\/>|>(.*?)<\/\2>)/sg) {
        my ($start, $name, $body) = ($1, $2, $3 // "");
        my ($key) = $start =~ /android:name="([^"]*)"/;
        push @order, $key unless exists $tag{$key};
        $tag{$key} //= [$start, $name];
        $inner{$key} .= $body;
    }
    my $merged = join "", map { "\n        $tag{$_}[0]>$inner{$_}\n        </$tag{$_}[1]>" } @order;
    s/<\/application>/$merged\n    <\/application>/;
' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.jalnodex.app
EOF
