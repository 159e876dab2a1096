/*
 * Ad claim request body: pending ad entries plus a signature over them.
 */
package org.telroro.apptranslator.settings.credit.remote.ad;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
    public List<String> adData = new ArrayList<>();
    public String dataSignature = null;
}
