/*
 * Simple XML model of the batch translation reply. Each inline TranslateArrayResponse child
 * becomes an element, and getTranslations collects their TranslatedText values in document order.
 * The root is non-strict, so unknown elements are skipped.
 */
package org.telroro.apptranslator.translation.remote.azure.response;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@Root(name = "ArrayOfTranslateArrayResponse",  strict=false)
@NamespaceList({
    @Namespace(reference="http://schemas.datacontract.org/2004/07/Microsoft.MT.Web.Service.V2"),
    @Namespace(reference="http://www.w3.org/2001/XMLSchema-instance", prefix="i")})
public class AzureTranslationResponse {

    @ElementList(inline=true)
    public List<TranslateArrayResponseElement> TranslateArrayResponses;

    // Override list: once setTranslations sets it, getTranslations returns it in place of the
    // parsed elements; it is marked transient, so Java serialization skips it.
    public transient List<String> toTexts = null;

    public List<String> getTranslations(){
        if (toTexts != null){
            return toTexts;
        }
        List<String> result = new ArrayList<>();
        // With no parsed elements and no override, an empty list is returned, so getTranslations
        // never returns null.
        if(TranslateArrayResponses == null){
            return result;
        }

        for(TranslateArrayResponseElement element : TranslateArrayResponses){
            result.add(element.TranslatedText);
        }

        return result;
    }

    public void setTranslations(List<String> texts){
        toTexts = texts;
    }
}
