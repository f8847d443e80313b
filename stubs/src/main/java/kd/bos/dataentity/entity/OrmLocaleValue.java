/*
 * Stand-in for the platform's stored multi-language value: one plain text, like LocaleString,
 * held as the one language "zh_CN".
 */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    public String getDefaultItem() {
        return getLocaleValue();
    }

    /** The value of each language: here the one language. */
    public java.util.Set<java.util.Map.Entry<String, String>> entrySet() {
        return java.util.Collections.singletonMap("zh_CN", getLocaleValue()).entrySet();
    }

    public void setItem(String language, String value) {
        setLocaleValue(value);
    }
}
