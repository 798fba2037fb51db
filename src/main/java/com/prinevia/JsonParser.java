package com.prinevia;

import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Writes console messages as JSON under their field names, for the stores that keep them as text
 * (the sinkhole settings, read back by VpnSettings).
 */
public final class JsonParser {

    private JsonParser() {}

    public static JsonObject toJson(ZipsZcloud.SinkholeSettings settings) {
        JsonObject json = new JsonObject();
        json.put("SinkholeIncludedAddresses", toJson(settings.getSinkholeIncludedAddressesList()));
        json.put("SinkholeIncludedDomains", new JsonArray(settings.getSinkholeIncludedDomainsList()));
        json.put("SinkholeExcludedAddresses", toJson(settings.getSinkholeExcludedAddressesList()));
        json.put("SinkholeExcludedDomains", new JsonArray(settings.getSinkholeExcludedDomainsList()));
        return json;
    }

    private static JsonArray toJson(Iterable<ZipsZcloud.SinkholeSettings.AddressRange> ranges) {
        JsonArray array = new JsonArray();
        for (ZipsZcloud.SinkholeSettings.AddressRange range : ranges) {
            array.add(new JsonObject().put("Address", range.getAddress()).put("Mask", range.getMask()));
        }
        return array;
    }
}
