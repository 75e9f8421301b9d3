/*
 * Adds no code; another provider class with all WidgetCameraProvider behavior.
 */
package com.selberio.neteyeFree.background;

public class WidgetCameraProviderSmallTall extends WidgetCameraProvider {


}
