package com.pririrex.dashboard;

/** Application manifest constants. */
public final class Manifest 
{
    /** Permissions declared by the application. */
    public static final class permission
    {
            /** Permission guarding the app's internal broadcasts. */
            public static final String GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST = "com.sampledev.linesdark.GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST";
    }
}
