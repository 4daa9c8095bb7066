// Stand-in of the platform's resource manager: returns the default text with {0}-style arguments filled.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resKey, String project, Object... args) {
        if (text == null || args == null) {
            return text;
        }
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }

    public static String loadResFormat(String text, String resKey, String project, Object... args) {
        return loadKDString(text, resKey, project, args);
    }
}
