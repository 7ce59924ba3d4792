/*
 * Turns a two-letter country code into a flag emoji by mapping each letter to its Unicode regional
 * indicator symbol and joining the pair, which renders as a flag. The 26 indicator strings are
 * built once at class load from consecutive code points, A at 0x1F1E6 up to Z at 0x1F1FF.
 * emojiForLetter picks one indicator per letter, ignoring case, and countryCodeToFlag rejects
 * input of any length other than two.
 */
package com.solvania.sdk.utils;

public class FlagEmoji {
    /**
     * Regional indicator symbols A-Z.
     */
    private static String indicatorA = codePointToString(0x1F1E6); // 0x1F1E6 (127462 in base 10)
    /**
     * Each later letter's code point is one above the previous, so a letter's indicator is 0x1F1E6
     * plus its offset from A; for example M, the thirteenth letter, is 0x1F1E6 + 12 = 0x1F1F2.
     */
    private static String indicatorB = codePointToString(0x1F1E7);
    private static String indicatorC = codePointToString(0x1F1E8);
    private static String indicatorD = codePointToString(0x1F1E9);
    private static String indicatorE = codePointToString(0x1F1EA);
    private static String indicatorF = codePointToString(0x1F1EB);
    private static String indicatorG = codePointToString(0x1F1EC);
    private static String indicatorH = codePointToString(0x1F1ED);
    private static String indicatorI = codePointToString(0x1F1EE);
    private static String indicatorJ = codePointToString(0x1F1EF);
    private static String indicatorK = codePointToString(0x1F1F0);
    private static String indicatorL = codePointToString(0x1F1F1);
    private static String indicatorM = codePointToString(0x1F1F2);
    private static String indicatorN = codePointToString(0x1F1F3);
    private static String indicatorO = codePointToString(0x1F1F4);
    private static String indicatorP = codePointToString(0x1F1F5);
    private static String indicatorQ = codePointToString(0x1F1F6);
    private static String indicatorR = codePointToString(0x1F1F7);
    private static String indicatorS = codePointToString(0x1F1F8);
    private static String indicatorT = codePointToString(0x1F1F9);
    private static String indicatorU = codePointToString(0x1F1FA);
    private static String indicatorV = codePointToString(0x1F1FB);
    private static String indicatorW = codePointToString(0x1F1FC);
    private static String indicatorX = codePointToString(0x1F1FD);
    private static String indicatorY = codePointToString(0x1F1FE);
    private static String indicatorZ = codePointToString(0x1F1FF); // 0x1F1FF (127487 in base 10)

    /**
     * Match letter a-z to unicode
     *
     * @param c value
     * @return unicode value
     */
    private static String emojiForLetter(Character c) {
        // Uppercasing first makes lower-case input such as 'g' return the same indicator as 'G'.
        switch (Character.toUpperCase(c)) {
            case 'A':
                return indicatorA;
            case 'B':
                return indicatorB;
            case 'C':
                return indicatorC;
            case 'D':
                return indicatorD;
            case 'E':
                return indicatorE;
            case 'F':
                return indicatorF;
            case 'G':
                return indicatorG;
            case 'H':
                return indicatorH;
            case 'I':
                return indicatorI;
            case 'J':
                return indicatorJ;
            case 'K':
                return indicatorK;
            case 'L':
                return indicatorL;
            case 'M':
                return indicatorM;
            case 'N':
                return indicatorN;
            case 'O':
                return indicatorO;
            case 'P':
                return indicatorP;
            case 'Q':
                return indicatorQ;
            case 'R':
                return indicatorR;
            case 'S':
                return indicatorS;
            case 'T':
                return indicatorT;
            case 'U':
                return indicatorU;
            case 'V':
                return indicatorV;
            case 'W':
                return indicatorW;
            case 'X':
                return indicatorX;
            case 'Y':
                return indicatorY;
            case 'Z':
                return indicatorZ;
            default:
                // Anything outside A-Z after uppercasing, such as a digit or space, maps to an
                // empty string, so countryCodeToFlag then yields one indicator or nothing instead
                // of failing.
                return "";
        }
    }

    private static String codePointToString(int unicode) {
        // Character.toChars gives a surrogate pair for these code points, all above 0xFFFF, so
        // each indicator string has length 2 and a full flag has length 4.
        return new String(Character.toChars(unicode));
    }

    /**
     * Parse unicode indicator emoji base on ISO country code
     *
     * @param iso2Code two-character ISO code
     * @return flag emoji, or an empty string if the code is not two characters long
     */
    public static String countryCodeToFlag(String iso2Code) {
        /*
          ISO 3166-1 alpha-2 format is required
         */
        if (iso2Code.length() == 2) {
            // Example: "us" gives indicator U (0x1F1FA) followed by S (0x1F1F8); the length check
            // counts chars, so a single surrogate-pair character also passes it and each half maps
            // to an empty string.
            return emojiForLetter(iso2Code.charAt(0)) + (emojiForLetter(iso2Code.charAt(1)));
        }
        return "";
    }
}
