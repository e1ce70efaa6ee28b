/*
 * String helpers: a human-readable byte-size formatter, a title reformatter that moves a leading
 * English article to the end, and a decoder for Base64 text XORed with a repeating key.
 */
package com.welvevio.security;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public final class StringUtils {

    /**
     * Picks the largest unit that keeps the value below 1024. For example, 1536 becomes "1.5 KB",
     * and 500 becomes "500B" with no space. String.format uses the default locale, so the decimal
     * separator can differ between devices.
     */
    public static String formatFileSize(long fileSizeBytes) {
        String retStr;

        if (fileSizeBytes < 1024)
            retStr = fileSizeBytes + "B";
        else {
            double size = fileSizeBytes / 1024.0D;

            if (size < 1024) {
                retStr = String.format("%.1f KB", size);
            } else {
                size = fileSizeBytes / 1048576.0D;

                if (size < 1024) {
                    retStr = String.format("%.1f MB", size);
                } else {
                    size = fileSizeBytes / 1073741824.0D;

                    if (size < 1024) {
                        retStr = String.format("%.1f GB", size);
                    } else {
                        // TB is the top unit, so values of 1024 TB and more stay in TB.
                        size = fileSizeBytes / 1099511627776.0D;
                        retStr = String.format("%.1f TB", size);
                    }
                }
            }
        }

        return retStr;
    }

    /**
     * Each article keeps its trailing space, so "another" does not match "an " and "theater" does
     * not match "the ".
     */
    private static String[] articles = new String[]{"a ", "an ", "the "};

    // Returns the string with a leading article in the format "X, The"  instead of "The X".
    //      If no leading article the string will be returned without modification.
    public static String moveLeadingArticleToEnd(String str) {
        String lowerCaseStr = str.toLowerCase();
        String result = null;

        // The loop stops at the first article that matches, because result becomes non-null.
        for (int j = 0; (result == null) && (j < articles.length); j++) {
            String article = articles[j];

            if (lowerCaseStr.indexOf(article) == 0) {
                // For example, "The Matrix" becomes "Matrix, The". The original letter case is
                // kept because the substrings are taken from str.
                result = str.substring(article.length(), str.length()) + ", " + str.substring(0,
                        article.length() - 1); // skip space at end of article
            } else {
                result = null;
            }
        }

        return (result != null) ? result : str;
    }

    /**
     * Base64-decodes the input, then XORs each byte with the key, cycling through it. With a
     * 3-byte key, bytes 0, 3 and 6 use key[0]. An empty key throws ArrayIndexOutOfBoundsException
     * when the decoded data is non-empty.
     */
    public static String decryptXor(String keyedString, byte[]key) {
        byte[] unKeyed = Base64.decode(keyedString, Base64.DEFAULT);
        byte[] unKeyedData = new byte[unKeyed.length];
        for (int i = 0, j = 0; i < unKeyed.length; i++) {
            int data = unKeyed[i] ^ key[j];

            unKeyedData[i] = (byte) (data);
            j++;
            if (j >= key.length) {
                j = 0;
            }
        }

        // We have the data, let's encode to a string
        String retVal;
        try {
            // UTF-8 is a charset every Java platform must support, so the empty-string fallback is
            // not expected to run.
            retVal = new String(unKeyedData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            retVal = "";
        }

        return retVal;
    }
}
