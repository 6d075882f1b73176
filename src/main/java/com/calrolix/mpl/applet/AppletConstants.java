package com.calrolix.mpl.applet;

/**
 *  Tag constants used with the applet.
 *
 */
public interface AppletConstants extends com.calrolix.mpl.common.MplConstants
{
    /** CRS Data template */
    int TAG_CRS_DATA = 0x9f50;
    
    /** Configuration DGI */
    int TAG_CONFIG = 0xcf;
}
