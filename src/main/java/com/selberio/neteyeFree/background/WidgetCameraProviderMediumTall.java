/*
 * Adds no code; a separate provider class reusing all WidgetCameraProvider behavior.
 */
package com.selberio.neteyeFree.background;

public class WidgetCameraProviderMediumTall extends WidgetCameraProvider {


}
