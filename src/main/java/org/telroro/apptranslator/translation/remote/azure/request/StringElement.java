package org.telroro.apptranslator.translation.remote.azure.request;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * Each <string> entry must carry this arrays namespace. The no-arg constructor lets Simple
 * instantiate the class.
 */
@Root(name = "string")
@Namespace(reference = "http://schemas.microsoft.com/2003/10/Serialization/Arrays")
public class StringElement {
    //class name does not matter if @Root's name is given

    public StringElement(){

    }

    public StringElement(String text){
        fromText = text;
    }

    /**
     * Serialized as the element's text content, not as a child element.
     */
    @Text
    public String fromText;
}
