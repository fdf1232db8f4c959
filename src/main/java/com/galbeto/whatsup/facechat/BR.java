/*
 * Integer ids for bindable properties: zero for all, one for movie.
 */
package com.galbeto.whatsup.facechat;

public class BR {
  public static final int _all = 0;

  public static final int movie = 1;
}
