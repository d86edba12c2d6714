/*
 * Stand-in for the SayPromo SDK: the kind of an ad's creative, as its download reporters take it.
 */
package com.saypromo.base;

public enum AdType { AdVideoType, AdHtmlType }
