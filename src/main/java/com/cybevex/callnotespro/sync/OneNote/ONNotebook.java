package com.cybevex.callnotespro.sync.OneNote;

/**
 * A OneNote notebook.
 */
public class ONNotebook extends BaseVO {
    public String name;
}
