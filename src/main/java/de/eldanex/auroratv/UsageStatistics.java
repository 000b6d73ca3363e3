/*
 * Creates one process-wide DiagnosticsUploads for usage events and supplies the allow-list that it
 * applies. Raw events are projected into fixed-shape maps: installation and usage_start carry only
 * their kind. section_open carries a section only from a closed set of four, and valid checks
 * those exact shapes again.
 */
package de.eldanex.auroratv;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Owner of the installation and section usage events and their upload feature. */
final class UsageStatistics {
    private static final String CONTROL_URL="https://diagnostics.example/v1/diagnostics/batches";
    /**
     * Created lazily under the class lock and reused for every caller.
     */
    private static DiagnosticsUploads shared;

    static synchronized DiagnosticsUploads shared(Context context){
        if(shared==null){
            DiagnosticsUploads.HttpsTransport transport=null;
            // If constructing the transport fails, null is passed in its place.
            try{transport=new DiagnosticsUploads.HttpsTransport(CONTROL_URL);}
            catch(Exception ignored){}
            shared=new DiagnosticsUploads(context,"usage-consent","usage-upload.enc",
                    transport,System::currentTimeMillis,true,"usage-1",UsageStatistics::project,
                    UsageStatistics::valid);
        }
        return shared;
    }

    /** Section names are deliberately closed values; arbitrary text cannot enter telemetry. */
    static Map<String,Object> project(String event,Object... attributes){
        if(event.equals("installation")||event.equals("usage_start"))
            return Collections.singletonMap("kind",event);
        if(!event.equals("section_open"))return null;
        for(int index=0;index+1<attributes.length;index+=2)
            if("section".equals(attributes[index])&&
                    Arrays.asList("live","movies","series","favorites").contains(attributes[index+1])){
                Map<String,Object> output=new LinkedHashMap<>();
                output.put("kind",event);
                output.put("section",attributes[index+1]);
                return output;
            }
        return null;
    }
    static boolean valid(Map<String,Object> event){
        Object kind=event.get("kind");
        // Allowed kinds must have exactly the expected number of entries, so no extra keys pass.
        if("installation".equals(kind)||"usage_start".equals(kind))return event.size()==1;
        return "section_open".equals(kind)&&event.size()==2&&
                Arrays.asList("live","movies","series","favorites").contains(event.get("section"));
    }
    static void started(DiagnosticsUploads uploads){
        uploads.record("installation");
        uploads.record("usage_start");
    }
}
