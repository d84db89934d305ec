package com.gallanor.xprint.widget.Tools;

import java.io.UnsupportedEncodingException;

/**
 * 汉字转拼音首字母，用于国家列表和联系人列表的排序分组。
 * GB2312 一级汉字（区位码 1601-5589）按拼音排列，每个字母从一个固定区位码开始，
 * 查表即得首字母；二级汉字按部首排列，只收了国家名里出现的几个。
 */
public class CharacterParserUtil {

    // 一级汉字中每个声母首字的区位码：啊 芭 擦 搭 蛾 发 噶 哈 击 喀 垃 妈 拿 哦 啪 期 然 撒 塌 挖 昔 压 匝，最后是一级汉字的结束
    private static final int[] SECTION_START = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212,
            3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};
    private static final char[] SECTION_LETTER = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l',
            'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'w', 'x', 'y', 'z'};
    // 二级汉字：梵蒂冈、斐济、瑙鲁
    private static final String LEVEL2_CHARS = "梵斐瑙";
    private static final String LEVEL2_LETTERS = "ffn";

    /**
     * Each Chinese character becomes its lower-case pinyin initial; other characters stay as they
     * are. A character outside the table also stays, so its section falls back to "#".
     */
    public String getSelling(String chinese) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chinese.length(); i++) {
            char c = chinese.charAt(i);
            sb.append(getFirstLetter(c));
        }
        return sb.toString();
    }

    private char getFirstLetter(char c) {
        if (c < 128) {
            return c;
        }
        int level2 = LEVEL2_CHARS.indexOf(c);
        if (level2 >= 0) {
            return LEVEL2_LETTERS.charAt(level2);
        }
        byte[] bytes;
        try {
            bytes = String.valueOf(c).getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            return c;
        }
        if (bytes.length != 2) {
            return c;
        }
        int code = ((bytes[0] & 0xff) - 160) * 100 + ((bytes[1] & 0xff) - 160);
        for (int i = 0; i < SECTION_LETTER.length; i++) {
            if (code >= SECTION_START[i] && code < SECTION_START[i + 1]) {
                return SECTION_LETTER[i];
            }
        }
        return c;
    }
}
