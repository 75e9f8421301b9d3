/*
 * Adds no code; another provider class inheriting everything from WidgetCameraProvider.
 */
package com.selberio.neteyeFree.background;

public class WidgetCameraProviderMediumNarrow extends WidgetCameraProvider {


}
