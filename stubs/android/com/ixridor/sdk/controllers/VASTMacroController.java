// Stand-in for the ad SDK's VAST macro filler: replaces the macros of a tracking URL template.
package com.ixridor.sdk.controllers;

public class VASTMacroController {

    public static interface MacroReplacement {
        public String cacheReplace();

        public String assetReplace();

        public String contentReplace();
    }

    private final MacroReplacement macroReplacement;

    public VASTMacroController(MacroReplacement macroReplacement) {
        this.macroReplacement = macroReplacement;
    }

    /**
     * Fills [ERRORCODE] with the given code, and [CACHEBUSTING], [ASSETURI] and
     * [CONTENTPLAYHEAD] with the replacement's values. A macro whose value is null is left as it is.
     */
    public String findMacroAndReplace(String template, String errorCode) {
        String result = replace(template, "[ERRORCODE]", errorCode);
        result = replace(result, "[CACHEBUSTING]", macroReplacement.cacheReplace());
        result = replace(result, "[ASSETURI]", macroReplacement.assetReplace());
        return replace(result, "[CONTENTPLAYHEAD]", macroReplacement.contentReplace());
    }

    private static String replace(String template, String macro, String value) {
        if (template == null || value == null) {
            return template;
        }
        return template.replace(macro, value);
    }
}
