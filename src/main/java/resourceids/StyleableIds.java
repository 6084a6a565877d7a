/*
 * Declares constant int arrays of attribute resource ids, named after widget kinds, plus small int
 * values for modes and levels.
 */
package resourceids;

/** Styleable attribute arrays and attribute indexes. */
public final class StyleableIds {
  /**
   * Entries are positional: an attribute index is a position in its array, so reordering entries
   * changes every index.
   */
  public static final int[] toolbarAttrs = { 16843173, 16843551, 16844359, 2130903083, 2130903204 };

  public static final int[] buttonAttrs = { 2130903178, 2130903179, 2130903180, 2130903181, 2130903182, 2130903183, 2130903184 };

  public static final int[] cardAttrs = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903176, 2130903185, 2130903186, 2130903187, 2130903339 };

  public static final int[] chipAttrs = { 16842755, 16842960, 16842961 };

  public static final int[] menuAttrs = { 16842755, 16842961 };

  public static final int[] switchAttrs = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };

  public static final int[] tabAttrs = { 16843173, 16844052 };

  /**
   * Mode values run from 0 to 2, and level values from 0 to 1.
   */
  public static final int modeNone = 0;
  public static final int modeFirst = 1;
  public static final int modeSecond = 2;
  public static final int levelNone = 0;
  public static final int levelFirst = 1;
}
