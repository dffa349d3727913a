package org.hp.systinet.localization;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A localized message: a key in a resource bundle and the arguments of its
 * {@link MessageFormat} pattern. Subclasses name their bundle. The message is rendered in the
 * context locale by {@link #getString()} and {@link #toString()}.
 */
public abstract class L10n {

    private static final Log log = LogFactory.getLog(L10n.class);

    private final String bundle;

    private final String key;

    private final List<Object> args = new ArrayList<Object>();

    /**
     * Creates the message of the given key in the given bundle (a base name such as
     * <code>com.example.l10n.messages</code>, read from <code>com/example/l10n/messages.properties</code>).
     *
     * @param bundle base name of the resource bundle
     * @param key key of the message pattern in the bundle
     * @param args arguments of the pattern, may be null
     */
    protected L10n(String bundle, String key, Object... args) {
        this.bundle = bundle;
        this.key = key;
        if (args != null) {
            this.args.addAll(Arrays.asList(args));
        }
    }

    /**
     * @return the locale messages are rendered in: the default locale of this JVM
     */
    public static Locale getContextLocale() {
        return Locale.getDefault();
    }

    /**
     * Appends an argument to this message.
     *
     * @param value the next argument of the pattern
     * @return this message
     */
    public L10n arg(Object value) {
        args.add(value);
        return this;
    }

    /**
     * Renders the message in the context locale. A key missing from the bundle renders as the key
     * followed by the arguments.
     *
     * @return the message text
     */
    public String getString() {
        Locale locale = getContextLocale();
        String pattern;
        try {
            pattern = ResourceBundle.getBundle(bundle, locale).getString(key);
        } catch (MissingResourceException e) {
            log.warn("No message " + key + " in bundle " + bundle);
            return args.isEmpty() ? key : key + " " + args;
        }
        return new MessageFormat(pattern, locale).format(args.toArray());
    }

    /**
     * @return the rendered message, as {@link #getString()}
     */
    @Override
    public String toString() {
        return getString();
    }
}
