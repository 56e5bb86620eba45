package com.cybevex.callnotespro;

/**
 * The contact accounts (providers) a list can be limited to. A stored choice
 * ("selectFilterAccounts") is the account name, ACCOUNT_SEPARATOR, then the account type.
 */
public class ContactProvidersList {
    // Not a regex metacharacter: readers split the stored value with String.split.
    public static final char ACCOUNT_SEPARATOR = ';';
}
