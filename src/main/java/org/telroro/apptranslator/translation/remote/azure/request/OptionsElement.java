package org.telroro.apptranslator.translation.remote.azure.request;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;

/**
 * The Options element of a TranslateArray request. Its children carry the service's data contract
 * namespace; the values are the same as the category and contentType query parameters.
 */
@Root(name = "Options")
public class OptionsElement {

    @Element(required = false)
    @Namespace(reference = "http://schemas.datacontract.org/2004/07/Microsoft.MT.Web.Service.V2")
    public String Category = App.context.getString(R.string.azure_category);

    @Element(required = false)
    @Namespace(reference = "http://schemas.datacontract.org/2004/07/Microsoft.MT.Web.Service.V2")
    public String ContentType = App.context.getString(R.string.azure_content_type);
}
