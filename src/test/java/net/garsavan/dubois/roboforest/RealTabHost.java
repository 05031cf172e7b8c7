package net.garsavan.dubois.roboforest;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting (robolectric.properties): the framework's own TabHost runs, in place of
 * Robolectric's stand-ins, which neither puts the indicators in the tab bar nor switches contents.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/**
	 * TabSpec needs the same treatment so that its own code runs too.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
