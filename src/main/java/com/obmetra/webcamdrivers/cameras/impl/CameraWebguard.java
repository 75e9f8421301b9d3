/*
 * Builds a per-request snapshot URL that carries the login in its query string. getJpegUrl runs
 * the password through encodePassword, converts the bytes to hex and formats them with the channel
 * and username into the CGI path. Subclasses change only encodePassword, as the Panasonic driver
 * does, and keep this URL layout.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.HexUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * WebGuard DVRs: JPEG snapshots of the channel in Ch.#. The password is not sent as typed: it
 * goes as the hex of its 8-byte WebGuard encoding (PasswordUtils.encodeWebguard).
 */
public class CameraWebguard extends CameraStubMjpeg {
	public static final String CAMERA_ADT_A_ADT8H_16H = "ADT A-ADT8H/16H";
	
	static final int CAPABILITIES = 17;

	/**
	 * The placeholders are filled in order: %1$s with the channel, %2$s with the username as
	 * given, and %3$s with the hex password.
	 */
	static final String URL_PATH_IMAGE = "/cgi-bin/webguard.cgi?ch=%1$s&id=%2$s&pw=%3$s";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraWebguard(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * The DVR's password encoding; models with another encoding override this.
	 */
	protected byte[] encodePassword(String strPassword) {
		return PasswordUtils.encodeWebguard(strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The encoding is redone on every call, so the URL always reflects the current password.
		byte[] bytesPassword = encodePassword(getPassword());
		String strPassword = HexUtils.bytesToHexStr(bytesPassword, 0, bytesPassword.length, true);
		// The plain password never enters the URL; only its encoded hex form does.
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance(), getUsername(), strPassword);
	}
}
