/*
 * Declares three fixed view resource ids as public int constants.
 */
package resourceids;

/** View resource ids. */
public final class ViewIds {
  public static final int imageId = 2131230819;
  public static final int labelId = 2131230880;
  public static final int panelId = 2131230920;
}
