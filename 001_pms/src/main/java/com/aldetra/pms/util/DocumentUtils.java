package com.aldetra.pms.util;

public class DocumentUtils
{

    private static final String CHARACTERS_TO_REPLACE = "['#;]";

    /**
     * This method helps to prevent document name injection. It removes invalid characters from the name and replaces
     * them with a replacement string.
     * 
     * @param documentName the document name
     * @param replacement the replacement string
     * @return the sanitized string
     */
    public static String sanitizeSQLInjection(String documentName, String replacement)
    {
        // Each ', # or ; becomes replacement. For example, "x';y" with "-" gives "x--y", which the
        // loop reduces to "x-y".
        String result = documentName.replaceAll(CHARACTERS_TO_REPLACE, replacement);
        // repeat until runs of dashes like "---" no longer leave a "--" behind
        while (result.contains("--"))
        {
            result = result.replace("--", "-");
        }
        return result;
    }

}
