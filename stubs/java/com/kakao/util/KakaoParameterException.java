/*
 * Stand-in for the KakaoTalk link SDK's parameter exception. The SDK can't be had here.
 */
package com.kakao.util;

public class KakaoParameterException extends Exception {
}
