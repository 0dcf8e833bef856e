/*
 * Holds static logging state: a level fixed at 0, a shared millisecond timestamp formatter and a
 * map of named long timings.
 */
package com.obnomex.util;

import java.text.SimpleDateFormat;
import java.util.HashMap;

public class FLog {
    public static final int level;
    static{

        int mode = 0 ;
        level = mode;
    }

    public static SimpleDateFormat sdf;


    public static HashMap<String, Long> timings = new HashMap<String, Long>();

    static{
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    }


}
