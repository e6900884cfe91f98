package com.melnelor.bdf.util.base;

/** Web工具类的基类 */
public class WebUtil {
}
