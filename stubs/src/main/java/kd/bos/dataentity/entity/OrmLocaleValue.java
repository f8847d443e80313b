/*
 * Stand-in for the platform's stored multi-language value: one plain text, like LocaleString.
 */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
