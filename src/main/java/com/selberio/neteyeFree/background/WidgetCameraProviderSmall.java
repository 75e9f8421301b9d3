/*
 * Adds no code; a distinct provider class inheriting all WidgetCameraProvider behavior.
 */
package com.selberio.neteyeFree.background;

public class WidgetCameraProviderSmall extends WidgetCameraProvider {


}
