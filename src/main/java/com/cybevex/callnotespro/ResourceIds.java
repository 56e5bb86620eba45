/*
 * Groups two fixed tables of int identifiers as public static arrays: attributeIds holds eighteen
 * entries and secondaryAttributeIds holds six.
 */
package com.cybevex.callnotespro;

public final class ResourceIds {
   public static final int[] attributeIds = new int[] {
      2130968752,
      2130968770,
      2130968899,
      2130968900,
      2130968901,
      2130968902,
      2130968915,
      2130968996,
      2130968997,
      2130968998,
      2130969248,
      2130969418,
      2130969419,
      2130969420,
      2130969466,
      2130969471,
      2130969635,
      2130969650
   };
   public static final int[] secondaryAttributeIds = new int[] {
      2130968643,
      2130968646,
      2130968994,
      2130969081,
      2130969574,
      2130969581
   };
}
