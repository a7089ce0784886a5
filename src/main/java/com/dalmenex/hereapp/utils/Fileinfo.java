/*
 * Mutable holder for a file path and byte size, filled by CSUtil.getPath.
 */
package com.dalmenex.hereapp.utils;

public class Fileinfo {
    public String path 	= "";
    public long size	= 0;
}
