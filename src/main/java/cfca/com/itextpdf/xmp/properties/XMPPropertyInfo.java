/*
 * Extends the property view with a namespace and a path, and redeclares the value and options
 * getters.
 */
package cfca.com.itextpdf.xmp.properties;

import cfca.com.itextpdf.xmp.options.PropertyOptions;

public interface XMPPropertyInfo extends XMPProperty {
   String getNamespace();

   String getPath();

   String getValue();

   PropertyOptions getOptions();
}
