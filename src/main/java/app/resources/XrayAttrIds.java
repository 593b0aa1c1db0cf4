/*
 * Holds four int resource ids as constants; only xray_analytics_toasts_levels is assigned in the
 * static block instead of at declaration.
 */
package app.resources;

/** Resource id constants. */
public final class XrayAttrIds {

  public static final int log_levels = 2130903041;
  public static final int xray_analytics_toasts_levels;
  public static final int xray_search_masks = 2130903043;
  public static final int xray_share_events_type = 2130903044;

  static {
    xray_analytics_toasts_levels = 2130903042;
  }
}
