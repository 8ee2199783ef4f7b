/*
 * A lazily created singleton that holds one pinyin4j output format, set once to lower case without
 * tone marks. convert runs each character of the text through PinyinHelper with that format.
 * Characters without a reading are appended unchanged, so Latin letters, digits and spaces keep
 * their places in mixed text.
 */
package com.melsavio.account.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Turns Chinese text into toneless lower-case pinyin, so that Chinese country names sort by their
 * reading. Other characters are kept as they are.
 */
public class PinyinConverter {
    private static PinyinConverter instance;
    private final HanyuPinyinOutputFormat format;

    /**
     * Synchronized, so two threads that call it first at the same moment still share one instance
     * and one format.
     */
    public static synchronized PinyinConverter getInstance() {
        if (instance == null) {
            instance = new PinyinConverter();
        }
        return instance;
    }

    private PinyinConverter() {
        format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    /**
     * A character with several readings takes its first one.
     */
    public String convert(String text) {
        // A null text gives an empty string instead of an exception.
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // readings stays null when the format combination is rejected, and PinyinHelper also
            // returns null for a character that is not Chinese. Both cases fall through to
            // appending the character itself, so "A1" comes back as "A1".
            String[] readings = null;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            if (readings != null && readings.length > 0) {
                builder.append(readings[0]);
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
