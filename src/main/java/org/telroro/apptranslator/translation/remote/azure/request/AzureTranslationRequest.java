/*
 * Simple XML model of the TranslateArrayRequest root, carrying the source and target languages,
 * the texts as a list of string elements, an empty AppId and an options element created by
 * default.
 */
package org.telroro.apptranslator.translation.remote.azure.request;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "TranslateArrayRequest")
public class AzureTranslationRequest {

    @Element
    public String AppId = "";

    @Element
    public String From;

    //serialized as <string>text</string> entries
    @ElementList(required = true)
    public List<StringElement> Texts;


    @Element
    public String To;


    @Element
    public OptionsElement Options = new OptionsElement();

}
