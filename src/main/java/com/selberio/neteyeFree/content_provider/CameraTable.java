/*
 * Holds constants for a content provider's camera table: its authority and URI, the MIME types for
 * a row list and a single row, the default sort order and the column names.
 */
package com.selberio.neteyeFree.content_provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class CameraTable implements BaseColumns
{
  /**
   * The authority comes from this class's package name, so moving the class changes every URI
   * built from it.
   */
  static public final String AUTHORITY = CameraTable.class.getPackage().getName();
  static public final Uri    CONTENT_URI       = Uri.parse("content://" + AUTHORITY + "/cameras");
  static public final String CONTENT_TYPE      = "vnd.android.cursor.dir/vnd.obmetra.camera";
  static public final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.obmetra.camera";
  static public final String DEFAULT_SORT_ORDER = "name DESC";

  static public final String NAME = "name";
  static public final String TYPE = "type";
  /**
   * The IP key maps to the column "url", not "ip".
   */
  static public final String IP   = "url";
  static public final String PORT = "port";
  static public final String EXTRA1 = "extra1";
  static public final String EXTRA2 = "extra2";
  static public final String EXTRA3 = "extra3";
  static public final String EXTRA4 = "extra4";

  /**
   * The private constructor keeps this constants holder from being instantiated.
   */
  private CameraTable() {}

}
