/*
 * One reply entry; only TranslatedText is read, and other children are skipped because the class
 * is non-strict.
 */
package org.telroro.apptranslator.translation.remote.azure.response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "TranslateArrayResponse",  strict=false)
public class TranslateArrayResponseElement {
    @Element
    public String TranslatedText;
}
