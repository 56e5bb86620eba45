package com.cybevex.callnotespro.sync.OneNote;

/**
 * A section of a OneNote notebook.
 */
public class Section extends BaseVO {
}
