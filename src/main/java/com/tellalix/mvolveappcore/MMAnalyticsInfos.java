package com.tellalix.mvolveappcore;

/**
 * Analytics configuration of an application: analytics starts only when the application gives one.
 */
public class MMAnalyticsInfos {
}
