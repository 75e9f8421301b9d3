/*
 * Adds no code; a separate provider class with all WidgetCameraProvider behavior.
 */
package com.selberio.neteyeFree.background;

public class WidgetCameraProviderMedium extends WidgetCameraProvider {


}
