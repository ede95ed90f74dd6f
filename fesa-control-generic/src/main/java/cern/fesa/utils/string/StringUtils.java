package cern.fesa.utils.string;

import java.util.Map;

/**
 * String helpers.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * @return the text with each <code>${KEY}</code> replaced by the value of KEY
     */
    public static String replaceParameters(String text, Map<String, String> parameters) {
        String result = text;
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            // A plain text replace, not a regex. A value containing ${OTHER} may be replaced again
            // by a later entry, depending on map order. A null value throws NullPointerException.
            result = result.replace("${" + parameter.getKey() + "}", parameter.getValue());
        }
        return result;
    }
}
