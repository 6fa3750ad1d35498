package se.zalravia.sonos.database;

import android.content.ContentValues;

import java.util.Map;

/**
 * Fills one shared ContentValues, only for tags that have a mapping. Tags without one are dropped
 * silently.
 */
public class ContentValuesMapper {

    private final Map<String, String> mMappings;
    private final ContentValues mValues;

    /**
     * Create an instance of the {@link ContentValues} mapper.
     *
     * @param mappings Tag- to property mappings
     * @param values   ContentValues intance that will get the new mappings
     */
    public ContentValuesMapper(Map<String, String> mappings, ContentValues values) {
        mMappings = mappings;
        mValues = values;
    }

    /**
     * Add a String value to the ContentValues if there is a mapping for the tag.
     * The XML entities &amp;amp;, &amp;apos; and &amp;quot; are unescaped first.
     *
     * @param tag   the tag to look up a mapping for
     * @param value the value to store
     * @return the ContentValues instance
     */
    public ContentValues mapValueForTag(String tag, String value) {
        String contentKey = mMappings.get(tag);
        if (contentKey != null) {
            // Order matters: &amp; is undone first, so "&amp;quot;" ends as a double quote.
            mValues.put(
                    contentKey,
                    value.replaceAll("&amp;", "&").replaceAll("&apos;", "\'")
                            .replaceAll("&quot;", "\"")
            );
        }
        // Returns the instance held by the mapper, so successive calls add to the same values.
        return mValues;
    }

    public ContentValues getContentValues() {
        return mValues;
    }
}
