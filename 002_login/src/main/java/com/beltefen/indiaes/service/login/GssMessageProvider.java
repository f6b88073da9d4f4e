package com.beltefen.indiaes.service.login;

import com.beltefen.indiaes.iframe.IntegrationFrameManager;
import com.beltefen.indiaes.iframe.exception.ServiceNotFoundException;
import com.beltefen.indiaes.service.interfaces.globalsettings.GlobalSettingsService;
import com.teradyne.ds.gradex.base.Base;
import com.teradyne.ds.gradex.base.Session;
import com.teradyne.ds.gradex.base.TargetNotFoundException;
import com.teradyne.ds.gradex.message.MessageModel;
import com.teradyne.ds.util.ApplicationLogger;
import com.teradyne.ds.util.StringUtilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class is responsible for providing available message models from GSS for a given GSS
 * key/prefix.<br>
 * If the API is not able to find any text for a given key then an empty collection is
 * returned.<br>
 * Only enabled message model objects are returned.
 */
public final class GssMessageProvider {

    private static final ApplicationLogger LOGGER = ApplicationLogger.getLogger(GssMessageProvider.class);
    /**
     * Created lazily by getInstance; stays null until the first call.
     */
    private static GssMessageProvider provider;

    private GlobalSettingsService gss;

    /**
     * Holds one entry per prefix from the last prefetchTexts call only; every prefetch clears all
     * earlier prefixes first.
     */
    private final Map<String, List<MessageModel>> textCache = new HashMap<>();

    private GssMessageProvider() {
        try {
            gss = (GlobalSettingsService) IntegrationFrameManager.getInstance()
                    .getService("GlobalSettingsService");
        } catch (ServiceNotFoundException e) {
            // The failure is logged and gss is left null, so getTexts then always returns an empty
            // list and the singleton never retries the lookup.
            ApplicationLogger.getLogger(RuntimeLoginDialog.class).error("XENTRY.LOGINCORE.0060",
                    "Can't get GSS", e);
        }
    }

    /**
     * 
     * @return singleton object
     */
    public static GssMessageProvider getInstance() {
        // The null check is not synchronized, so two threads calling this at the same time can
        // each build a provider.
        if (provider == null) {
            provider = new GssMessageProvider();
        }
        return provider;
    }

    /**
     * Returns any text available for the given key/prefix.<br>
     * Call {@link #prefetchTexts(String...)} before using this method!
     * 
     * @param propertyPrefix prefix for which GSS is checked for available information (resp. a
     *        correct URL pointing to a {@link MessageModel} object)
     * @return {@link List} of available {@link MessageModel} objects or an empty collection
     * @see #prefetchTexts(String...)
     */
    public List<MessageModel> getTexts(String propertyPrefix) {
        if (gss == null) {
            return Collections.emptyList();
        }
        // A prefix that was not in the last prefetch gives an empty list.
        return textCache.getOrDefault(propertyPrefix, Collections.emptyList());
    }

    /**
     * Prefetches text information for given prefixes.<br>
     * This is required for later use of {@link #getTexts(String)} returning the prefetched
     * information.<br>
     * A possible implementation could be to pre-emptively load the information at system startup
     * before the GUI mode gets set.
     * 
     * @param propertyPrefixes prefixes for which GSS is checked for available text information
     */
    public void prefetchTexts(String... propertyPrefixes) {
        // clear cache
        textCache.clear();

        // loop over prefixes
        for (String key : propertyPrefixes) {
            textCache.put(key, collectTexts(key));
        }
    }

    /**
     * Scans GSS for the given text key/prefix and returns available {@link MessageModel} objects.
     * 
     * @param propertyPrefix prefix for which GSS is checked for available information (resp. a
     *        correct URL pointing to a {@link MessageModel} object)
     * @return {@link List} of available {@link MessageModel} objects
     */
    private List<MessageModel> collectTexts(String propertyPrefix) {

        List<MessageModel> texts = new ArrayList<>();
        // Without GSS (its lookup failed) there are no texts.
        if (gss == null) {
            return texts;
        }
        Properties properties = gss.getSystemPropertiesFilteredOnPrefix(propertyPrefix);

        Enumeration<Object> keys = properties.keys();
        // Sorting the keys gives a stable, alphabetical order of the returned messages; Properties
        // itself has no order.
        Set<Object> sortedKeys = new TreeSet<>(Collections.list(keys));

        Session session = Base.getDevelopmentEnvironment();

        for (Object key : sortedKeys) {
            String propValue = properties.getProperty((String) key);
            // The cast assumes every key from GSS is a String.
            MessageModel message = getMessageModelObject((String) key, propValue, session);

            if (message != null) {
                texts.add(message);
            }
        }

        return texts;
    }

    /**
     * Loads the object for given URL.
     * 
     * @param key key from GSS
     * @param value GSS entry as {@link String}
     * @param session current {@link Session}
     * @return {@link MessageModel}
     */
    private MessageModel getMessageModelObject(String key, String value, Session session) {
        // Empty or null values are skipped and give no message and no log entry.
        if (!StringUtilities.isEmptyString(value)) {
            URL url;
            try {
                // A relative value is resolved against the session root, and an absolute URL
                // replaces it; for example a value "texts/a.msg" under root "file:/r/" becomes
                // "file:/r/texts/a.msg".
                url = new URL(session.getRoot(), value);
                Object object = Base.getContent(session, url);
                MessageModel message = (MessageModel) Base.getInstanceOf(object, MessageModel.class);
                // A disabled model is handled the same as a missing one, which is why only enabled
                // messages reach the cache.
                if (message == null || !Base.isEnabled(message)) {
                    LOGGER.warn("XENTRY.LOGINCORE.0062",
                            "Can't retrieve object from URL: " + url.toString()
                                    + ". Check URL and object validity.");
                    return null;
                }
                return message;
            } catch (MalformedURLException e) {
                LOGGER.error("XENTRY.LOGINCORE.0058", "Wrong URL format under GSS key: " + key, e);
            } catch (TargetNotFoundException tnf) {
                String logMessage = tnf.getLogMessage();
                // A failed target is logged only when it carries its own log message; otherwise it
                // is dropped without a log entry.
                if (logMessage != null) {
                    LOGGER.error("XENTRY.LOGINCORE.0121",
                            "Error while resolving URL for GSS key: " + key + "\n" + logMessage,
                            tnf);
                }
            } catch (RuntimeException e) {
                LOGGER.error("XENTRY.LOGINCORE.0059",
                        "Error while resolving URL for GSS key: " + key, e);
            }
        }
        return null;
    }

}
