/*
 * MyApplication.onCreate creates this manager and keeps it in MyApplication.adManager; nothing
 * calls anything on it, so the class holds no members.
 */
package com.solvoza.charginganimation.marketing;

public class MarketingManager {
}
