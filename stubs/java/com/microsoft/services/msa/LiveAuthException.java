// Part of the Live (MSA) sign-in stand-in (see LiveAuthClient.java): a failed sign-in.
package com.microsoft.services.msa;

public class LiveAuthException extends RuntimeException {

    public LiveAuthException(String message) {
        super(message);
    }
}
