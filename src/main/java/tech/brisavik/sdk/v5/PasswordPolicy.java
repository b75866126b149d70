package tech.brisavik.sdk.v5;

class PasswordPolicy {
    protected static String defaultPin = "11111111";

    /**
     * Checks if the password follows the general security requirements
     * @param password  password to be checked
     * @param strength  strength level of the password, from 0 to 3
     * @return  false if the password is weak according strength, true otherwise
     */

    protected static boolean isStrongEnough(String password, int strength) {
        // Levels 0 and 1 share the same rule; any level outside 0 to 3 rejects every password. A
        // null password throws rather than returning false.
        switch (strength) {
            case 0:
            case 1:
                return password.length() >= 6;
            case 2:
                // Level 2 needs at least 8 characters with both ASCII cases, e.g. "Abcdefgh"
                // passes and "abcdefgh" fails.
                return password.length() >= 8 && hasUppercase(password) && hasLowercase(password);
            case 3:
                return password.length() >= 8 && hasUppercase(password) && hasLowercase(password) && hasDigit(password);
            default:
                return false;
        }

    }


    /**
     * checks if the string contains lowercase character
     * @param str - String to be checked
     * @return true if contains lowercase character
     */

    private static boolean hasLowercase(String str) {
        // matches() must cover the whole string, so the leading and trailing ".*" turn it into a
        // contains test for ASCII letters only.
        return str.matches(".*[a-z].*");
    }


    /**
     * checks if the string contains uppercase character
     * @param str - String to be checked
     * @return true if contains uppercase character
     */

    private static boolean hasUppercase(String str) {
        return str.matches(".*[A-Z].*");
    }


    /**
     * checks if the string contains digit
     * @param str - String to be checked
     * @return true if contains digit
     */

    private static boolean hasDigit(String str) {
        return str.matches(".*[0-9].*");
    }
}
