package com.misalia.messefrankfurt.net;

import com.misalia.messefrankfurt.model.FairConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The server's configuration list, read by Gson: each app fair id mapped to the configurations of
 * its fairs.
 */
public class ConfigResponse extends LinkedHashMap<String, List<FairConfiguration>>
{
    /**
     * The configurations listed under the app's fair id, or an empty list.
     */
    public List<FairConfiguration> getUsedConfigurations(String pFairId)
    {
        List<FairConfiguration> configurations = get(pFairId);
        return configurations != null ? configurations : new ArrayList<FairConfiguration>();
    }
}
