package android.support.v4.view.accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

/**
 * Same bridge as the JellyBean variant, plus findFocus, which the KitKat provider adds.
 */
class AccessibilityNodeProviderCompatKitKat
{
    public static Object newAccessibilityNodeProviderBridge(final AccessibilityNodeInfoBridge accessibilityNodeInfoBridge)
    {
        return new AccessibilityNodeProvider() {

            @Override
            public final AccessibilityNodeInfo createAccessibilityNodeInfo(int i)
            {
                return (AccessibilityNodeInfo)accessibilityNodeInfoBridge.createAccessibilityNodeInfo(i);
            }

            @Override
            public final List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String s, int i)
            {
                // The cast goes through the raw List; elements are unchecked until the caller
                // reads them.
                return (List<AccessibilityNodeInfo>)(List)accessibilityNodeInfoBridge.findAccessibilityNodeInfosByText(s, i);
            }

            @Override
            public final AccessibilityNodeInfo findFocus(int i)
            {
                // The bridge must return an AccessibilityNodeInfo or null, or this cast throws.
                return (AccessibilityNodeInfo)accessibilityNodeInfoBridge.findFocus(i);
            }

            @Override
            public final boolean performAction(int i, int j, Bundle bundle)
            {
                return accessibilityNodeInfoBridge.performAction(i, j, bundle);
            }
        };
    }

    /**
     * Superset of the JellyBean bridge; an implementation must also answer findFocus.
     */
    interface AccessibilityNodeInfoBridge
    {

        Object createAccessibilityNodeInfo(int i);
        List<Object> findAccessibilityNodeInfosByText(String s, int i);
        Object findFocus(int i);
        boolean performAction(int i, int j, Bundle bundle);
    }

}
