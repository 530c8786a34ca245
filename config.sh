#!/bin/bash
# Prints the config.ini of the host (../shared/HOST.md), with the CDT stand-in and the bundles named.
r=$(cd "$(dirname "$0")" && pwd)
for j in /usr/lib/eclipse/plugins/*.jar /usr/share/java/{atinject-jsr330-api,geronimo-annotation-1.3-spec,icu4j,batik-{css,util,i18n,constants,shared-resources,gui-util,xml,ext},xml-apis-ext,commons-jxpath,org.apache.felix.scr,servlet-api,jna,jna-platform,xz}.jar $r/target/bundles/* $r/stubs/cdt "$@"; do
	case ${j##*/} in
	org.eclipse.osgi_*) continue ;;
	org.eclipse.equinox.common_*|org.apache.felix.scr.jar|org.eclipse.equinox.event_*) j=$j@2:start ;;
	org.eclipse.core.runtime_*) j=$j@start ;;
	esac
	b=$b,reference:file:$j
done
echo "osgi.bundles=${b#,}
eclipse.application=org.eclipse.ui.ide.workbench"
