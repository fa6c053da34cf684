/*
 * Holds one hook's data (object name, parameter name, value, check flag and hook type) and renders
 * it as JSON. Callers fill a HookInfoBuilder and pass the HookType to build, which stores it and
 * wraps the builder's data object in a new HookInfo. The getters read straight from that shared
 * data object. toString registers HookInfoSerializer for the data class, which writes the fields
 * under their SerializedName keys and drops the check key for READ hooks.
 */
package com.cydalor.torrofen.datamodel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

class HookInfo {

    private HookInfoData info;

    private static class HookInfoData {
        @SerializedName("object")
        String objectName;
        @SerializedName("parameter")
        String parameterName;
        @SerializedName("value")
        String value;
        @SerializedName("check")
        boolean check;
        /**
         * Gson skips transient fields by default, so type never reaches the JSON; the Expose
         * annotation only matters with a Gson configured to honor it.
         */
        @Expose(serialize = false, deserialize = false)
        transient HookType type;
    }

    static class HookInfoBuilder {
        private HookInfoData data = new HookInfoData();

        HookInfoBuilder withObjectName(String objectName) {
            data.objectName = objectName;
            return this;
        }

        HookInfoBuilder withParameterName(String parameterName) {
            data.parameterName = parameterName;
            return this;
        }

        HookInfoBuilder withValue(String value) {
            data.value = value;
            return this;
        }

        HookInfoBuilder withChecking(boolean check) {
            data.check = check;
            return this;
        }

        /**
         * The built HookInfo keeps this builder's data object rather than a copy, so later with*
         * calls on the same builder change the built instance too.
         */
        HookInfo build(HookType type) {
            data.type = type;
            return new HookInfo(data);
        }
    }

    private HookInfo(HookInfoData data) {
        this.info = data;
    }

    public String getObjectName() {
        return info.objectName;
    }

    public String getParameter() {
        return info.parameterName;
    }

    public String getValue() {
        return info.value;
    }

    public boolean getStillChecking() {
        return info.check;
    }

    @Override
    public String toString() {
        final GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(HookInfoData.class, new HookInfoSerializer());
        return builder.create().toJson(info);
    }

    public static class HookInfoSerializer implements JsonSerializer<HookInfoData>
    {
        @Override
        public JsonElement serialize(HookInfoData src, Type typeOfSrc, JsonSerializationContext context)
        {
            // A plain Gson is used here, not the builder from toString, so this adapter is not
            // re-entered; null fields are omitted by Gson's defaults.
            final JsonObject object = (JsonObject) new Gson().toJsonTree(src);
            // For example, a READ hook with check false serializes as
            // {"object":...,"parameter":...,"value":...}, while any other type keeps
            // "check":false.
            if(src.type == HookType.READ) {
                object.remove("check");
            }
            return object;
        }
    }
}
