package de.eldanex.auroratv;

import android.content.Context;

import java.util.Locale;

/**
 * Looks up the app's texts by key: "a.b_c" is R.string.a_b_c, "count.x" is R.plurals.count_x.
 * A key without a resource comes back unchanged, so callers can tell that nothing was found.
 */
final class AppText {
    private static volatile Context application;
    private static Context localized;
    private static Locale localizedFor;

    static void init(Context context) {
        application = context.getApplicationContext();
    }

    static String text(String key) {
        int id = id(R.string.class, key);
        return id == 0 ? key : resources().getString(id);
    }

    static String format(String key, Object... args) {
        return String.format(locale(), text(key), args);
    }

    static String count(String key, int count) {
        int id = id(R.plurals.class, key);
        return id == 0 ? key : resources().getResources().getQuantityString(id, count, count);
    }

    /** Built-in sections have a text as "categories.<name>"; custom sections show their own name. */
    static String category(String name) {
        String key = "categories." + name.toLowerCase(Locale.ROOT);
        String text = text(key);
        return text.equals(key) ? name : text;
    }

    /** The fixed groups keep German names in the stores; everything else is the provider's name. */
    static String group(String name) {
        if ("Alle".equals(name)) return text("ui.all");
        if ("Favoriten".equals(name)) return text("favorites.title");
        return name;
    }

    static Locale locale() {
        return AppLanguage.locale(application);
    }

    static String paragraphs(String first, String second) {
        return first + "\n\n" + second;
    }

    /** Keeps a name in another script from reordering the text around it. */
    static String isolate(String text) {
        return "\u2068" + text + "\u2069";
    }

    private static int id(Class<?> type, String key) {
        try {
            return type.getField(key.replace('.', '_')).getInt(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }

    /** The application's context in the chosen language, made again when the choice changes. */
    private static synchronized Context resources() {
        Locale locale = locale();
        if (!locale.equals(localizedFor)) {
            localized = AppLanguage.wrap(application);
            localizedFor = locale;
        }
        return localized;
    }
}
