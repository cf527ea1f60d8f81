/*
 * Exposes an alias's namespace, prefix, property name and alias form options.
 */
package cfca.com.itextpdf.xmp.properties;

import cfca.com.itextpdf.xmp.options.AliasOptions;

public interface XMPAliasInfo {
   String getNamespace();

   String getPrefix();

   String getPropName();

   AliasOptions getAliasForm();
}
