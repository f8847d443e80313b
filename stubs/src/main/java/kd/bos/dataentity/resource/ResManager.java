/*
 * Stand-in for the platform resource manager: it gives the given text (no translation here), with arguments put in its {0}, {1}... places (or its %s places); loadResFormat fills %s places.
 */
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        String result = text;
        for (int i = 0; args != null && i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        if (args != null && args.length > 0 && result.contains("%")) {
            try {
                result = String.format(result, args);
            } catch (java.util.IllegalFormatException e) {
                // a text with a plain percent sign keeps it
            }
        }
        return result;
    }

    public static String loadResFormat(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
