/*
 * Exposes a property's value, its options and its language through getters.
 */
package cfca.com.itextpdf.xmp.properties;

import cfca.com.itextpdf.xmp.options.PropertyOptions;

public interface XMPProperty {
   String getValue();

   PropertyOptions getOptions();

   String getLanguage();
}
