/*
 * Defines what a camera provider offers: category, model name, capability checks, connection
 * protocol and a factory that builds a camera from a root URL and credentials. Stub supplies
 * defaults: no comment, no selectable root URLs or instances, the WEB_HOST_PORT protocol on port
 * 80, and isDvr answered by asking hasCapability with 16. ClassStub serves exactly one model
 * string and builds its camera by reflection, looking the constructor up on the first createCamera
 * call and reusing it afterwards.
 */
package com.obmetra.webcamdrivers.cameras;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Constructor;

public interface CameraProviderInterface
{
	enum PROTOCOL { GENERIC_URL, WEB_HOST_PORT, CUSTOM_PORT };
	/**
	 * The leading space puts these names before any name that starts with a letter or digit in
	 * plain string order.
	 */
	public static final String CATEGORY_ALL_BRAND = " All Brands";
	public static final String CATEGORY_NO_BRAND = " Unknown Brand";
	public String getCategory();
	public String getCameraMakeModel();
	public String getComment();
	public String[] getSelectableRootUrls(Context con);
	public String[] getSelectableCamInstances(Context con, String _strRootUrl);
	boolean hasCapability(int iCheckCapability);
	public boolean isDvr();
	public PROTOCOL getProtocol();
	public int getDefaultPort();
	public String getPortLabel();
	public boolean supportsCamera(String strCameraMakeModel);
	public CameraInterface createCamera(Context con, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance);

	public static abstract class Stub implements CameraProviderInterface
	{
		public String getComment() { return null; }
		public String[] getSelectableRootUrls(Context con) { return null; }
		public String[] getSelectableCamInstances(Context con, String _strRootUrl) { return null; }
		public boolean isDvr() { return hasCapability(16); }
		public PROTOCOL getProtocol() { return PROTOCOL.WEB_HOST_PORT; }
		public String getPortLabel() { return null; }
		public int getDefaultPort() { return 80; }
	}
	
	public static class ClassStub extends CameraProviderInterface.Stub
	{
		String _strCategory;
		String _strModel;
		protected int _iCapabilities;
		/**
		 * Must be nested in the camera class when no camera class is passed, since the fallback is
		 * the enclosing class of the runtime subclass.
		 */
		Class<? extends CameraInterface> _clzCamera;
		Constructor<? extends CameraInterface> _clzConstructor;

		@SuppressWarnings("unchecked")
		public ClassStub(String strCategory, String strModel, Class<? extends CameraInterface> clzCamera, int iCapabilities)
		{
			_strCategory = strCategory;
			_strModel = strModel;
			// without an explicit camera class, the class enclosing this provider is the camera
			_clzCamera = (clzCamera != null ? clzCamera : (Class<? extends CameraInterface>)this.getClass().getEnclosingClass());
			_iCapabilities = iCapabilities;
		}

		public ClassStub(String strCategory, String strModel, int iCapabilities)
		{
			this(strCategory, strModel, null, iCapabilities);
		}

		@Override
		public String getCategory()
		{
			return _strCategory;
		}
		
		public String getCameraMakeModel()
		{
			return _strModel;
		}
		
		@Override
		public boolean supportsCamera(String strCameraMakeModel)
		{
			// The match is exact and case-sensitive, and a null argument gives false.
			boolean output = _strModel.equals(strCameraMakeModel);
			return output;
		}
		
		@Override
		public CameraInterface createCamera(Context con, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance)
		{
			// This check runs only with assertions enabled, and the model string is otherwise used
			// only in the log message.
			assert(supportsCamera(strCameraMakeModel));
			CameraInterface output = null;
			try {
				if (_clzConstructor == null) {
					// The camera class needs a public constructor taking (CameraProviderInterface,
					// String, String, String); without one, getConstructor throws and the catch
					// below returns null.
					_clzConstructor = _clzCamera.getConstructor(CameraProviderInterface.class, String.class, String.class, String.class);
				}
				if (_clzConstructor != null) {
					output = _clzConstructor.newInstance(this, strUrlRoot, strUsername, strPassword);
				}
			}
			catch (Exception e) {
				// Any failure, including an exception thrown inside the camera constructor, is
				// logged and yields a null camera.
				Log.e(this.getClass().getSimpleName(), "could not create camera instance for: " + strCameraMakeModel, e);
			}
			return output;
		}

		@Override
		public boolean hasCapability(int iCheckCapability)
		{
			// The bit test against the stored mask is left to CameraCapability.
			return CameraCapability.hasCapability(_iCapabilities, iCheckCapability);
		}
	}
}
