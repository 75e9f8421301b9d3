/*
 * Drives a network pan-tilt-zoom camera over HTTP. Still frames come from a JPEG path, and
 * movement, zoom, presets and relays are form posts to PHP endpoints under the root URL. Login
 * first fetches a cookie into a header list, then posts the credentials with that cookie; the
 * header list and logged-in flag are the shared state. Only getBitmap calls login, so the control
 * methods send whatever headers are held at that moment, which stay null until getBitmap has
 * obtained a cookie. A failed frame clears both, so the next frame repeats the whole login.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraPelcoSpectraIvIpCamera extends CameraInterface.Stub {

    public final static String CAMERA_PELCO_SPECTRA_IV = "Pelco Spectra IV";

    /**
     * Labels for the two extra buttons, handed to the ExtraButtons lookup together with the
     * requested button index.
     */
    final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
            ExtraButtons.EXTRA_LABEL.TRIGGER_OFF, ExtraButtons.EXTRA_LABEL.TRIGGER_ON,
    };

    /**
     * Passed unchanged to the provider base class by CameraProvider.
     */
    final static int CAPABILITIES = 783;

    final static String URL_PATH_IMAGE = "/jpeg";

    /**
     * True once the credentials were accepted, or when no password is set; cleared together with
     * m_headers when a frame fails.
     */
    boolean m_bLoggedIn;
    /**
     * Holds a single Cookie header; null means no cookie is held, which makes login fetch one
     * before anything else.
     */
    java.util.List<org.apache.http.Header> m_headers;

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String categoryName, String modelName) {
            super(categoryName, modelName, CAPABILITIES);
        }
    }

    public CameraPelcoSpectraIvIpCamera(CameraProviderInterface driver, String strUrlRoot,
            String strUsername, String strPassword) {
        super(driver, strUrlRoot, strUsername, strPassword);
    }

    /**
     * Works in two stages, getting a cookie and then posting the login form with it. If the cookie
     * fetch returns null, m_headers stays null and false is returned without posting, so each
     * later call retries the fetch. With a null or empty password, holding the cookie alone counts
     * as logged in.
     */
    boolean login() {
        if (m_headers == null) {
            String strLoginUrl = m_strUrlRoot + "/content/login.php";
            String cookie = WebCamUtils.getCookieManual(strLoginUrl, getUsername(), getPassword(),
                    null);
            if (cookie != null) {
                m_headers = new java.util.ArrayList<org.apache.http.Header>();
                m_headers.add(new org.apache.http.message.BasicHeader("Cookie", cookie));
            }
        }

        if (m_headers != null && !m_bLoggedIn) {
            if (getPassword() != null && getPassword().length() > 0) {
                String strLoginUrl = m_strUrlRoot + "/content/login.php";
                // The username and password are URL-encoded so characters such as & or = cannot
                // split the form fields.
                String strPostText = "username=" + EncodingUtils.urlEncode(getUsername()) + "&password=" + EncodingUtils.urlEncode(getPassword())
                        + "&remember-me=on&language=eng";
                // No credentials are passed for HTTP authentication here; the cookie in m_headers
                // goes with the form, and the post is given 15000 ms.
                String strHtml = WebCamUtils.postWebCamTextManual(strLoginUrl, null, null,
                        m_headers, 15000, strPostText);
                // a login page coming back means the credentials were rejected
                if (strHtml != null && strHtml.contains("Log In") == false) {
                    m_bLoggedIn = true;
                }
            } else {
                m_bLoggedIn = true;
            }
        }

        return m_bLoggedIn;
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // Without a session no image request is made and the caller gets null.
        if (login() == false) {
            return null;
        }

        String strImagePath = m_strUrlRoot + URL_PATH_IMAGE;
        // The scale-down factor depends on whether the view is visible; it goes to the loader
        // along with both the credentials and the cookie header.
        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        android.graphics.Bitmap bm = WebCamUtils.loadWebCamBitmapManual(strImagePath, getUsername(),
                getPassword(), iScaleDown, null, m_headers);
        if (bm == null) {
            // force a fresh cookie and login on the next attempt
            m_headers = null;
            m_bLoggedIn = false;
        }
        return bm;
    }

    @Override
    public boolean gotoHomePosition() {
        String strUrl = m_strUrlRoot + "/content/ptz/inc.ptz.php";
        // Home is preset 30 on the same endpoint, so this posts exactly what gotoPreset(30) would.
        String strPostText = "action=gopreset&preset=30";
        final int TIMEOUT = 15000;
        String text = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(),
                m_headers, TIMEOUT, strPostText);
        return text != null ? true : false;
    }

    @Override
    public boolean gotoPreset(int iPreset) {
        String strUrl = m_strUrlRoot + "/content/ptz/inc.ptz.php";
        // The preset number is sent as given, with no range check.
        String strPostText = "action=gopreset&preset=" + iPreset;
        final int TIMEOUT = 15000;
        String text = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(),
                m_headers, TIMEOUT, strPostText);
        return text != null ? true : false;
    }

    @Override
    public boolean panKeyDown(PanDirection dir) {
        String strUrl = m_strUrlRoot + "/content/ptz/inc.ptz.php";
        String strPostText = null;
        // Each direction posts an objectview step of 50 on one axis: left and down are negative,
        // right and up positive. Any other direction leaves the text null, so no request is sent
        // and false is returned.
        switch (dir) {
            case Left:
                strPostText = "action=objectview&xaxis=-50&yaxis=0";
                break;
            case Right:
                strPostText = "action=objectview&xaxis=50&yaxis=0";
                break;
            case Up:
                strPostText = "action=objectview&xaxis=0&yaxis=50";
                break;
            case Down:
                strPostText = "action=objectview&xaxis=0&yaxis=-50";
                break;
        }

        if (strPostText != null) {
            final int TIMEOUT = 15000;
            String text = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(),
                    m_headers, TIMEOUT, strPostText);
            if (text != null) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        String strUrl = m_strUrlRoot + "/content/ptz/inc.ptz.php";
        String strPostText = null;
        // Zoom 2 means in and 1 means out; the matching lensstop is posted by zoomKeyUp. Any other
        // value leaves the text null and returns false.
        switch (dir) {
            case IN:
                strPostText = "action=lenszoom&zoom=2";
                break;
            case OUT:
                strPostText = "action=lenszoom&zoom=1";
                break;

        }

        if (strPostText != null) {
            final int TIMEOUT = 15000;
            String text = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(),
                    m_headers, TIMEOUT, strPostText);
            if (text != null) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
        String strUrl = m_strUrlRoot + "/content/ptz/inc.ptz.php";
        // The same stop command is sent whichever direction was zoomed.
        String strPostText = "action=lensstop";
        final int TIMEOUT = 15000;
        String text = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(),
                m_headers, TIMEOUT, strPostText);
        return text != null ? true : false;
    }

    @Override
    public boolean setRelay(int iRelay, boolean bState) {
        String strUrl = m_strUrlRoot + "/content/ptz/inc.ptzalarms.php";
        // Mode is 1 when bState is true and 0 when false, so setRelay(0, true) posts mode=1.
        String strPostText = "action=triggerrelay&relayID=0&mode=" + (bState ? "1" : "0");
        final int TIMEOUT = 15000;
        String text = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(),
                m_headers, TIMEOUT, strPostText);
        return text != null ? true : false;
    }

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {

        String strUrl = m_strUrlRoot + "/content/ptz/inc.ptzalarms.php";
        String strPostText = null;
        // The extra buttons switch relay 1 through the same endpoint that setRelay uses, with mode
        // 0 for off and 1 for on.
        switch (extra) {
            case TRIGGER_OFF:
                strPostText = "action=triggerrelay&relayID=1&mode=0";
                break;
            case TRIGGER_ON:
                strPostText = "action=triggerrelay&relayID=1&mode=1";
                break;
        }

        final int TIMEOUT = 15000;
        String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(),
                m_headers, TIMEOUT, strPostText);
        // Success means only that some response text came back; the body is not inspected.
        return strHtml != null ? true : false;
    }
}
