package com.lorvevel.android.lib.ttswavprocessor;

/**
 * Categories returned by CharTypeHelper.consult and mapped to a locale by localeOfCharType.
 */
enum CharType {
    DIGIT,
    CJK,// China Japan Korean
    ENG,
    OTHER
}
