package com.cybevex.callnotespro.sync.OneNote;

/**
 * An object of the OneNote service, known by its id.
 */
public class BaseVO {
    public String id;
}
