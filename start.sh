#!/bin/bash
# Builds the plug-in and starts the Eclipse IDE workbench with it: ./start.sh <workspace-folder>
set -euo pipefail
ws=$(realpath -m "${1:?usage: ./start.sh <workspace-folder>}")
cd "$(dirname "$0")"
ide=$PWD/target/ide; p=$ide/plugins
mvn -q -B -DskipTests package
rm -rf "$ide"
mvn -q -B dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$p"
cp target/fr.ac6.platform-*.jar "$p"
# OSGi manifests for the plain jars of Central that e4.ui.css.core needs
for j in "$p"/batik-*.jar "$p"/xmlgraphics-commons-*.jar "$p"/xml-apis-ext-*.jar; do
	f=$(basename "$j" .jar); v=${f##*-}; n=${f%-*}
	case $n in batik-*) b=org.apache.batik.${n#batik-};; xml-apis-ext) b=org.w3c.css.sac;; *) b=org.apache.xmlgraphics;; esac
	pk=$(jar tf "$j" | sed -n '/^META-INF/d; s#/[^/]*\.class$##p' | sort -u | tr / . | paste -sd';')
	{ printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\nDynamicImport-Package: *\n' "$b" "$v"
	  [ -z "$pk" ] || echo "Export-Package: $pk;version=$v" | fold -w 70 | sed '2,$s/^/ /'; } > "$ide/MANIFEST"
	jar ufm "$j" "$ide/MANIFEST"
done
mkdir -p "$ide/configuration"
for j in "$p"/*.jar; do
	case $(basename "$j") in
	org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) continue;;
	org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) s='@2\:start';;
	org.eclipse.core.runtime-*) s='@start';;
	*) s=;;
	esac
	echo "reference\\:file\\:$j$s"
done | paste -sd, | sed 's/^/osgi.bundles=/' > "$ide/configuration/config.ini"
printf 'osgi.bundles.defaultStartLevel=4\neclipse.application=org.eclipse.ui.ide.workbench\nosgi.clean=true\n' >> "$ide/configuration/config.ini"
exec java -Dosgi.framework=file:"$(ls "$p"/org.eclipse.osgi-*.jar)" -jar "$(ls "$p"/org.eclipse.equinox.launcher-*.jar)" \
	-configuration "$ide/configuration" -data "$ws" -consoleLog -nosplash
