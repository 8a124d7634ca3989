#!/bin/sh
# Puts the AndroidX libraries that the view and the tests use on the class paths: Maven does not
# resolve AARs, so Ivy (the class path in $1) fetches them, their classes go into target/classes,
# and each AAR gets the R class that its code reads, made from its R.txt.
set -e
out=target/androidx
[ "$out/done" -nt build/androidx.sh ] && exit 0
rm -rf "$out" && mkdir -p "$out/r" target/classes
cat > "$out/ivy.xml" <<'XML'
<ivy-module version="2.0">
  <info organisation="cz.ralnono.sdk" module="ms-liveness"/>
  <dependencies defaultconfmapping="*->default">
    <dependency org="androidx.compose.ui" name="ui-android" rev="1.12.1"/>
    <dependency org="androidx.activity" name="activity" rev="1.13.0"/>
    <dependency org="androidx.test" name="monitor" rev="1.8.0"/>
    <exclude org="org\.jetbrains\.kotlin.*" matcher="regexp"/>
  </dependencies>
</ivy-module>
XML
java -cp "$1" org.apache.ivy.Main -warn -ivy "$out/ivy.xml" -types aar jar \
  -retrieve "$out/lib/[organisation]-[artifact]-[revision].[ext]"
unpack() {
  unzip -o -qq "$1" '*.class' 'META-INF/*.kotlin_module' 'META-INF/services/*' \
    -x 'module-info.class' '*/module-info.class' -d target/classes 2>/dev/null || [ $? -eq 11 ]
}
for lib in "$out"/lib/*; do
  case "$lib" in
    *.jar) unpack "$lib" ;;
    *.aar)
      unzip -p "$lib" classes.jar > "$out/classes.jar" 2>/dev/null && unpack "$out/classes.jar"
      echo "package $(unzip -p "$lib" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p' | head -n 1)"
      unzip -p "$lib" R.txt 2>/dev/null || true ;;
  esac
done | awk -v dir="$out/r" '
  $1 == "package" { pkg = $2; next }
  !seen[pkg, $2, $3]++ {
    if ($1 == "int[]") { value = $0; sub(/^[^{]*/, "", value) }
    else value = ($2 == "styleable") ? $4 : sprintf("0x%x", 2130706432 + ++id)
    body[pkg, $2] = body[pkg, $2] "    public static " $1 " " $3 " = " value ";\n"
    if (!typed[pkg, $2]++) types[pkg] = types[pkg] " " $2
  }
  END {
    for (p in types) {
      system("mkdir -p " dir "/" p)
      file = dir "/" p "/R.java"
      print "package " p ";\npublic final class R {" > file
      n = split(types[p], t, " ")
      for (i = 1; i <= n; i++) print "  public static final class " t[i] " {\n" body[p, t[i]] "  }" > file
      print "}" > file
      close(file)
    }
  }'
javac -nowarn -d target/classes "$out"/r/*/R.java
touch "$out/done"
