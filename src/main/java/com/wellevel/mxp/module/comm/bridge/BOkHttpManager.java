package com.wellevel.mxp.module.comm.bridge;

/**
 * The page's second HTTP plugin: the same bridge as {@link BHttpManager}.
 */
public class BOkHttpManager extends BHttpManager {
}
