// Part of the Live (MSA) sign-in stand-in (see LiveAuthClient.java): the state a sign-in call ends in.
package com.microsoft.services.msa;

public enum LiveStatus {
    UNKNOWN,
    CONNECTED
}
