/*
 * Holds one piece of text together with the Locale it should be spoken in.
 */
package com.lorvevel.android.lib.ttswavprocessor;

import java.util.Locale;

public class StrInfo {
    public String Content;
    public Locale Lang;
}
