/*
 * Declares an empty public class with no fields or methods of its own.
 */
package com.galbeto.whatsup.facechat.services;

public class RestartService {
}
