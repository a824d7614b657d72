/*
 * Stand-in for the KakaoTalk link SDK's parameter exception (KakaoParameterException), kept under
 * the obfuscated name com.c.c_2 the app uses. The SDK can't be had here.
 */
package com.c;

public class c_2 extends Exception {
}
