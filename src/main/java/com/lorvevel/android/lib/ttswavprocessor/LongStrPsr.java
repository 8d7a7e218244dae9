/*
 * Breaks a string into consecutive runs of characters with the same CharType and wraps each run in
 * a StrInfo tagged with the locale for that type. Digit runs have a space after each digit, so
 * they are read out one digit at a time. getOriginalLongStr instead returns the whole string as
 * one StrInfo in the default locale.
 */
package com.lorvevel.android.lib.ttswavprocessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LongStrPsr {
    public static List<StrInfo> toStrInfoList(String OriginStr){// split into runs of the same char type
        List<StrInfo> strInfoList = new ArrayList<StrInfo>();
        // The input must be non-empty, because codePointAt(0) throws on an empty string.
        CharType lastCharType = CharTypeHelper.consult(OriginStr.codePointAt(0));
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(OriginStr.charAt(0));
        StrInfo strInfo = new StrInfo();
        strInfo.Lang = CharTypeHelper.localeOfCharType(lastCharType);
        // A one-character input is stored as is, so a lone digit such as "5" is not padded.
        if (OriginStr.length() == 1){
            strInfo.Content = OriginStr;
            strInfoList.add(strInfo);
        }else {
            // Each character is compared with the type of the run being built. A different type
            // closes that run and starts a new one with this character.
            for (int i = 1; i<OriginStr.length(); i++) {
                CharType currentCharType = CharTypeHelper.consult(OriginStr.codePointAt(i));
                if (currentCharType == lastCharType) {
                    stringBuilder.append(OriginStr.charAt(i));
                }else {
                    strInfo.Content = stringBuilder.toString();
                    if (lastCharType == CharType.DIGIT){
                        strInfo.Content = getPaddedIncomingNum(stringBuilder.toString());
                    }
                    strInfoList.add(strInfo);
                    // A fresh StrInfo is needed because the previous object is already in the
                    // list, and reusing it would overwrite that entry.
                    strInfo = new StrInfo();
                    strInfo.Lang = CharTypeHelper.localeOfCharType(currentCharType);
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(OriginStr.charAt(i));
                    lastCharType = currentCharType;
                }if (i == OriginStr.length() - 1){
                    strInfo.Content = stringBuilder.toString();
                    if (lastCharType == CharType.DIGIT){
                        strInfo.Content = getPaddedIncomingNum(stringBuilder.toString());
                    }
                    strInfoList.add(strInfo);
                }
            }
        }

        return strInfoList;
    }

    /**
     * Appends a space after every character, so "123" becomes "1 2 3 " with a trailing space, and
     * "" stays "".
     */
    private static String getPaddedIncomingNum(String incomingNumber) {
        char[] inNums = incomingNumber.toCharArray();
        StringBuilder stringBuilder =  new StringBuilder();
        for (char c:inNums){
            stringBuilder.append(c);
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }

    public static List<StrInfo> getOriginalLongStr(String OriginalStr, boolean isPaddedStr) {
        List<StrInfo> strInfoList = new ArrayList<StrInfo>();
        StrInfo strInfo = new StrInfo();
        // Padding here applies to every character regardless of type, so "a1" becomes "a 1 ".
        if (isPaddedStr){
            strInfo.Content = getPaddedIncomingNum(OriginalStr);
        }else {
            strInfo.Content = OriginalStr;
        }
        strInfo.Lang = Locale.getDefault();
        strInfoList.add(strInfo);
        return strInfoList;
    }
}
