/*
 * Builds the request parameters for a support ticket: email, description and category, plus the
 * platform, device product name and locale, are packed into one JSON string sent as the single
 * ticket parameter.
 */
package com.fenvimex.platform.api;

import android.os.Build;

import com.fenvimex.util.PhoneUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Ticket {
    private static final String PARAM_NAME_TICKET       = "ticket";
    private static final String PARAM_NAME_EMAIL        = "emails";
    private static final String PARAM_NAME_DESCRIPTION  = "description";
    private static final String PARAM_NAME_CATEGORY     = "category";
    private static final String PARAM_NAME_PLATFORM     = "platform";
    private static final String PARAM_NAME_DEVICE_NAME  = "device_name";
    private static final String PARAM_NAME_LOCALE       = "locale";

    private static final String PARAM_VALUE_PLATFORM    = "Android";

    public String email         = null;
    public String description   = null;
    public String category      = null;

    /**
     * description must be non-null because it is escaped before packing; email and category are
     * passed as they are.
     */
    public List<NameValuePair> toParameter() {
        List<NameValuePair> ticketParams = new ArrayList<NameValuePair>();
        ticketParams.add(new BasicNameValuePair(PARAM_NAME_EMAIL, email));
        
        // replaceAll unescapes the replacement once, so each newline becomes two backslashes and
        // an n, and quotes are added: a, newline, b becomes the seven characters "a\\nb".
        String desc = "\"" + description.replaceAll("\n", "\\\\\\\\n") + "\"";
        ticketParams.add(new BasicNameValuePair(PARAM_NAME_DESCRIPTION, desc));
        
        ticketParams.add(new BasicNameValuePair(PARAM_NAME_CATEGORY, category));
        ticketParams.add(new BasicNameValuePair(PARAM_NAME_PLATFORM, PARAM_VALUE_PLATFORM));
        ticketParams.add(new BasicNameValuePair(PARAM_NAME_DEVICE_NAME, Build.PRODUCT));
        ticketParams.add(new BasicNameValuePair(PARAM_NAME_LOCALE, PhoneUtil.GetLanguage()));

        // The pairs collapse into one JSON string, which then travels as the value of the ticket
        // parameter.
        String ticket = JsonUtilities.convertToJsonString(ticketParams);
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(PARAM_NAME_TICKET, ticket));
        
        return params;
    }
}
