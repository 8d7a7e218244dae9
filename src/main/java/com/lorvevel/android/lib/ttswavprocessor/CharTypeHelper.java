/*
 * Sorts a Unicode code point into a CharType and maps a CharType to the Locale its text should be
 * spoken in. LongStrPsr calls consult on each character to find where a run of one kind ends, and
 * calls localeOfCharType to tag each run. consult only ever returns DIGIT, ENG or OTHER.
 */
package com.lorvevel.android.lib.ttswavprocessor;

import java.util.Locale;

public class CharTypeHelper {
    //const
    private static final int DIGIT_CODE_MIN = 0x30;
    private static final int DIGIT_CODE_MAX = 0x39;
    private static final int ABC_CODE_MIN = 0x41;
    private static final int ABC_CODE_MAX = 0x7a;
    private static final int CJK_CODE_MIN = 0x4e00;
    private static final int CJK_CODE_MAX = 0x9fff;
    private static final int HIRAGANA_CODE_MIN = 0x3040;// Japanese
    private static final int HIRAGANA_CODE_MAX = 0x309f;// Japanese
    private static final int KATAKANA_CODE_MIN = 0x30a0;// Japanese
    private static final int KATAKANA_CODE_MAX = 0x30ff;// Japanese

    //func
    public static CharType consult(int CodePoint) {
        CharType retCharType;
        // Digits are checked first, then letters, and everything else is OTHER. For example '7'
        // (0x37) gives DIGIT, 'b' (0x62) gives ENG, and '中' (0x4E2D) gives OTHER.
        if (isDigitChar(CodePoint)) {
            retCharType = CharType.DIGIT;
        }else if (isABCChar(CodePoint)) {
            retCharType = CharType.ENG;
        }else {
            retCharType = CharType.OTHER;
        }
        return retCharType;
    }

    private static boolean isHiragraChar(int codeValue){
        return (codeValue >= HIRAGANA_CODE_MIN && codeValue <= HIRAGANA_CODE_MAX);
    }

    private static boolean isKatakanaChar(int codeValue){
        return (codeValue >= KATAKANA_CODE_MIN && codeValue <= KATAKANA_CODE_MAX);
    }

    private static boolean isCJKChar(int codeValue) {
        return (codeValue >= CJK_CODE_MIN && codeValue <= CJK_CODE_MAX);
    }

    private static boolean isDigitChar(int codeValue) {
        return (codeValue >= DIGIT_CODE_MIN && codeValue <= DIGIT_CODE_MAX);
    }

    /**
     * The range 0x41–0x7a covers A–Z and a–z, and also the six symbols 0x5B–0x60 that lie between
     * them, so those symbols count as ENG.
     */
    private static boolean isABCChar(int codeValue){
        return (codeValue >= ABC_CODE_MIN && codeValue <= ABC_CODE_MAX);
    }


    /**
     * Only ENG maps to English. DIGIT, OTHER and every other type use Locale.getDefault(), which
     * is read again on each call.
     */
    public static Locale localeOfCharType(CharType charType){
        Locale retLocale;
        if (charType == CharType.ENG){
            retLocale = Locale.ENGLISH;
        }else {
            retLocale = Locale.getDefault();
        }
        return retLocale;
    }
}
