package kd.bos.dataentity.resource;

/**
 * Platform stand-in: localized texts; every key gives its default text.
 */
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
