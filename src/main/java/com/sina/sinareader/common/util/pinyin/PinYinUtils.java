/*
 * Walks the text one char at a time and asks pinyin4j for its readings in upper case without tone
 * marks, appending the first reading or, when there is none, the char itself.
 */
package com.sina.sinareader.common.util.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of a name, used to sort and group subscriptions by first letter.
 */
public final class PinYinUtils {

    /**
     * Each Chinese character becomes its first upper-case pinyin reading without tone, e.g.
     * "新浪ab" gives "XINLANGab". Other characters are kept as they are.
     */
    public static String getPinYin(String text) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] readings = null;
            try {
                // pinyin4j returns null for non-Chinese chars, so letters, digits and punctuation
                // fall through to the else branch.
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // On a format error readings stays null, so the char is kept unchanged.
                e.printStackTrace();
            }
            if (readings != null && readings.length > 0) {
                // A character with several readings keeps only the first one pinyin4j lists.
                builder.append(readings[0]);
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
