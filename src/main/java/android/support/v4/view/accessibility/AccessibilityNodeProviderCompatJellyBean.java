package android.support.v4.view.accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

/**
 * Builds platform AccessibilityNodeProvider instances, so callers can keep them as plain Object.
 */
class AccessibilityNodeProviderCompatJellyBean
{
    /**
     * The bridge works in Object types, and each callback casts the result back to the platform
     * type.
     */
    public static Object newAccessibilityNodeProviderBridge(final AccessibilityNodeInfoBridge accessibilityNodeInfoBridge)
    {
        return new AccessibilityNodeProvider() {
            @Override
            public final AccessibilityNodeInfo createAccessibilityNodeInfo(int i)
            {
                // The bridge must return an AccessibilityNodeInfo or null; anything else throws
                // ClassCastException here.
                return (AccessibilityNodeInfo)accessibilityNodeInfoBridge.createAccessibilityNodeInfo(i);
            }

            @Override
            public final List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String s, int i)
            {
                // The cast goes through the raw List because List<Object> cannot be cast straight
                // to List<AccessibilityNodeInfo>. The elements are not checked, so a wrong element
                // type only fails when a caller reads it.
                return (List<AccessibilityNodeInfo>)(List)accessibilityNodeInfoBridge.findAccessibilityNodeInfosByText(s, i);
            }

            @Override
            public final boolean performAction(int i, int j, Bundle bundle)
            {
                return accessibilityNodeInfoBridge.performAction(i, j, bundle);
            }
        };
    }

    /**
     * Implemented by the compat layer; arguments are passed through unchanged.
     */
    interface AccessibilityNodeInfoBridge
        {

        Object createAccessibilityNodeInfo(int i);
        List<Object> findAccessibilityNodeInfosByText(String s, int i);
        boolean performAction(int i, int j, Bundle bundle);
        }
}
