/*
 * Ignores the host the user enters and works as a slideshow of a fixed public feed. The feed is
 * downloaded at most once per poll period, the image URLs are scraped from it, and a new image
 * from that list is shown at most once per refresh period. All state is static and shared by every
 * instance, and it is changed only while holding the class lock.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.List;

public class CameraFixThatFeed extends CameraInterface.Stub
{
  public static final String CAMERA_MAKE_MODEL    = "Photo Feed: There, I Fixed It";

  public static class CameraProvider extends CameraProviderInterface.ClassStub
  {
    public CameraProvider(String strCategory, String strModel)
    {
      super(strCategory, strModel, CAPABILITIES);
    }

    @Override
    public String getComment() { return "NOTE: Host/IP fields are ignored."; }
  }

  static final int CAPABILITIES = 129;
  
  static final String ROOT_URL = "http://feeds.feedburner.com/thereifixedit";
  /**
   * 12 × 60 × 1000 = 720000 ms, which is 12 minutes between feed fetches.
   */
  static final int POLL_PERIOD = 12 * 60 * 1000;  // check once in a while
  /**
   * At least 4000 ms pass between image changes.
   */
  static final int REFRESH_PERIOD = 4 * 1000;

  /**
   * These statics are shared by all instances. The poll and update fields hold times in
   * milliseconds, and g_lastIndex is the next URL to show.
   */
  static long g_lastPoll;
  static long g_lastUpdate;
  static int g_lastIndex;
  static List<String> g_lastUrls;
  static Bitmap g_lastBitmap;

  public CameraFixThatFeed(CameraProviderInterface mainProvider, String strUrlRoot, String strUsername, String strPassword)
  {
    // The host, username and password are dropped, since getUrlRoot and ROOT_URL supply the
    // address.
    super(mainProvider, null, null, null);

    super.setCamInstance("");
  }

  @Override
  public void setCamInstance(String strCamInstance)
  {
    // "1" maps to an empty instance, and other values lose their spaces, so "a b" becomes "ab". A
    // null passes through unchanged.
    if("1".equals(strCamInstance))
      strCamInstance = "";
    else if(strCamInstance != null)
      strCamInstance = strCamInstance.replaceAll(" ", "");

    super.setCamInstance(strCamInstance);
  }

  @Override
  public String getUrlRoot()
  {
    return "http://thereifixedit.com/";
  }
  
  @Override
  public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
  {
    synchronized(CameraFixThatFeed.class)
    {
      // The feed is fetched again when there is no bitmap yet or the last poll is older than 12
      // minutes. While the bitmap stays null, every call fetches it again.
      if(g_lastBitmap == null || (System.currentTimeMillis() - g_lastPoll) > POLL_PERIOD)
      {
        // The list is cleared before the fetch, so a failed fetch returns with an empty list and
        // leaves g_lastPoll unchanged.
        g_lastUrls = new ArrayList<String>();
        g_lastIndex = 0;

        String strResultText = WebCamUtils.loadWebCamTextManual(ROOT_URL, null, null, 15000);
        if(strResultText == null)
          return null;

        // get the list of images
        int iOffset = 0;
        while(true)
        {
          iOffset = strResultText.indexOf("src=\"http://thereifixedit.files", iOffset);
          // indexOf returns -1 when no match is left, which ends the loop. A match at offset 0
          // ends it too.
          if(iOffset <= 0)
            break;

          iOffset += "src=\"".length();
          int iEnd = strResultText.indexOf("\"", iOffset);
          String strUrl = strResultText.substring(iOffset, iEnd);
          iOffset = iEnd;

          int iQuery = strUrl.indexOf('?');
          // Only URLs with a query string are kept, and the query is removed first. For example,
          // ".../12/345.jpg?w=5" becomes ".../12/345.jpg", which matches the
          // digits/digits.extension pattern.
          if(iQuery > 0)
          {
            strUrl = strUrl.substring(0, iQuery);

            if(strUrl.matches(".+/[0-9]+/[0-9]+\\.[a-z]+"))
              g_lastUrls.add(strUrl);
          }
        }

        g_lastPoll = System.currentTimeMillis();
      }

      if((g_lastBitmap == null || (System.currentTimeMillis() - g_lastUpdate) > REFRESH_PERIOD) && g_lastUrls != null && g_lastUrls.size() > 0)
      {
        // The index advances after each use and wraps, so with 3 URLs it goes 0, 1, 2, 0. If a
        // load fails, the bitmap becomes null and the next call reloads the feed.
        g_lastBitmap = WebCamUtils.loadWebCamBitmapManual(g_lastUrls.get(g_lastIndex++), null, null, 1);
        if(g_lastIndex >= g_lastUrls.size())
          g_lastIndex = 0;

        g_lastUpdate = System.currentTimeMillis();
      }
    }

    // Between refreshes the same cached bitmap is returned to every instance.
    return g_lastBitmap;
  }

  /**
   * The admin URL is the same fixed site address that getUrlRoot returns.
   */
  @Override
  public String getUrlWebAdmin() { return this.getUrlRoot(); }
}
