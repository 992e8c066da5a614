/*
 * Turns one comma-separated address string from the message payload into a map keyed by fixed
 * asset-location column names, pairing the i-th field with the i-th header. Input with any other
 * field count is rejected with an IllegalArgumentException.
 */
package com.garletia.module.batch.functional.dataloading;

import java.util.HashMap;
import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;

public class AddressTransformer extends AbstractMessageTransformer
{

    /**
     * Column order here must match the field order of the incoming line, and the array length is
     * the exact field count toMap accepts.
     */
    private static String[] headers = new String[] {"ASSET_LOCATION_STREET_1",
                                                    "ASSET_LOCATION_CITY",
                                                    "ASSET_LOCATION_ZIP",
                                                    "ASSET_LOCATION_STATE",
                                                    "ASSET_LOCATION_COUNTRY",
                                                    "ASSET_LOCATION_COUNTRY_CODE"};

    @Override
    public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException
    {
        return toMap((String) message.getPayload());
    }
    
    protected static Map<String, String> toMap(String value){
        // String.split drops trailing empty fields, so "a,b,c,d,e," yields five values and fails
        // the length check below even though six positions were written.
        String[] values = value.split(",");
        HashMap<String, String> map = new HashMap<String, String>();
        
        if(values.length != headers.length){
            throw new IllegalArgumentException("unexpected format: " + value);
        }
        
        for (int i = 0; i < headers.length; i++){
            map.put(headers[i], values[i]);
        }
        
        return map;
    }

}
